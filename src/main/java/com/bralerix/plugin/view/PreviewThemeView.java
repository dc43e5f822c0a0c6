/*
 * Theme preview layout with install and wallpaper buttons, a blurred screenshot background, and an
 * animated finger that points at one of the buttons. positionFinger picks the install or wallpaper
 * button from the description's visibility, the source, and the apply_kb and apply_wallpaper
 * preferences. It places the finger beside that button and starts one endlessly repeating nudge
 * animator. A single FingerAnimationListener on that animator ripples the chosen button on every
 * repeat; it is retargeted rather than replaced, and detaching removes it and cancels the
 * animator. The first layout pass, wallpaper clicks and restartPreview each reposition the finger.
 */
package com.bralerix.plugin.view;

import lib.common.ui.util.BlurUtils;
import lib.core.analytics.EventReporter;
import storage.prefs.core.helper.PrefsHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.cute.cartoon.girl.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {

    /**
     * Created by positionFinger the first time it runs and reused afterwards; restartPreview
     * cancels and restarts it.
     */
    private ValueAnimator fingerAnimator;
    /**
     * The one listener added to fingerAnimator. It is null before the first positioning and after
     * detach.
     */
    private FingerAnimationListener fingerListener;
    private String source;
    private ImageView backgroundBlur;
    /**
     * True while attached to a window. It gates blur delivery and wallpaper launches and is read
     * from the blur thread too.
     */
    private boolean attached;
    private boolean laidOut;
    private ImageView finger;
    private KeyboardPreview themePreview;
    private RippleTextView installButton;
    private RippleTextView wallpaperButton;
    private TextView ctaButton;
    private ImageView icon;
    private ImageView keyboardScreenshot;
    private TextView installDescription;
    private View installContainer;
    private RelativeLayout previewLayout;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is created and added to the animator once, and retargeted afterwards.
     */
    private void bindFingerListener(RippleTextView target) {
        // setTarget stops the ripple on the old button before switching. The creation branch needs
        // fingerAnimator to exist, and positionFinger builds it before the first call.
        if (fingerListener != null) {
            fingerListener.setTarget(target);
        } else {
            fingerListener = new FingerAnimationListener(target, finger);
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * Same pattern as the install preview: blur with radius 25 on a new single-thread executor,
     * recheck attached both before and after posting to the UI thread, and swallow any failure.
     */
    private void blurBackground(final Bitmap raw) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurUtils.blur(raw, 25);

                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    backgroundBlur.setImageBitmap(blurred);
                                }
                            }
                        });
                    }

                } catch (Exception ignored) {

                }
            }
        });
        executor.shutdown();
    }

    /**
     * Moves the view up and left together by yOffset pixels, since both axes use yOffset. Each
     * cycle then jumps back to rest and starts again. Every restart counts as a repeat and fires
     * onAnimationRepeat.
     */
    private ValueAnimator createFingerAnimator(View view, int yOffset, int duration) {
        PropertyValuesHolder transX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -yOffset);
        PropertyValuesHolder transY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -yOffset);

        ValueAnimator fingerAnimator = ObjectAnimator.ofPropertyValuesHolder(view, transX, transY);
        fingerAnimator.setDuration(duration);
        fingerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        fingerAnimator.setRepeatMode(ObjectAnimator.RESTART);
        return fingerAnimator;
    }

    /**
     * Reports the click, then launches WallpaperActivity only while attached and shown, ignoring
     * launch failures. After the attempt the finger is repositioned, which re-reads the
     * preferences.
     */
    private void onWallpaperClick(View v) {
        EventReporter.reportAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception ignored) {
            }

            positionFinger();
        }
    }

    // Places the finger next to the button it should point at and keeps it animating.
    private void positionFinger() {
        // Starts out pointing at the install button. Only the wallpaper branch below chooses
        // another target.
        RippleTextView target = installButton;
        RelativeLayout.MarginLayoutParams targetParams = (RelativeLayout.MarginLayoutParams) target.getLayoutParams();
        RelativeLayout.LayoutParams fingerParams = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        // The first matching case wins: visible description, then source "splash", then keyboard
        // not applied, then wallpaper not applied. Otherwise the final case applies.
        if (installDescription.getVisibility() == View.VISIBLE) {
            fingerParams.addRule(RelativeLayout.BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            target = installButton;
            targetParams = (RelativeLayout.MarginLayoutParams) target.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_kb")) {
            target = installButton;
            targetParams = (RelativeLayout.MarginLayoutParams) target.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            target = wallpaperButton;
            targetParams = (RelativeLayout.MarginLayoutParams) target.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.install_container);
        } else {
            target = installButton;
            targetParams = (RelativeLayout.MarginLayoutParams) target.getLayoutParams();
            fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
            // Points at install and clears apply_wallpaper. On the next positioning, with the
            // description hidden, a non-splash source and apply_kb true, the wallpaper branch
            // matches and the finger moves to the wallpaper button.
            PrefsHelper.putBoolean(App.getAppContext(), "apply_wallpaper", false);
        }

        // The finger sits three quarters across the view, level with the middle of the target,
        // offset from the anchor view chosen above. A width of 1080 gives a left margin of 810. A
        // target height of 120 and top margin of 40 give a top margin of 100.
        int fingerMarginLeft = getWidth() * 3 / 4;
        int fingerMarginTop = targetParams.height / 2 + targetParams.topMargin;

        fingerParams.setMargins(fingerMarginLeft, fingerMarginTop, 0, 0);
        finger.setLayoutParams(fingerParams);
        finger.setVisibility(View.VISIBLE);

        // The first call builds and starts the animator with an offset of 8/1080 of the screen
        // height, over 1000 ms per cycle. A 1920-px height gives 15360 / 1080 = 14 px after
        // integer division. Later calls only retarget the listener and leave the animator as it
        // is.
        if (fingerAnimator == null) {
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            int fingerYOffset = dm.heightPixels * 8 / 1080;

            fingerAnimator = createFingerAnimator(finger, fingerYOffset, 1000);
            bindFingerListener(target);
            fingerAnimator.start();
        } else {
            bindFingerListener(target);
        }
    }

    private void adjustPreviewMargin() {
        RelativeLayout.MarginLayoutParams previewParams = (RelativeLayout.MarginLayoutParams) previewLayout.getLayoutParams();
        int previewTopMargin = (getHeight() - installContainer.getBottom()) / 2;
        if (previewTopMargin < 0) {
            // No room below the container: scroll by the overflow instead.
            ScrollView scroller = findViewById(R.id.scrollView);
            scroller.scrollTo(0, installContainer.getBottom() - getHeight());
            previewTopMargin = 0;
        }

        previewParams.topMargin = previewTopMargin;

        previewLayout.setLayoutParams(previewParams);
    }

    /**
     * Cancelling the finger animator stops further repeat ripples. The preview is stopped but not
     * reset.
     */
    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (themePreview != null) {
            themePreview.stopAnimation();
        }
    }

    public void ensureThemePreview() {
        if (themePreview == null) {
            ViewStub previewStub = findViewById(R.id.theme_preview);
            View previewContainer = previewStub.inflate();
            themePreview = new KeyboardPreview(previewContainer);
        }
    }

    /**
     * Order: prepare, margin, finger, then animation. positionFinger uses getWidth, so this needs
     * a laid-out view, which onLayout provides for the first call.
     */
    public void refreshPreview() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        adjustPreviewMargin();
        positionFinger();
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    public void pausePreview() {
        if (themePreview != null) {
            themePreview.pause();
        }
    }

    public void resumePreview() {
        if (themePreview != null) {
            themePreview.resume();
        }
    }

    /**
     * Repositions the finger first, which creates and starts the animator if none exists. Cancel
     * followed by start then replays the nudge from its first frame.
     */
    public void restartPreview() {
        positionFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Removes the listener from the animator and clears its references, so repeat callbacks stop
     * reaching detached views. Cancelling the animator stops further repeats.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first, so blur results that arrive later are dropped.
        attached = false;
        if (fingerListener != null) {
            if (fingerAnimator != null) {
                fingerAnimator.removeListener(fingerListener);
            }
            fingerListener.setFinger(null);
            fingerListener.setTarget(null);
            fingerListener = null;
        }
        if (finger != null) {
            // clearAnimation affects only view Animations. The property animator is stopped by the
            // cancel below.
            finger.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundBlur = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        icon = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        // An empty click listener makes this view consume taps so they don't reach views beneath
        // it.
        findViewById(R.id.blockView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        wallpaperButton = findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onWallpaperClick(v);
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only the first pass runs refreshPreview, once the width, height and container bounds are
        // known.
        if (!laidOut) {
            refreshPreview();
            laidOut = true;
        }
    }

    public void setCta(int resId) {
        if (ctaButton != null) {
            ctaButton.setText(resId);
        }
    }

    /**
     * Null or empty text is ignored. A visible description makes positionFinger anchor the finger
     * below it.
     */
    public void setInstallDescription(CharSequence str) {
        if (installDescription != null && !TextUtils.isEmpty(str)) {
            installDescription.setText(str);
            installDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads into the screenshot view and blurs the bitmap into the background while attached. Both
     * callbacks return false, so Glide still handles display and failure.
     */
    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurBackground(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    /**
     * Resource-id twin of the URL loader.
     */
    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext())
                .load(resId)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurBackground(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setLogo(int resId) {
        icon.setImageResource(resId);
    }

    /**
     * A null listener keeps the current one on the install button.
     */
    public void setOnInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }

        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    /**
     * Puts the given listener on the whole preview block. Null leaves the current one.
     */
    public void setOnPreviewInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }

        if (previewLayout != null) {
            previewLayout.setOnClickListener(onInstallListener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Remote icons get push_icon_padding on every side before loading.
     */
    public void setLogo(String url) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(icon);
    }

    public void setCta(String text) {
        if (ctaButton != null) {
            ctaButton.setText(text);
        }
    }

    /**
     * Holds the button to ripple and the finger view. Both fields can be replaced, so the outer
     * view retargets or clears one listener instead of adding new ones.
     */
    public static class FingerAnimationListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public FingerAnimationListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Stops the old target's ripple before replacing it. Passing null, as detach does, stops
         * the ripple and leaves no target.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.stopRipple();
            }
            this.target = target;
        }

        /**
         * The ripple starts at the finger's left and top minus the button's. Lefts of 810 and 60
         * with tops of 300 and 280 give (750, 20), and this repeats once per 1000 ms cycle.
         */
        @Override
        public void onAnimationRepeat(Animator animation) {
            // Needs a non-null target and finger. Detach removes the listener before clearing them.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
