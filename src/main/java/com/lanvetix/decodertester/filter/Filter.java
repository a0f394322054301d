/*
 * Defines the stage contract: lifecycle calls, event forwarding and per-frame decoding.
 */
package com.lanvetix.decodertester.filter;

public interface Filter {
    void start();

    void pause();

    void resume();

    void handleEvent(final String event, Object obj, final boolean passdown);

    void decodeFrame(Object frame);

    void stop();
}
