/*
 * Shows a status post inside a carousel item: its linked text, an optional image and an action bar
 * along the bottom. bindItem fills the text from the item's original. onMeasure picks one of three
 * text sizes by estimating how much area the text needs, then decides whether the image and the
 * action bar's comment-box decoration still fit. onLayout places whatever onMeasure left visible,
 * and setOffset shifts the content down by the given amount in both passes.
 */
package flipboard.gui.section.item;

import res.ColorRes;
import res.DimenRes;
import res.IdRes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.gui.CarouselItemBase;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.Logger;

import utils.ViewUtils;

public class StatusItemView extends CarouselItemBase implements ItemView {
    private FeedItem item;
    private FLTextView textView;
    private ItemActionBar actionBar;
    private ImageView imageView;
    /**
     * Extra space at the top, set by setOffset; onMeasure subtracts it and onLayout adds it. It is
     * 0 until set.
     */
    private int offset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @SuppressWarnings({"deprecation", "SuspiciousNameCombination"})
    private void setTextSizes(int textSize) {
        // The size is applied in pixels; the sp values in onMeasure are used only for the
        // estimate.
        textView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void setActionListener(int action, OnClickListener onClickListener) {
        // Only action 0 maps to a view, so listeners for any other action are dropped.
        View actionView = getActionView(action);
        if (actionView != null) {
            actionView.setOnClickListener(onClickListener);
        }
    }

    @Override
    public boolean setOffset(int offset) {
        // Returns true to accept the offset, which takes effect on the next measure and layout.
        this.offset = offset;
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bindItem(Section section, Section parentSection, FeedItem feedItem) {
        item = feedItem;
        // A non-status item is logged and left unbound, but item is already set, so onMeasure
        // still reads it.
        if (!feedItem.isStatus()) {
            Logger.main.log("StatusItemView got a FeedItem that is not a status: %s", feedItem);
            return;
        }
        setTag(feedItem);
        // Text and links come from findOriginal() rather than from the bound item itself.
        FeedItem original = feedItem.findOriginal();
        String text = original.getPlainText();
        // When the plain text is empty but URLs exist, the first URL is shown in its place.
        if (TextUtils.isEmpty(text) && original.getUrls() != null && !original.getUrls().isEmpty()) {
            text = original.getUrls().get(0);
        }
        textView.setText(FLTextUtil.buildLinkedText(text, original.getSectionLinks(), parentSection, feedItem.getFlintAd(), "layout", ViewUtils.resolveColor(getContext(), ColorRes.linktext), FlipboardManager.getInstance().getBoldSerif()));

        actionBar.bind(parentSection, feedItem);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        textView = (FLTextView) findViewById(IdRes.status_message);
        actionBar = (ItemActionBar) findViewById(IdRes.status_action_bar);
        imageView = (ImageView) findViewById(IdRes.status_image_view);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b2) {
        int textViewWidth;
        int textViewHeight;
        int left = getPaddingLeft();
        int right = r - l - this.getPaddingRight();
        int height = b2 - t;
        int bottom = height - getPaddingBottom();
        // textViewHeight holds a top position here, starting below the offset and the top padding.
        textViewHeight = this.offset + getPaddingTop();
        if (imageView.getVisibility() != GONE) {
            placeTop(imageView, textViewHeight, left, right, Gravity.START);
            textViewHeight += CarouselItemBase.heightOf(imageView);
        } else {
            // Without an image, textViewWidth holds the combined height of the text and the action
            // bar. The text then starts where that block would be centred in the full height,
            // without regard to offset or padding.
            textViewWidth = heightOf(textView) + heightOf(actionBar);
            textViewHeight = (height - textViewWidth) / 2;
        }

        placeTop(textView, textViewHeight, left, right, Gravity.START);
        // The action bar is pinned to the bottom padding edge in both cases.
        placeBottom(actionBar, bottom, left, right, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int availWidth = View.MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - this.getPaddingRight();
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - offset - this.getPaddingTop() - this.getPaddingBottom();
        // The action bar is measured first at the full inner width, and the text gets the height
        // that remains, clamped at 0.
        actionBar.measure(View.MeasureSpec.makeMeasureSpec(availWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST));
        actionBar.setShowCommentBoxDecoration(true);
        int remainHeight = availableHeight - actionBar.getMeasuredHeight();
        if (remainHeight <= 0) {
            remainHeight = 0;
        }

        // Sizes are divided by density to get dp, so the area test below works in square dp.
        float rootDensity = getResources().getDisplayMetrics().density;
        float boxWidth = (float) availWidth / rootDensity;
        float boxHeight = (float) remainHeight / rootDensity;
        float boxArea = boxWidth * boxHeight;
        int largeTextSize = 0;
        int normalTextSize = 0;
        // item must be bound before the first measure. A null plain text leaves both estimates at
        // 0, so the size then depends on box area alone.
        String text = item.findOriginal().getPlainText();
        if (text != null) {
            // These are the dimensions of the large and medium dimensions we're choosing between
            int maxSp = (int) (FlipboardManager.getInstance().getResources().getDimensionPixelSize(DimenRes.status_message_large_text_size) / rootDensity);
            int normalSp = (int) (FlipboardManager.getInstance().getResources().getDimensionPixelSize(DimenRes.status_message_medium_text_size) / rootDensity);

            // Estimate the area the text needs at each size, taking a character as 0.8 of the text size wide
            float fontSize = maxSp;
            // For example, a 400 dp wide box with a 30 sp large size fits 400 / 30 / 0.8 = 16
            // characters per line. A 100-character text then needs 7 lines, an estimated 7 x 400 x
            // 30 = 84000 when scaledDensity equals density.
            int fontsPerLine = (int) (boxWidth / fontSize / 0.8f);
            int lineCount = (int) Math.ceil((float) text.length() / fontsPerLine);
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            largeTextSize = (int) (lineCount * boxWidth * fontSize * metrics.scaledDensity / rootDensity);

            float textSize = normalSp;
            int moreFontsPerLine = (int) (boxWidth / textSize / 0.8f);
            int moreLineCount = (int) Math.ceil((float) text.length() / moreFontsPerLine);
            normalTextSize = (int) (boxWidth * moreLineCount * textSize * metrics.scaledDensity / rootDensity);
        }

        // Large text also needs a box over 160000 square dp, such as 400 by 400. Otherwise medium
        // is used if its estimate fits, and small when neither does.
        float minLargeTextArea = 160000;
        if (boxArea >= largeTextSize && boxArea > minLargeTextArea) {
            setTextSizes(getResources().getDimensionPixelSize(DimenRes.status_message_large_text_size));
        } else if (boxArea >= normalTextSize) {
            setTextSizes(getResources().getDimensionPixelSize(DimenRes.status_message_medium_text_size));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(DimenRes.status_message_small_text_size));
        }

        Paint textPaint = textView.getPaint();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float lineHeight = (fontMetrics.bottom - fontMetrics.top) * textView.getLineSpacingMultiplier()
                + textView.getLineSpacingExtra();
        // maxLines is the number of whole lines that fit in the height left by the action bar; for
        // example, 300 px at a 40 px line height gives 7.
        int maxLines = (int) Math.floor(remainHeight / lineHeight);
        textView.setMaxLines(maxLines);

        measureWithMargins(textView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(remainHeight, View.MeasureSpec.AT_MOST));
        int remainingContentSpace = remainHeight - heightOf(textView);
        // The image is made visible on every pass so it is measured fresh. It is then hidden,
        // along with the comment-box decoration, if together they need more than the space the
        // text left; this is the visibility onLayout reads.
        imageView.setVisibility(VISIBLE);
        measureWithMargins(imageView, widthMeasureSpec, heightMeasureSpec);
        int spaceWithModules = heightOf(imageView) + heightOf(actionBar.getCommentBoxDecorationView());
        if (spaceWithModules > remainingContentSpace) {
            imageView.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }

    public View getActionView(int action) {
        // Action 0 is delegated to the action bar, and any other action yields null.
        switch (action) {
            case 0:
                return actionBar.getActionView(action);
            default:
                return null;
        }
    }
}
