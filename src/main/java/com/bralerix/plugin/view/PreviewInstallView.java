/*
 * Layout that shows a keyboard theme preview with an install button, a wallpaper button, a logo, a
 * call-to-action label, and a screenshot whose blurred copy fills the background. Child views are
 * looked up once after inflation. The animated KeyboardPreview exists only after
 * ensureThemePreview is called, and the preview lifecycle methods do nothing until then. On the
 * first layout pass the preview is prepared, its block is centred in the space below the install
 * container (or the scroll view moves instead), and the animation starts. The attached flag gates
 * blurred-background delivery and wallpaper launches, and detaching stops and releases the
 * preview.
 */
package com.bralerix.plugin.view;

import lib.common.ui.util.BlurUtils;
import lib.core.analytics.EventReporter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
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

public class PreviewInstallView extends RelativeLayout {

    /**
     * Sent as the "source" extra when the wallpaper screen is opened.
     */
    private String source;
    private ImageView backgroundBlur;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. It is read on the blur worker
     * thread as well as the UI thread.
     */
    private boolean attached;
    /**
     * Makes onLayout run refreshPreview only on the first layout pass.
     */
    private boolean laidOut;
    private KeyboardPreview themePreview;
    private RippleTextView installButton;
    private RippleTextView wallpaperButton;
    private TextView ctaButton;
    private ImageView icon;
    private ImageView keyboardScreenshot;
    private TextView installDescription;
    private View installContainer;
    private RelativeLayout previewLayout;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Blurs the bitmap with radius 25 on a new single-thread executor, then posts the result to
     * the UI thread. attached is checked before posting and again on the UI thread, since the view
     * can detach while the blur runs. An exception from blurring is swallowed and the previous
     * background stays. shutdown lets the one queued task finish and then ends the thread.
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
     * The click is reported even when nothing opens. WallpaperActivity starts only while the view
     * is attached and shown. It is launched from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK, and a failed launch is ignored.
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
        }
    }

    /**
     * Half the free space below the install container becomes the preview's top margin: a height
     * of 1800 with a container bottom of 1200 gives 300. If the bottom is 2000, the scroll view
     * moves by the 200 overflow and the margin becomes 0.
     */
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
     * Stops the animation but keeps its state. resetPreview also resets it.
     */
    public void stopPreview() {
        if (themePreview != null) {
            themePreview.stopAnimation();
        }
    }

    public void resetPreview() {
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.reset();
        }
    }

    /**
     * The null check matters because a ViewStub can be inflated only once and is replaced in the
     * hierarchy. A second lookup of the stub id would return null.
     */
    public void ensureThemePreview() {
        if (themePreview == null) {
            ViewStub previewStub = findViewById(R.id.theme_preview);
            View previewContainer = previewStub.inflate();
            themePreview = new KeyboardPreview(previewContainer);
        }
    }

    /**
     * Prepares the preview, then fixes the margin, then animates. The margin step reads getHeight
     * and the container's bottom, so it needs a laid-out view, as in onLayout.
     */
    public void refreshPreview() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        adjustPreviewMargin();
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
     * Starts the animation without prepare or a margin change, unlike refreshPreview.
     */
    public void showPreview() {
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first, so blur results arriving later are not applied.
        attached = false;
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
        // An empty click listener makes this view clickable, so it consumes taps instead of
        // letting them reach views beneath it.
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
        // Runs only once, on the first pass, when sizes and child bounds are known.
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
     * Null or empty text leaves the description unchanged. Otherwise the text is set and the view
     * made visible.
     */
    public void setInstallDescription(CharSequence str) {
        if (installDescription != null && !TextUtils.isEmpty(str)) {
            installDescription.setText(str);
            installDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the image into the screenshot view and, if the bitmap arrives while attached, also
     * blurs it into the background. Both callbacks return false, so Glide still sets the image, or
     * handles the failure, itself.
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
     * Same as the URL variant, but the source is a drawable resource id.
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
     * A null listener keeps the current one rather than clearing it. The listener goes on the
     * install button only.
     */
    public void setOnInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }

        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Remote icons get push_icon_padding on all four sides. The resource-id variant leaves padding
     * as it is.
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

}
