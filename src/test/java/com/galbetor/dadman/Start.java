package com.galbetor.dadman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galbetor.mtl.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would, with Robolectric as its host: Splash, then the Main that it starts,
 * whose core runs for about two seconds. Run it the README's way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        Intent main = shadowOf(SplashTest.launch()).getNextStartedActivity();
        Robolectric.buildActivity(Main.class, main).setup();
        for (int tenths = 0; tenths < 20; tenths++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
