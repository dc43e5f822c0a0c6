/*
 * Steps one KeyboardPreview on a plain View through start, pause, resume, stop with reset, and
 * calls after release, reading the view's scale after timed frames to see whether the animation
 * moved.
 */
package com.bralerix.plugin.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPreviewTest {

    /** Runs the frames of the given time only (Robolectric otherwise plays an animation out at once). */
    private static void frames(int millis) {
        // The loop runs millis / 16 whole frames. For 300 that is 18 frames, or 288 ms, under the
        // 600 ms half cycle, so the scale is still rising above 1.
        for (int i = 0; i < millis / 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void animatesPausesResumesAndRestartsAfterStopInAnyOrder() {
        // With the choreographer paused, animation frames advance only when the looper is idled.
        ShadowChoreographer.setPaused(true);
        View key = new View(RuntimeEnvironment.getApplication());
        KeyboardPreview preview = new KeyboardPreview(key);
        // resume before any start does nothing, because the animator does not exist yet.
        preview.resume();
        preview.startAnimation();
        frames(300);
        float grown = key.getScaleX();
        assertTrue(grown > 1f);

        preview.pause();
        frames(200);
        // A paused animator holds its value, so 200 ms of frames leave the scale unchanged.
        assertEquals(grown, key.getScaleX(), 0f);
        preview.resume();
        frames(100);
        assertNotEquals(grown, key.getScaleX(), 0f);

        // the install screen's pause stops and resets; its resume starts the preview again
        preview.stopAnimation();
        preview.reset();
        assertEquals(1f, key.getScaleX(), 0f);
        preview.resume();
        frames(300);
        assertTrue(key.getScaleX() > 1f);

        // After release the view reference is gone, so every later call leaves the key at the
        // scale it had when released.
        preview.release();
        float released = key.getScaleX();
        preview.prepare();
        preview.startAnimation();
        preview.resume();
        preview.pause();
        preview.reset();
        frames(300);
        assertEquals(released, key.getScaleX(), 0f);
    }
}
