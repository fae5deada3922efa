/*
 * Shows a numbered entry as a number, a primary title and a detail line, with both texts filled
 * from FollowerCountFormatter. The number comes from setNumber but only reaches the screen on the
 * next bindItem, so setNumber must be called first. onMeasure decides from the device type whether
 * the number sits to the left of the text or above it and stores that in numberPlacement, which
 * onLayout then reads.
 */
package flipboard.gui.section.item;

import res.DimenRes;
import res.IdRes;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.FollowerCountFormatter;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class PostItemEnumeratedView extends ViewGroup implements ItemView {
    /**
     * Rank shown by numberView; it stays 0 until setNumber is called.
     */
    private int number;
    private FLStaticTextView numberView;
    private FLStaticTextView titleView;
    private FLStaticTextView detailView;
    private FeedItem item;
    /**
     * Set on each measure. Before the first measure it is null, which onLayout handles the same
     * way as numberTop.
     */
    private NumberPlacement numberPlacement;

    private final int spacing;

    enum NumberPlacement {
        numberLeft,
        numberTop
    }

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // On phones the same spacing also pads all four sides; on other devices the padding from
        // the layout is kept.
        spacing = getResources().getDimensionPixelSize(DimenRes.content_spacing_large);
        if (FlipboardManager.getInstance().isPhone()) {
            setPadding(spacing, spacing, spacing, spacing);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void setActionListener(int action, OnClickListener onClickListener) { }

    @Override
    public void bindItem(Section sectionImpressionsState, Section referringSection, FeedItem item) {
        // Only the item is used, and both sections are ignored; the item is also stored as the
        // view's tag.
        this.item = item;
        setTag(item);
        String primaryText = FollowerCountFormatter.getPrimaryText(item);
        titleView.setText(primaryText);
        String detail = FollowerCountFormatter.getDetailText(item);
        detailView.setText(detail);
        // Shows whatever number was last set through setNumber.
        numberView.setText(String.valueOf(number));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        titleView = (FLStaticTextView) findViewById(IdRes.title);
        detailView = (FLStaticTextView) findViewById(IdRes.detail);
        numberView = (FLStaticTextView) findViewById(IdRes.enumerated_number);
    }

    @Override
    protected void onLayout(boolean b, int i, int i2, int i3, int i4) {
        // The number goes at the top-left padding corner. The text stack then starts either to its
        // right plus one spacing (numberLeft) or directly below it (numberTop), and the detail
        // line sits one spacing under the title.
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = l + numberView.getMeasuredWidth();
        int b2 = t + numberView.getMeasuredHeight();
        numberView.layout(l, t, r, b2);
        if (numberPlacement == NumberPlacement.numberLeft) {
            l += numberView.getMeasuredWidth() + spacing;
        } else {
            t = b2;
        }
        b2 = t + titleView.getMeasuredHeight();
        r = l + titleView.getMeasuredWidth();
        titleView.layout(l, t, r, b2);
        t = b2 + spacing;
        detailView.layout(l, t, l + detailView.getMeasuredWidth(), t + detailView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // The number is measured without limits, so its natural size decides how much room the
        // text stack loses.
        numberView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.UNSPECIFIED));

        int textStackHeight = h - getPaddingTop() - getPaddingBottom();
        int textStackWidth = w - getPaddingLeft() - getPaddingRight();
        // For example, a 400 px width with 20 px side padding, a 30 px number and 16 px spacing
        // gives a tablet text stack of 400 - 40 - 46 = 314 px. A phone keeps 360 px of width but
        // gives up the number's height instead.
        if (FlipboardManager.getInstance().isTablet()) {
            numberPlacement = NumberPlacement.numberLeft;
            textStackWidth -= numberView.getMeasuredWidth() + spacing;
        } else {
            numberPlacement = NumberPlacement.numberTop;
            textStackHeight -= numberView.getMeasuredHeight();
        }

        titleView.measure(View.MeasureSpec.makeMeasureSpec(textStackWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(textStackHeight, View.MeasureSpec.AT_MOST));

        // The detail line gets whatever height the title and one spacing leave.
        int detailH = textStackHeight - (titleView.getMeasuredHeight() + spacing);
        detailView.measure(View.MeasureSpec.makeMeasureSpec(textStackWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(detailH, View.MeasureSpec.AT_MOST));
    }

    @Override
    public boolean setOffset(int offset) {
        // This view does not take an offset and reports that with false.
        return false;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }
}
