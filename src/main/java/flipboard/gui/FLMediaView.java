package flipboard.gui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import flipboard.util.ImageManager;

/**
 * Shows one image loaded through {@link ImageManager}: an ImageView with a scale type, a thin
 * download-progress bar along the bottom while a large image (a GIF) streams in, and a
 * tap-to-load button when ImageManager hands over an image that is not cached and may only be
 * fetched on demand.
 * <p>
 * When the original image size is known ({@link #setOriginalSize}) and the height is not fixed
 * by the parent, the view takes the image's aspect ratio.
 */
public class FLMediaView extends FrameLayout {

    private ImageView imageView;
    private ProgressBar progressBar;
    private ImageView loadButton;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    private int originalWidth;
    private int originalHeight;
    private boolean active = true;
    private ImageManager.BitmapRequestBuilder onDemandRequest;

    public FLMediaView(Context context) {
        this(context, null);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The image view the images are loaded into, added as the first child on first use. */
    public ImageView getOrCreateImageView() {
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(scaleType);
            addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return imageView;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setImageResource(int resId) {
        getOrCreateImageView().setImageResource(resId);
    }

    public void setImageDrawable(Drawable drawable) {
        getOrCreateImageView().setImageDrawable(drawable);
    }

    public Drawable getDrawable() {
        return imageView == null ? null : imageView.getDrawable();
    }

    /**
     * Progress of the current download from 0 to 1. The bar shows while the value is strictly
     * between 0 and 1 and hides at either end.
     */
    public void setDownloadProgress(float progress) {
        boolean loading = progress > 0f && progress < 1f;
        if (!loading) {
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
            return;
        }
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(1000);
            int height = Math.round(3 * getResources().getDisplayMetrics().density);
            addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        }
        progressBar.setVisibility(VISIBLE);
        progressBar.setProgress(Math.round(progress * 1000));
    }

    /** The image's own size, used for the aspect ratio when the parent leaves the height open. */
    public void setOriginalSize(int width, int height) {
        if (width != originalWidth || height != originalHeight) {
            originalWidth = width;
            originalHeight = height;
            requestLayout();
        }
    }

    public void setImageSize(int width, int height) {
        setOriginalSize(width, height);
    }

    /**
     * Whether this view is the one on screen now: primary views load at high priority and play
     * animated images, others load at low priority and stay still.
     */
    public boolean isPrimary() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            Animatable animatable = (Animatable) drawable;
            if (active && !animatable.isRunning()) {
                animatable.start();
            } else if (!active && animatable.isRunning()) {
                animatable.stop();
            }
        }
    }

    /**
     * Keeps an image request that must not be fetched right away and shows a load button; a tap
     * on it loads the image, bypassing the cache check that deferred it.
     */
    public void setOnDemandImageUrl(ImageManager.BitmapRequestBuilder request) {
        onDemandRequest = request;
        if (loadButton == null) {
            loadButton = new ImageView(getContext());
            loadButton.setImageResource(android.R.drawable.stat_sys_download);
            loadButton.setScaleType(ImageView.ScaleType.CENTER);
            loadButton.setContentDescription("Load image");
            loadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOnDemand();
                }
            });
            int size = Math.round(48 * getResources().getDisplayMetrics().density);
            addView(loadButton, new LayoutParams(size, size, Gravity.CENTER));
        }
        loadButton.setVisibility(VISIBLE);
    }

    private void loadOnDemand() {
        ImageManager.BitmapRequestBuilder request = onDemandRequest;
        onDemandRequest = null;
        if (loadButton != null) {
            loadButton.setVisibility(GONE);
        }
        if (request != null) {
            request.bypassCache().intoMedia(this);
        }
    }

    /** Cancels any load into this view and empties it, for reuse with another image. */
    public void clear() {
        onDemandRequest = null;
        if (loadButton != null) {
            loadButton.setVisibility(GONE);
        }
        setDownloadProgress(0f);
        if (imageView != null) {
            Picasso.get().cancelRequest(imageView);
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
            imageView.setImageDrawable(null);
        }
    }

    /** Clears the view and forgets the scale type and size of the previous image. */
    public void reset() {
        clear();
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        originalWidth = 0;
        originalHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (originalWidth > 0 && originalHeight > 0
                && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) ((long) width * originalHeight / originalWidth);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
