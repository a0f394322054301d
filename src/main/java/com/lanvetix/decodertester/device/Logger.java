/*
 * Declares four tagged log levels, each taking a tag and message text.
 */
package com.lanvetix.decodertester.device;

public interface  Logger {
    public void info(String tag, String information);
    public void warning(String tag, String warning);
    public void error(String tag,String error); 
    public void debug(String tag, String debugInfo);
}
