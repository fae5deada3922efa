/*
 * Shows a feed item as a carousel card with a title, a source line, a comment count, an optional
 * image and a menu button, in one of two image modes. bind fills the child views and picks colours
 * for the current mode. onMeasure and onLayout place the same children differently per mode: light
 * mode puts the image in a right-hand third with the text block centred beside it, and dark mode
 * spreads the image over the whole card with the text anchored at the bottom. While attached, the
 * card observes the bound item's primary item, so comment-count changes update the count and
 * separator without a rebind.
 */
package flipboard.gui.item;

import res.ColorRes2;
import res.DimenRes;
import res.IdRes;
import res.LayoutRes;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.CarouselItemBase;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.FollowerCountFormatter;
import flipboard.gui.section.SectionItemOpener;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.Section;
import flipboard.util.ImageManager;
import flipboard.util.ViewUtil;

import utils.DrawableUtils;

import tools.ItemMenus;

public class ItemCardView extends CarouselItemBase implements FeedItem.CommentaryChangedObserver {

    /**
     * Read by bind, onMeasure and onLayout, and changed through setImageMode. Every check compares
     * against MODE_DARK, so any value other than MODE_DARK takes the light branches.
     */
    private int imageMode = MODE_LIGHT;
    private static final int MODE_LIGHT = 0;
    private static final int MODE_DARK = 1;

    private View overlayView;
    private FeedItem item;
    private Section section;
    private FLChameleonImageView commentIcon;
    private FLChameleonImageView partnerCardButton;
    private FLStaticTextView commentCountView;
    private FLStaticTextView sourceView;
    private FLMediaView mediaView;
    private FLStaticTextView titleView;
    /**
     * Passed unchanged to SectionItemOpener when the card is clicked; it stays null unless setFrom
     * is called.
     */
    private String from;
    private View sourceIcon;
    private FLStaticTextView separatorView;

