/*
 * Lays out one page of a paged magazine carousel: a cover sized to the page, with the title,
 * author and an optional sponsored label drawn over it, then a description and a follow button
 * beneath it. setPageSize must run before measuring, because onMeasure sizes the cover to
 * pageWidth by pageHeight. onFinishInflate looks up the child views and the spacing and footer
 * heights that onLayout reads. setItem fills the text and configures the follow button, and
 * applyScrollFade fades the description and button as the page scrolls away.
 */
package flipboard.gui.section.item;

import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.StringRes;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import compat.DrawableResources;
import flipboard.gui.CarouselItemBase;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class PaginatedMagazineTile extends CarouselItemBase implements CarouselView.PageScrollListener {
    /**
     * Page size from setPageSize; both stay 0 until it is called, which would measure the cover at
     * zero by zero.
     */
    private int pageWidth;
    private int pageHeight;
    private int spacing;
    /**
     * Intrinsic height of the large inverse button drawable, which onLayout reserves for the
     * follow button instead of the button's measured height.
     */
    private int footerHeight;
    private FLTextView titleView;
    private FLTextView sponsoredView;
    private FLTextView authorView;
    private View coverView;
    private FLTextView descriptionView;
    /**
     * May be null when the layout lacks it, and is GONE for read-only users; every use here checks
     * both before touching it.
     */
    public FollowButton followButton;

    public PaginatedMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    @Override
    public void applyScrollFade(float alpha) {
        // The incoming value is folded so rest gives 1 and a full page away on either side gives
        // 0; -0.5 and 0.5 both give 0.5.
        alpha = 1 - Math.abs(alpha);

        if (descriptionView != null) {
            // The description stays a quarter dimmer than the follow button, so at rest it shows
            // at 0.75 against the button's 1.
            descriptionView.setAlpha(alpha - .25f);
        }

        if (followButton != null && followButton.getVisibility() != GONE) {
            followButton.setAlpha(alpha);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(IdRes.title);
        authorView = (FLTextView) findViewById(IdRes.metadata);
        sponsoredView = (FLTextView) findViewById(IdRes.sponsored_label);
        coverView = findViewById(IdRes.cover_frame);
        descriptionView = (FLTextView) findViewById(IdRes.summary);
        followButton = (FollowButton) findViewById(IdRes.follow_button);
        if (followButton != null) {
            // The follow button is hidden for read-only users; every other method treats GONE as
            // absent, so this one check also removes it from measure, layout, fade and binding.
            boolean visible = !FlipboardManager.getInstance().getUser().isReadOnly();
            followButton.setVisibility(visible ? VISIBLE : GONE);
        }
        spacing = getContext().getResources().getDimensionPixelSize(DimenRes.content_spacing_large);
        footerHeight = DrawableResources.getDrawable(getResources(), DrawableRes.button_large_inverse,
                null).getIntrinsicHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int verticalPadding = getPaddingTop();
        int height = b - t - getPaddingBottom() - verticalPadding;

        int coverHeight = heightOf(coverView);
        int descriptionHeight = 0;
        int followButtonHeight = 0;
        if (followButton != null && followButton.getVisibility() != GONE) {
            followButtonHeight = footerHeight;
        }
        if (descriptionView != null) {
            // Reserve room for three lines of description
            ViewGroup.MarginLayoutParams summaryMargins = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
            // Three lines plus the summary's vertical margins are reserved whatever the text
            // length, so the layout does not shift between items.
            descriptionHeight = summaryMargins.topMargin + summaryMargins.bottomMargin + 3 * descriptionView.getLineHeight();
        }

        // totalHeight is the space left once the cover, the follow button and the description are
        // taken out, and half of it goes above the cover to centre the stack. For example, a 1000
        // px inner height with a 600 px cover, an 80 px footer and 120 px of description leaves
        // 200, so the cover starts 100 px below the top padding.
        int totalHeight = height - coverHeight - followButtonHeight - descriptionHeight;
        int coverTop = verticalPadding + (totalHeight / 2);

        // y becomes coverTop plus what placeTop returns for the cover; the description and then
        // the follow button are stacked from there.
        int y = coverTop + placeTop(coverView, coverTop, left, right, Gravity.CENTER_HORIZONTAL);
        // The title and author are placed inside the cover frame, starting one spacing below its
        // top, so they sit over the cover rather than after it.
        int titleTop = coverTop + spacing;
        int authorTop = titleTop + placeTop(titleView, titleTop, left, right, Gravity.CENTER_HORIZONTAL);
        placeTop(authorView, authorTop, left, right, Gravity.CENTER_HORIZONTAL);
        if (sponsoredView != null && sponsoredView.getVisibility() != GONE) {
            // The sponsored label's bottom edge sits one spacing above the bottom of the cover.
            int sponsoredTop = coverTop + coverView.getMeasuredHeight() - spacing;
            placeBottom(sponsoredView, sponsoredTop, left, right, Gravity.CENTER_HORIZONTAL);
        }

        y += placeTop(descriptionView, y, left, right, Gravity.CENTER_HORIZONTAL);
        placeTop(followButton, y, left, right, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = pageWidth;
        final int height = pageHeight;
        // The cover is forced to the exact page size; children are sized from pageWidth and
        // pageHeight rather than from the incoming specs.
        coverView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Title, sponsored label and author may use the page width less one spacing on each side,
        // matching their inset over the cover.
        int coverOffset = spacing * 2;
        int coverAvailableWidth = width - coverOffset;
        titleView.measure(View.MeasureSpec.makeMeasureSpec(coverAvailableWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (sponsoredView != null && sponsoredView.getVisibility() != GONE) {
            sponsoredView.measure(View.MeasureSpec.makeMeasureSpec(coverAvailableWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        authorView.measure(View.MeasureSpec.makeMeasureSpec(coverAvailableWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Height left for the description: the spec height less padding, less the full page height
        // taken by the cover, less the follow button when it shows.
        int availableHeight = specHeight - getPaddingTop() - getPaddingBottom() - height;
        if (followButton != null && followButton.getVisibility() != GONE) {
            followButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            availableHeight -= followButton.getMeasuredHeight();
        }
        if (descriptionView != null) {
            descriptionView.measure(View.MeasureSpec.makeMeasureSpec(width + 2 * spacing, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST));
        }
        // The tile itself takes whatever size the parent offers, independent of the page size.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Needs onFinishInflate to have found the title and author views, which are used without null
     * checks.
     */
    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());
        String displayName = "";
        // A missing or empty author name leaves the author line blank rather than formatting the
        // by-author string with no name.
        if (item.getAuthorDisplayName() != null && !item.getAuthorDisplayName().isEmpty()) {
            displayName = String.format(getResources().getString(StringRes.by_author), item.getAuthorDisplayName());
        }
        authorView.setText(displayName);
        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }
        if (followButton != null && followButton.getVisibility() != GONE) {
            // The follow button gets a new Section built from this item and is marked as coming
            // from "pagebox".
            followButton.setSection(new Section(item));
            followButton.setInverted(true);
            followButton.centerFollowingButton(true);
            followButton.setFrom("pagebox");
        }
        if (sponsoredView != null) {
            if (item.getSponsored()) {
                // A sponsored item shows its reason text when it has one and the default sponsored
                // label otherwise; a non-sponsored item hides the label, which also drops it from
                // measure and layout.
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    sponsoredView.setText(item.getReason().getText());
                } else {
                    sponsoredView.setText(getResources().getString(StringRes.sponsored_flint_unit_label));
                }
                sponsoredView.setVisibility(VISIBLE);
            } else {
                sponsoredView.setVisibility(GONE);
            }
        }
    }
}
