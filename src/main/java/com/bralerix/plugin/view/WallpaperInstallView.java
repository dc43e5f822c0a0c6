/*
 * Shows a wallpaper preview with an install button and an animated finger hint. On inflation it
 * decodes a wallpaper drawable, writes it to a file named wallpaper.jpg in the external files
 * directory, has Glide load that file into the screenshot view, and blurs the loaded bitmap on a
 * worker thread for the background view. On the first layout pass it sets the preview's top margin
 * and places a finger over the install button, whose infinitely repeating diagonal nudge fires a
 * ripple on the button at every repeat. The attached flag is shared by the Glide callback and the
 * blur task so neither touches views after detach. Detaching empties and drops the ripple listener
 * and cancels the animator, while pause and resume cancel and restart it.
 */
package com.bralerix.plugin.view;

import app.image.bitmap.util.BitmapFileUtils;
import lib.common.ui.util.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.cute.cartoon.girl.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private ImageView blurBackground;
    private TextView description;
    private ImageView screenshot;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ImageView finger;
    /**
     * Makes arrangeViews run on the first onLayout pass only, when width and height are known;
     * later layouts leave the finger and margins alone.
     */
    private boolean laidOut;
    /**
     * Created lazily by startFingerAnimation and then reused for every restart.
     */
    private ValueAnimator animator;
    private FingerRippleListener listener;
    /**
     * Read by the Glide callback and by the blur task, both on its worker thread and in the
     * runnable it posts back.
     */
    private boolean attached;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The old listener stays registered on the animator, so it is emptied here; with its
        // finger and ripple null its repeat callback returns early, and replaceRipple(null) also
        // stops any running ripple.
        super.onDetachedFromWindow();
        attached = false;
        if (listener != null) {
            listener.setFinger(null);
            listener.replaceRipple(null);
            listener = null;
        }
        if (finger != null) {
            finger.clearAnimation();
        }
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        finger = findViewById(R.id.finger);
        // loadBackground runs here, before attach, so the blur is applied only if Glide delivers
        // the bitmap once attached is true.
        loadBackground();
    }

    public void loadBackground() {
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false from both callbacks keeps Glide's default handling, so
                        // the bitmap is still set into the screenshot view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    private File saveWallpaperFile(Context context) {
        // Returns null when there is no external files directory, when saving reports failure, or
        // on any exception; each call overwrites the same file.
        try {
            File filesDir = context.getExternalFilesDir(null);
            if (filesDir != null) {
                Resources res = context.getResources();
                String pluginPackageName = context.getPackageName();
                int wallpaperId = getWallpaperResId(res, pluginPackageName);
                Bitmap wallpaperBitmap = BitmapFactory.decodeResource(res, wallpaperId);
                File picFile = new File(filesDir, "wallpaper.jpg");
                boolean isSuccess = BitmapFileUtils.saveToFile(wallpaperBitmap, picFile);
                return isSuccess ? picFile : null;
            }
        } catch (Exception e) {
        }
        return null;
    }

    private int getWallpaperResId(Resources res, String pluginPackageName) {
        try {
            // getIdentifier yields 0 when the package has no drawable named "wallpaper", so the
            // bundled keyboard_background is used instead.
            int id = res.getIdentifier("wallpaper", "drawable", pluginPackageName);
            if(id!=0){
                return id;
            }
        } catch (Exception e) {
        }
        return R.drawable.keyboard_background;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            arrangeViews();
            laidOut = true;
        }
    }

    public void arrangeViews() {
        adjustPreviewMargin();
        startFingerAnimation();
    }

    public void restartAnimation() {
        // On the first call this creates and starts the animator; otherwise it only rebinds the
        // ripple, and the cancel and start below make the cycle begin again from zero.
        startFingerAnimation();
        if (animator != null) {
            animator.cancel();
            animator.start();
        }
    }

    private void startFingerAnimation() {
        RelativeLayout.LayoutParams fingerLp = (LayoutParams) finger.getLayoutParams();
        fingerLp.addRule(RelativeLayout.BELOW, R.id.description);
        ViewGroup.MarginLayoutParams installLp = (MarginLayoutParams) installButton.getLayoutParams();
        // Scales the nudge with screen height, e.g. 1920 px tall gives 1920 * 8 / 1080 = 14 px
        // after integer division.
        final int offset = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
        // Places the finger three quarters across this view, e.g. 810 px in a 1080 px wide view,
        // and below the description by the button's top margin plus half its height.
        fingerLp.setMargins(getWidth() * 3 / 4, (installLp.topMargin + installLp.height / 2), 0, 0);
        finger.setLayoutParams(fingerLp);
        finger.setVisibility(VISIBLE);
        // The animator is built and started once; on later calls it keeps running and only the
        // ripple target is refreshed.
        if (animator == null) {
            animator = createFingerAnimator(finger, offset, 1000);
            bindRipple(installButton);
            animator.start();
        } else {
            bindRipple(installButton);
        }
    }

    public void pause() {
        cancelAnimation();
    }

    public void resume() {
        restartAnimation();
    }

    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams previewLp = (MarginLayoutParams) previewLayout.getLayoutParams();
        // push the preview down by half of the free space below the install button
        int topMargin = (getHeight() - installButton.getBottom()) / 2;
        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            // we don't need topMargin
            topMargin = 0;
        }
        previewLp.topMargin = topMargin;
        previewLayout.setLayoutParams(previewLp);
    }

    private ValueAnimator createFingerAnimator(View animTarget, int distance, int duration) {
        // Both axes go from 0 to -distance, so the finger moves up and left by the same amount and
        // jumps back each cycle under RESTART, repeating until cancelled.
        final PropertyValuesHolder transX = PropertyValuesHolder.ofFloat(TRANSLATION_X, 0, -distance);
        final PropertyValuesHolder transY = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0, -distance);
        ValueAnimator fingerAnim = ObjectAnimator.ofPropertyValuesHolder(animTarget, transX, transY);
        fingerAnim.setDuration(duration);
        fingerAnim.setRepeatCount(ObjectAnimator.INFINITE);
        fingerAnim.setRepeatMode(ObjectAnimator.RESTART);
        return fingerAnim;
    }

    private void bindRipple(RippleTextView rippleTextView) {
        // One listener is kept so it is added to the animator once; replacing the target stops the
        // previous ripple first.
        if (listener != null) {
            listener.replaceRipple(rippleTextView);
        } else {
            listener = new FingerRippleListener(rippleTextView, finger);
            animator.addListener(listener);
        }
    }

    /**
     * Turns each animator repeat into a ripple on the button at the finger's current position.
     */
    public static class FingerRippleListener extends AnimatorListenerAdapter {
        RippleTextView ripple;
        ImageView finger;

        public FingerRippleListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void replaceRipple(RippleTextView newRipple) {
            if (ripple != null) {
                ripple.stopRipple();
            }
            this.ripple = newRipple;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // a listener released on detach may still be registered on the animator
            if (ripple == null || finger == null) {
                return;
            }
            // Subtracting the button's left and top from the finger's gives the ripple origin
            // relative to the button.
            ripple.startRipple(finger.getLeft() - ripple.getLeft(), finger.getTop() - ripple.getTop());
        }
    }

    private void applyBlur(final Bitmap source) {
        // A fresh single-thread executor per call; shutdown right after submitting still lets the
        // queued blur finish, then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BlurUtils.blur(source, 25);
                    // Checked again on the main thread because the view can detach between posting
                    // and running.
                    if(attached){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if(attached){
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        executor.shutdown();
    }

    public void setInstallDescription(CharSequence description) {
        // Null or empty text is ignored, so the description keeps its inflated text and
        // visibility.
        if (this.description != null && !TextUtils.isEmpty(description)) {
            this.description.setText(description);
            this.description.setVisibility(VISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored, so these setters cannot clear a listener already set.
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }
}
