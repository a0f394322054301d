package com.lanvetix.decodertester;

import com.lanvetix.decodertester.activity.AcsPlayerActivity;
import com.lanvetix.decodertester.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on Robolectric: the main screen, Check, one run of the clip, and the report.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Decoders first, before any screen starts.
        Host.registerDecoders();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<AcsPlayerActivity> player = Host.check(main);
        // The limit is 60 s. Nothing is asserted; the report is printed for reading.
        Host.runUntilFinished(player, 60000);
        System.out.println(Host.back(main, player));
    }
}
