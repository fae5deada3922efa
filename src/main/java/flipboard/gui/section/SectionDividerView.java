/*
 * Draws hairline dividers between the item views of a section page, placing them by the template's
 * fractional area geometry. setPageData supplies the template, items and views and asks for a
 * redraw, and setSubViewsOrientation picks which geometry of each area is read. onDraw pairs the
 * i-th template area with the i-th item view, testing page edges on the area and drawing at the
 * view's pixel bounds.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import res.ColorRes;
import res.DimenRes;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;
import flipboard.gui.section.item.ItemView;
import utils.ViewUtils;

import java.util.List;

public class SectionDividerView extends View {
    private Paint paint;
    private List<FeedItem> feedItems;
    private SectionPageTemplate pageTemplate;
    private List<ItemView> itemViews;
    private boolean vertical;
    private boolean skipMedia;

    public SectionDividerView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Rounds to the given number of decimal places; e.g. roundTo(0.33349f, 3) scales to 333.49,
     * rounds to 333 and returns 0.333.
     */
    private float roundTo(float val, int places) {
        return (float) Math.round(val * (int) Math.pow(10, places)) / (int) Math.pow(10, places);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(ViewUtils.resolveColor(getContext(), ColorRes.section_divider));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
    }

    public void setPageData(SectionPageTemplate pageTemplate, List<FeedItem> feedItems, List<ItemView> itemViews, boolean skipMedia) {
        this.pageTemplate = pageTemplate;
        this.feedItems = feedItems;
        this.itemViews = itemViews;
        this.skipMedia = skipMedia;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (itemViews != null) {
            int sideDividerHeight = getResources().getDimensionPixelSize(DimenRes.section_divider_inset);
            for (int i = 0; i < itemViews.size(); i++) {
                // Needs a template set and at least as many areas for this orientation as there
                // are item views.
                SectionPageTemplate.Area area = (SectionPageTemplate.Area) pageTemplate.getAreas(vertical).get(i);
                ItemView itemView = itemViews.get(i);
                View itemViewView = itemView.getView();

                // make sure we don't draw dividers for images on phone
                if (feedItems != null && feedItems.size() > 1 && FlipboardManager.getInstance().isPhone()) {
                    FeedItem item = feedItems.get(0);
                    if (skipMedia || item.isImage() ||
                            item.isVideo()) {
                        continue;
                    }
                }


                float top = area.getY(vertical);
                float leftP = area.getX(vertical);
                // Area values are page fractions; rounding the right and bottom edges lets a sum
                // such as 0.9999999 count as 1, the page edge.
                float rightP = roundTo(leftP + area.getWidth(vertical), 3);
                float bottomP = roundTo(top + area.getHeight(vertical), 3);

                int left = itemViewView.getLeft();
                int right = itemViewView.getRight();
                int top2 = itemViewView.getTop();
                int bottom = itemViewView.getBottom();

                // An area ending before the right page edge gets a line down its view's right
                // side.
                if (rightP < 1) {
                    //vertical divider
                    canvas.drawLine(right, top2, right, bottom, paint);
                }
                if (bottomP < 1) {
                    //horizontal divider
                    int startOffset = leftP > 0 ? 0 : sideDividerHeight;
                    int endOffset = rightP < 1 ? 0 : sideDividerHeight;
                    canvas.drawLine(left + startOffset, bottom, right - endOffset, bottom, paint);
                }
            }
        }
    }

    protected void setSubViewsOrientation(boolean vertical) {
        // Nothing is invalidated here; the new orientation takes effect on the next draw.
        this.vertical = vertical;
    }
}
