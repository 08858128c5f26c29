/*
 * Runs Start against the real application with its package instrumented and native graphics. The
 * test first checks that the manifest's launcher is MainActivity and that the application is
 * MyApplication. It then runs the start and expects LATEST_STATS at 80% and a non-empty PNG of the
 * screen.
 */
package com.pellelix.bbm.lib;

import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Start: the start launches the manifest's LAUNCHER activity with the real application and
 * service and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startLaunchesTheMainScreenAndWritesItsPng() throws Exception {
        // The old PNG is deleted first, so a non-zero length proves this run wrote it.
        File png = new File("target/start-MainActivity.png");
        png.delete();
        assertEquals(MainActivity.class.getName(), Start.launcherActivity(RuntimeEnvironment.getApplication()));
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);

        new Start().start();

        assertNotNull(NotifyingService.LATEST_STATS);
        // 80 is the level the start reports to the service.
        assertEquals(80, NotifyingService.LATEST_STATS.currBatLevel);
        assertTrue(png.length() > 0);
    }
}
