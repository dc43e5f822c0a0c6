package com.bralerix.plugin.keyboard;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animates the inflated keyboard preview: a key that pulses in a loop. Every call is harmless when
 * nothing runs, also after release.
 */
public class KeyboardPreview {

    private View preview;
    private ValueAnimator animator;

    public KeyboardPreview(View preview) {
        this.preview = preview;
    }

    /**
     * The animator is built once. After release the preview is null, so nothing is built again.
     */
    public void prepare() {
        if (animator == null && preview != null) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f);
            // The key scales from 1 to 1.2 and back. Each 600 ms leg grows or shrinks it, so one
            // full pulse takes 1.2 s, and it repeats without end.
            animator = ObjectAnimator.ofPropertyValuesHolder(preview, scaleX, scaleY);
            animator.setDuration(600);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
    }

    public void startAnimation() {
        prepare();
        // A paused animator still counts as started, so this never restarts it from the beginning;
        // resume handles that case.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    /**
     * cancel leaves the key at its current scale; reset puts it back to 1.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public void pause() {
        if (animator != null) {
            animator.pause();
        }
    }

    /** Resumes a paused animation, or restarts a stopped one. */
    public void resume() {
        if (animator == null) {
            return;
        }
        if (animator.isPaused()) {
            animator.resume();
        } else {
            // A cancelled animator is not paused, so it starts over.
            startAnimation();
        }
    }

    /** Puts the preview back at its starting size. */
    public void reset() {
        if (preview != null) {
            preview.setScaleX(1f);
            preview.setScaleY(1f);
        }
    }

    /**
     * After this every method returns without effect, because both fields are null.
     */
    public void release() {
        stopAnimation();
        animator = null;
        preview = null;
    }
}