    public ItemCardView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflates the card layout into this view and caches its children. Both click handlers cast
     * the context to FlipboardActivity, so a card built with any other context throws
     * ClassCastException on click.
     */
    private void init(final Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.item_card, this);
        mediaView = (FLMediaView) findViewById(IdRes.item_card_media);
        titleView = (FLStaticTextView) findViewById(IdRes.item_card_title);
        sourceIcon = findViewById(IdRes.item_card_source_icon);
        sourceView = (FLStaticTextView) findViewById(IdRes.item_card_source);
        commentIcon = (FLChameleonImageView) findViewById(IdRes.item_card_comment_icon);
        commentCountView = (FLStaticTextView) findViewById(IdRes.item_card_comment_count);
        separatorView = (FLStaticTextView) findViewById(IdRes.item_card_separator);
        partnerCardButton = (FLChameleonImageView) findViewById(IdRes.item_card_partner_button);
        partnerCardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item field at click time, so the menu always acts on the item most
                // recently bound.
                FlipboardActivity activity = (FlipboardActivity) getContext();
                ItemMenus.showItemMenu(activity, ItemCardView.this, null, item, "partner_end_card", item.getPublisher());
            }
        });
        overlayView = findViewById(IdRes.item_card_overlay);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item that cannot be converted yields null, and the click is then ignored.
                ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(item, false);
                if (validItem != null) {
                    SectionItemOpener.openItem(validItem, section, 0, null, (FlipboardActivity) context, false, ItemCardView.this, from, false);
                }
            }
        });
    }

    /**
     * Reads the count from the given item's commentary. Any count of zero or less hides both the
     * icon and the number; for example, 3 shows "3" and 0 hides both. Callers must run
     * updateSeparatorVisibility afterwards, because the separator depends on the icon's
     * visibility.
     */
    private void updateCommentCount(FeedItem item) {
        int count = item.getCommentary().commentCount;
        if (count > 0) {
            commentIcon.setVisibility(VISIBLE);
            commentCountView.setVisibility(VISIBLE);
            commentCountView.setText(String.valueOf(count));
        } else {
            commentIcon.setVisibility(GONE);
            commentCountView.setVisibility(GONE);
        }
    }

    /**
     * Must run after both the comment icon and the source view have their final visibility, as
     * bind and onCommentaryChanged do.
     */
    private void updateSeparatorVisibility() {
        // Only show separator if both source text and comment icon are visible
        boolean showSeparator = commentIcon.getVisibility() != GONE && sourceView.getVisibility() != GONE;
        separatorView.setVisibility(showSeparator ? VISIBLE : GONE);
    }

    /**
     * Fills the card from the item and keeps the owner and item for the click handlers, for
     * setImageMode's rebind and for observer registration. The comment count comes from the
     * primary item, while the title, source and image come from the item itself.
     */
    public void bind(Section owner, FeedItem item) {
        setTag(item);

        this.section = owner;
        this.item = item;
        FeedItem primary = item.getPrimaryItem();

        updateCommentCount(primary);

        // Dark mode gives every text and the comment icon tint the on-image colour and sets the
        // title size from the dimension resource. Light mode uses the primary colour for the title
        // and the secondary colour for the rest.
        if (imageMode == MODE_DARK) {
            int textColor = ColorRes2.text_on_image;
            titleView.setTextColorResource(textColor);
            titleView.setTextSize(0, getResources().getDimensionPixelSize(DimenRes.item_card_title_text_size));
            sourceView.setTextColorResource(textColor);
            separatorView.setTextColorResource(textColor);
            commentIcon.setColorFilter(DrawableUtils.getColor(getContext(), textColor));
            commentCountView.setTextColorResource(textColor);
        } else {
            titleView.setTextColorResource(ColorRes2.text_primary);
            int textColor = ColorRes2.text_secondary;
            sourceView.setTextColorResource(textColor);
            separatorView.setTextColorResource(textColor);
            commentIcon.setColorFilter(DrawableUtils.getColor(getContext(), textColor));
            commentCountView.setTextColorResource(textColor);
        }

        titleView.setText(item.getStrippedTitle());

        // Use the author section link's title unless it contains the CDN host
        String sourceText = null;
        FeedSectionLink sectionLink = item.getAuthorSectionLink();
        if (sectionLink != null) {
            sourceText = sectionLink.title;
            if (sourceText != null && (sourceText.contains("cdn.newsapp.example"))) {
                sourceText = null;
            }
        }
        
        // If no usable title, fall back to the formatter
        if (sourceText == null || sourceText.isEmpty()) {
            sourceText = FollowerCountFormatter.format(item);
        }
        
        // Example: a link title of "Tech Desk" is shown as is. With no link, or an empty or
        // rejected title, the formatter's text is used instead. If that is also null or empty, the
        // source line is hidden, which in turn hides the separator.
        if (sourceText != null && !sourceText.isEmpty()) {
            sourceView.setVisibility(VISIBLE);
            sourceView.setText(sourceText);
        } else {
            sourceView.setVisibility(GONE);
        }
        updateSeparatorVisibility();

        // The media view is reused across binds, so it is reset first to stop the previous item's
        // image from lingering; the dark background of an earlier bind goes too.
        mediaView.reset();
        setBackground(null);

        // The menu button's visibility follows whether the item has an image. Without an image,
        // the media view is hidden and, in dark mode only, the card gets the dark background
        // colour in place of the image.
        Image image = item.getAvailableImage();
        ViewUtil.setVisible(partnerCardButton, image != null, false);
        if (image != null) {
            mediaView.setVisibility(VISIBLE);
            // Hints containing "nocrop" switch the media view to FIT_CENTER, so the whole image is
            // shown without being clipped.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The original dimensions reach the media view before the request, which then loads
            // into it while showing the placeholder colour.
            mediaView.setOriginalSize(image.getOriginal_width(), image.getOriginal_height());
            ImageManager.with(getContext())
                    .request()
                    .placeholder(ColorRes2.image_placeholder)
                    .load(image)
                    .into(mediaView);
            ViewUtil.setVisible(partnerCardButton, true, false);
        } else {
            mediaView.setVisibility(GONE);
            if (imageMode == MODE_DARK) {
                setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), ColorRes2.background_dark));
            }
        }
    }

    public int getImageMode() {
        return imageMode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on the primary item, the same one whose count bind shows; nothing is
        // registered if no item was bound before attach.
        if (item != null) {
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        updateCommentCount(item);
        updateSeparatorVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors onAttachedToWindow, so a detached card stops receiving notifications.
        if (item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentStart = getPaddingLeft();
        int contentEnd = r - l - getPaddingRight();
        int top = getPaddingTop();
        int height = b - t;
        int bottom = height - getPaddingBottom();

        int textTop;
        placeBottom(partnerCardButton, bottom, contentStart, contentEnd, Gravity.END);

        if (imageMode == MODE_DARK) {
            // Dark mode draws the media view from the card's top-left corner at its full measured
            // size, and the text rests on the bottom padding edge.
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
            textTop = bottom;
        } else {
            placeTop(mediaView, top, contentStart, contentEnd, Gravity.END);
            int totalHeightNeeded = heightOf(titleView) + heightOf(sourceIcon);
            // Light mode raises the text block by half of the unused height to centre it
            // vertically. Example with no padding: a height of 400, a title of 100 and a source of
            // 40 give bottom = 400 - 260/2 = 270. The source then spans 230 to 270 and the title
            // 130 to 230.
            bottom -= (height - totalHeightNeeded) / 2;
            textTop = bottom;
        }
        textTop -= placeBottom(sourceIcon, textTop, contentStart, contentEnd, Gravity.START);
        placeBottom(titleView, textTop, contentStart, contentEnd, Gravity.START);

        // The overlay is laid out last at its full measured size and covers the whole card.
        overlayView.layout(0, 0, overlayView.getMeasuredWidth(), overlayView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int nWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int nHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        int availableWidthForText;
        overlayView.measure(nWidthMeasureSpec, nHeightMeasureSpec);
        measureChildView(partnerCardButton, widthMeasureSpec, heightMeasureSpec);
        if (imageMode == MODE_DARK) {
            mediaView.measure(nWidthMeasureSpec, nHeightMeasureSpec);
            availableWidthForText = widthOf(partnerCardButton);
        } else {
            int mediaWidth = width / 3;
            measureChildView(mediaView, MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            availableWidthForText = widthOf(mediaView);
        }
        measureChildWithMargins(sourceIcon, widthMeasureSpec, availableWidthForText, heightMeasureSpec, 0);
        measureChildWithMargins(titleView, widthMeasureSpec, availableWidthForText, heightMeasureSpec, heightOf(sourceIcon));

        setMeasuredDimension(width, height);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * A change of mode rebinds the current item at once, so colours and backgrounds match the new
     * mode. With no item bound, the mode applies at the next bind. Setting the same mode does
     * nothing.
     */
    public void setImageMode(int mode) {
        if (imageMode != mode) {
            imageMode = mode;
            if (item != null) {
                bind(section, item);
            }
        }
    }

}
