/*
 * Runs Splash under Robolectric and checks that it copies Config.code and each name in Config.need
 * from the app's assets into its files directory, then starts Main and finishes. launch is the
 * shared path: it builds the activity and keeps idling the main looper until Splash has queued a
 * started activity, and Start reuses it. The second test changes the static Config fields and
 * restores them in a finally block.
 */
package com.galbetor.dadman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galbetor.mtl.Config;
import com.galbetor.mtl.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** Starts Splash and waits for its timer to copy the files and start the next activity. */
    static Splash launch() throws InterruptedException {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Polls at most 100 times at 100 ms, about ten seconds, and stops once an activity is
        // queued; peekNextStartedActivity leaves the intent in place, so callers can still take it
        // with getNextStartedActivity.
        for (int tenths = 0; tenths < 100 && shadowOf(splash).peekNextStartedActivity() == null; tenths++) {
            Thread.sleep(100);
            // Sleeping alone does not run the tasks the timer posted to the main looper; idle runs
            // them here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return splash;
    }

    private static byte[] asset(Splash splash, String name) throws IOException {
        try (InputStream in = splash.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void launchCopiesTheAssetsAndStartsMain() throws Exception {
        Splash splash = launch();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNotNull(splash.findViewById(R.id.splashVersion));
        File files = splash.getFilesDir();
        // Each copy must match its asset byte for byte.
        assertArrayEquals(asset(splash, Config.code), Files.readAllBytes(new File(files, Config.code).toPath()));
        for (String name : Config.need) {
            // The name as message shows which file differed.
            assertArrayEquals(name, asset(splash, name), Files.readAllBytes(new File(files, name).toPath()));
        }
    }

    @Test
    public void copyKeepsExistingFilesAndGoesOnPastAMissingAsset() throws Exception {
        String[] need = Config.need;
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        // The script is written beforehand with other content, so an overwrite would show.
        Files.write(new File(files, Config.code).toPath(), "kept".getBytes());
        Config.forcecopy = false;
        // The missing asset comes first, so bord.bmp being copied shows the copy went on past the
        // failure.
        Config.need = new String[] {"missing.bin", "bord.bmp"};
        try {
            Splash splash = launch();
            assertArrayEquals("kept".getBytes(), Files.readAllBytes(new File(files, Config.code).toPath()));
            assertFalse(new File(files, "missing.bin").exists());
            assertArrayEquals(asset(splash, "bord.bmp"), Files.readAllBytes(new File(files, "bord.bmp").toPath()));
        } finally {
            Config.forcecopy = true;
            Config.need = need;
        }
    }
}
