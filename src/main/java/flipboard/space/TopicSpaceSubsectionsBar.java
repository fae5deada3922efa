/*
 * Builds the bar in code as a vertical stack: a hidden header frame, a horizontal scroll row
 * holding the tab strip, and a thin divider. bindSubsections stores a copy of the links and picks
 * the starting id, then buildTabs recreates one TextView per link. Taps go through select, which
 * records the id and restyles every tab through updateTabs. Remembered choices live in one static
 * WeakHashMap shared by every bar and keyed by the caller's state object, so an entry lasts only
 * while that object is still referenced elsewhere.
 */
package flipboard.space;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import flipboard.model.ValidSectionLink;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The bar above a topic space's feed: an optional header area, then a row of tabs, one per
 * subsection, with the selected one underlined. A tap selects the tab and hands its link to the
 * listener. The selection is remembered in the state object the caller passes, so a page rebuilt
 * with the same state shows the same tab.
 */
public class TopicSpaceSubsectionsBar extends LinearLayout {

    /**
     * Shared by all bars; keys are compared with equals and hashCode, so two equal state objects
     * share one remembered tab.
     */
    private static final Map<Object, String> selections = new WeakHashMap<>();

    private final FrameLayout headerView;
    private final HorizontalScrollView scrollView;
    private final LinearLayout tabs;
    private final View underline;
    private final List<TextView> tabViews = new ArrayList<>();
    private List<ValidSectionLink> links = new ArrayList<>();
    /**
     * Once buildTabs has run with at least one link, this always holds one of the links' ids; with
     * no links it keeps whatever was passed in, possibly null.
     */
    private String selectedId;
    private Object state;
    private Function1<? super ValidSectionLink, Unit> listener;

    public TopicSpaceSubsectionsBar(Context context) {
        this(context, null);
    }

    public TopicSpaceSubsectionsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        headerView = new FrameLayout(context);
        headerView.setVisibility(GONE);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(HORIZONTAL);
        int padding = Math.round(8 * density);
        tabs.setPadding(padding, 0, padding, 0);
        scrollView.addView(tabs);
        // Sizes are dp scaled by density: at density 2.0 the row is 88 px tall and the strip has
        // 16 px side padding.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(44 * density)));
        underline = new View(context);
        underline.setBackgroundColor(0x1F000000);
        // The divider is never thinner than 1 px; a density below 0.5 would round to 0 and is
        // raised to 1.
        addView(underline, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density))));
    }

    /** The area above the tabs, for the topic's header content. */
    public FrameLayout getHeaderView() {
        return headerView;
    }

    public boolean isHeaderViewVisible() {
        return headerView.getVisibility() == VISIBLE;
    }

    public void setHeaderViewVisible(boolean visible) {
        headerView.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isSubsectionBarVisible() {
        return scrollView.getVisibility() == VISIBLE;
    }

    public void setSubsectionBarVisible(boolean visible) {
        scrollView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Whether a thin line runs under the bar. */
    public void setShowUnderline(boolean show) {
        underline.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Shows one tab per link. The tab selected before for [savedState] is selected again, else the
     * one with [selectedRemoteId], else the first.
     */
    public void bindSubsections(List<ValidSectionLink> links, String selectedRemoteId, Object savedState,
                                Function1<? super ValidSectionLink, Unit> onSubsectionClick) {
        // Copied so later changes to the caller's list cannot break the index pairing with
        // tabViews; a null list binds no tabs.
        this.links = links != null ? new ArrayList<>(links) : new ArrayList<>();
        this.state = savedState;
        this.listener = onSubsectionClick;
        // The map is looked up only for a non-null state, and an id remembered from an earlier tap
        // takes precedence over selectedRemoteId.
        String remembered = savedState != null ? selections.get(savedState) : null;
        selectedId = remembered != null ? remembered : selectedRemoteId;
        buildTabs();
    }

    public void bind(List<ValidSectionLink> links, String selectedRemoteId, Object savedState,
                     Function1<? super ValidSectionLink, Unit> onSubsectionClick) {
        bindSubsections(links, selectedRemoteId, savedState, onSubsectionClick);
    }

    public String getSelectedRemoteId() {
        return selectedId;
    }

    private void buildTabs() {
        tabs.removeAllViews();
        tabViews.clear();
        boolean found = false;
        for (ValidSectionLink link : links) {
            if (link.getRemoteId().equals(selectedId)) {
                found = true;
            }
        }
        // When no link matches, the first link is chosen; this fallback is not written to
        // selections and does not call the listener.
        if (!found && !links.isEmpty()) {
            selectedId = links.get(0).getRemoteId();
        }
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(12 * density);
        for (final ValidSectionLink link : links) {
            TextView tab = new TextView(getContext());
            String title = link.getTitle();
            tab.setText(title != null ? title : link.getRemoteId());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            tab.setPadding(padding, 0, padding, 0);
            // Each lambda captures its own link, so a tap hands the listener exactly that link.
            tab.setOnClickListener(v -> select(link, true));
            tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tabViews.add(tab);
        }
        updateTabs();
    }

    private void select(ValidSectionLink link, boolean notify) {
        selectedId = link.getRemoteId();
        if (state != null) {
            // Written only from taps, so a remembered id is always one the user picked.
            selections.put(state, selectedId);
        }
        updateTabs();
        if (notify && listener != null) {
            listener.invoke(link);
        }
    }

    private void updateTabs() {
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tab = tabViews.get(i);
            // links.get(i) matches tabViews.get(i) because buildTabs adds both in the same loop.
            boolean selected = links.get(i).getRemoteId().equals(selectedId);
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(selected ? 0xFF212121 : 0xFF757575);
            tab.setBackground(selected ? underlineDrawable() : null);
            if (selected) {
                final View target = tab;
                // Leaves one tab width of room to the left of the selected tab: a tab at left 300
                // px, 100 px wide, scrolls to 200, and one near the start clamps to 0. Posting
                // defers reading the position to a later pass on the main thread.
                scrollView.post(() -> scrollView.smoothScrollTo(Math.max(0, target.getLeft() - target.getWidth()), 0));
            }
        }
    }

    /** A red line along the bottom of the selected tab. */
    private android.graphics.drawable.Drawable underlineDrawable() {
        // A 2 dp stroke, e.g. 5 px at density 2.625; a new drawable is built on each call.
        int stroke = Math.round(2 * getResources().getDisplayMetrics().density);
        android.graphics.drawable.LayerDrawable layer = new android.graphics.drawable.LayerDrawable(
                new android.graphics.drawable.Drawable[]{new android.graphics.drawable.ColorDrawable(0xFFE53935)});
        layer.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        layer.setLayerHeight(0, stroke);
        return layer;
    }
}
