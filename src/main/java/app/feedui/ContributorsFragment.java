/*
 * Shows a magazine section's owner and contributors in a filterable list, and lets the owner
 * remove contributors through a confirm snackbar followed by an undo snackbar. onCreate resolves
 * the Section from the "extra_section_id" argument, and onCreateView builds CommentaryAdapter from
 * it. The adapter keeps a full list plus a visible, filtered copy. A confirmed removal only drops
 * the row from the adapter and parks it in pendingCommentary. The server call happens in
 * commitPendingRemoval when the undo snackbar is dismissed or the fragment pauses. Undo and server
 * failure both restore the row by rebuilding the adapter from the section, which was never changed
 * locally.
 */
package app.feedui;

import res.ColorRes2;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.nispok.snackbar.listeners.ActionClickListener;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.FLToast;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.service.FollowSuggestionSource;
import flipboard.util.ImageManager;

import app.feed.ui.InviteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.StringUtils;

import com.nispok.snackbar.Snackbar;

public class ContributorsFragment extends LifecycleFragment {
    private ListView listView;
    /**
     * Set in onCreate and read by the adapter, the menu and the removal code; onCreateView relies
     * on it already existing.
     */
    Section section;
    /**
     * Computed once in onCreate; it gates both the invite menu item and long-press removal.
     */
    boolean isOwnedByUser;
    CommentaryAdapter adapter;
    private FLToolbar toolbar;
    /**
     * Contributor taken off the list but not yet sent to the server, or null when nothing awaits a
     * commit. The remove action sets it, and undo or commitPendingRemoval clears it.
     */
    Commentary pendingCommentary;

    /**
     * Passes the section id through the arguments bundle, so it survives fragment re-creation and
     * onCreate reads it back under the same key.
     */
    public static ContributorsFragment newInstance(String sectionId) {
        ContributorsFragment fragment = new ContributorsFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the invite item is handled here; without an activity the click is ignored, and the
        // call always falls through to super.
        FlipboardActivity activity = getFlipboardActivity();
        if (activity != null) {
            int id = item.getItemId();
            if (id == IdRes.invite_contributors) {
                InviteHelper.inviteContributors(activity, section, null, "magazine_contributors");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends a parked removal now, since the indefinite undo snackbar may never be dismissed
        // once the fragment leaves the screen.
        commitPendingRemoval();
    }

    /**
     * Opens the tapped row's own section, and does nothing for null input or when no link is
     * found.
     */
    void openContributor(Commentary commentary) {
        if (commentary == null) {
            return;
        }
        FeedSectionLink link = null;
        // The owner row is built in setSection without section links, so its target comes from the
        // section metadata's profile link; other rows use their first link, and rows with none
        // open nothing.
        if (commentary.type.equals("owner")) {
            link = section.getMeta().getProfileSectionLink();
        }
        else {
            if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
                link = commentary.sectionLinks.get(0);
            }
        }
        Context context = getContext();
        if (context != null && link != null) {
            SectionLauncher.fromLinkOnly(link).openSection(context, "contributor_list");
        }
    }

    /**
     * Second step of removal: an indefinite snackbar offering undo while the contributor sits in
     * pendingCommentary; its dismissal commits the removal.
     */
    void showUndoSnackbar() {
        Snackbar snackbar = Snackbar.with(getActivity())
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .colorResource(ColorRes2.snackbar_background)
                .text(StringRes.contributor_removed)
                .textColorResource(ColorRes2.snackbar_text)
                .textTypeface(FlipboardManager.getInstance().getMedium())
                .actionLabel(StringRes.undo)
                .actionColorResource(ColorRes2.undo_action)
                .actionLabelTypeface(FlipboardManager.getInstance().getMedium())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar bar) {
                        // Already sent (for example on pause), so there is nothing to undo.
                        if (pendingCommentary == null) {
                            return;
                        }
                        // Cleared before the rebuild so that a later dismissal or pause finds
                        // nothing to commit; the rebuild brings the row back because the section
                        // still lists the contributor.
                        pendingCommentary = null;
                        // re-add the removed contributor
                        adapter.setSection(section);
                        adapter.notifyDataSetChanged();
                    }
                })
                .eventListener(new com.nispok.snackbar.listeners.EventListener() {
                    @Override
                    public void onDismiss(Snackbar bar) {

                    }

                    @Override
                    public void onDismissByReplace(Snackbar bar) {

                    }

                    @Override
                    public void onDismissed(Snackbar bar) {
                        // Once the snackbar is gone the parked removal is sent; after undo the
                        // field is already null and this returns at once.
                        commitPendingRemoval();
                    }

                    @Override
                    public void onShow(Snackbar bar) {

                    }

                    @Override
                    public void onShowByReplace(Snackbar bar) {

                    }

                    @Override
                    public void onShown(Snackbar bar) {

                    }
                })
                .attachToAbsListView(listView)
                .swipeToDismiss(false);

        com.nispok.snackbar.SnackbarManager.show(snackbar);
    }

    /**
     * First step, started by a long press: a timed prompt whose action parks the contributor and
     * opens the undo snackbar. Letting the prompt time out changes nothing.
     */
    void removeContributor(final Commentary contributor) {
        Snackbar snackbar = Snackbar.with(getActivity())
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .colorResource(ColorRes2.snackbar_background)
                .text(StringRes.remove_contributor_prompt)
                .textColorResource(ColorRes2.snackbar_text)
                .textTypeface(FlipboardManager.getInstance().getMedium())
                .actionLabel(StringRes.remove).actionColorResource(ColorRes2.remove_action)
                .actionLabelTypeface(FlipboardManager.getInstance().getMedium())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar bar) {
                        // Only the adapter's lists lose the row here; the section keeps the
                        // contributor until commitPendingRemoval runs.
                        pendingCommentary = contributor;
                        //remove the item and it will come back if the undo is clicked
                        adapter.removeItem(pendingCommentary);
                        adapter.notifyDataSetChanged();
                        showUndoSnackbar();
                    }
                })
                .attachToAbsListView(listView)
                .swipeToDismiss(false);
        com.nispok.snackbar.SnackbarManager.show(snackbar);
    }

    /**
     * Sends the parked removal to the server, at most once per confirmed removal.
     */
    void commitPendingRemoval() {
        if (pendingCommentary == null) {
            //no removal pending
            return;
        }
        // Copied to a local and cleared before the request, so a second trigger, such as onPause
        // followed by onDismissed, sends nothing more.
        final Commentary pendingItem = pendingCommentary;
        pendingCommentary = null;
        // Success needs no work because the row is already gone; only failure changes the list.
        section.removeContributor(pendingItem, new FollowSuggestionSource.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {

            }

            @Override
            public void onFailure(String errorMessage) {
                // The error toast is shown only while the activity is running; the list is rebuilt
                // from the section, which still holds the contributor.
                //restore removal
                // The toast, adapter rebuilds and change notices must run on the main thread, so they are posted there.
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        FlipboardActivity activity = getFlipboardActivity();
                        if (activity != null && activity.isRunning()) {
                            FLToast.showError(activity, activity.getString(StringRes.remove_contributor_failed));
                        }
                        adapter.setSection(section);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // toolbar is assigned in onCreateView, which runs before this callback, so it is set up
        // here rather than in onCreate.
        FlipboardActivity activity = getFlipboardActivity();
        if (activity != null) {
            activity.setupToolbar(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for the search and invite items.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        String sectionId = args.getString("extra_section_id");
        // args is read without a null check, so the fragment must be built through newInstance;
        // the section is looked up or created by that id.
        section = FlipboardManager.getInstance().getUser().getOrCreateSection(sectionId, "magazine", null, null, null, false);
        isOwnedByUser = section.isOwnedBy(FlipboardManager.getInstance().getUser());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are then pruned: invite for non-owners, and search for short lists.
        toolbar.inflateMenu(MenuRes.contributors_menu);
        if (!isOwnedByUser) {
            menu.removeItem(IdRes.invite_contributors);
        }
        // The count includes three synthetic rows, so search needs at least seven contributors: 7
        // contributors give 10 rows and keep the item, while 6 give 9 and lose it.
        if (adapter.getCount() < 10) {
            menu.removeItem(IdRes.search);
        }
        else {
            final MenuItem searchItem = menu.findItem(IdRes.search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView default, since filtering
                    // already happens on each keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change re-filters against the full list, so deleting characters widens
                    // the results again.
                    adapter.getFilter().filter(newText);
                    return true;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus collapses search and empties the query; the empty text reaches
                    // onQueryTextChange, which filters with nothing and restores every row.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.contributors_fragment, container, false);
        toolbar = (FLToolbar) v.findViewById(IdRes.toolbar);
        listView = (ListView) v.findViewById(IdRes.contributors_list);
        toolbar.setTitle(StringRes.contributors_title);
        // A new adapter is made on every view creation and filled from the section resolved in
        // onCreate.
        adapter = new CommentaryAdapter();
        adapter.setSection(section);
        listView.setAdapter(adapter);
        return v;
    }

    /**
     * Rows appear in this order: owner header, owner, contributor header, then contributors.
     * allItems holds all of them, and visibleItems holds the subset the current filter shows;
     * getCount, getItem and getView read visibleItems.
     */
    class CommentaryAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allItems = new ArrayList<>();
        final List<Commentary> visibleItems = new ArrayList<>();

        /**
         * Drops the row from both lists so it stays gone when the filter changes; matching uses
         * Commentary.equals.
         */
        public void removeItem(Commentary item) {
            visibleItems.remove(item);
            allItems.remove(item);
        }

        @Override
        public Commentary getItem(int position) {
            return visibleItems.get(position);

        }

        /**
         * Rebuilds both lists from scratch and discards any filter, so callers follow it with
         * notifyDataSetChanged.
         */
        public void setSection(Section section) {
            List<Commentary> list = section.getContributors();
            visibleItems.clear();
            allItems.clear();

            Commentary header = new Commentary();
            header.type = "header";
            // Header rows reuse authorDisplayName as their label, which getView shows and the
            // filter matches.
            header.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(StringRes.owner_header);
            allItems.add(header);

            Commentary owner = new Commentary();
            owner.type = "owner";
            owner.authorDisplayName = section.getAuthorDisplayName();
            // Without a section item, the owner row keeps only its display name, and its image and
            // username stay null.
            FeedItem sectionItem = section.getSectionItem();
            if (sectionItem != null) {
                owner.authorImage = sectionItem.getPrimaryItem().getAuthorImage();
                owner.authorUsername = sectionItem.getPrimaryItem().getAuthorUsername();
            }
            allItems.add(owner);

            Commentary contributorHeader = new Commentary();
            contributorHeader.type = "header";
            int contributorCount = list != null ? list.size() : 0;
            // Exactly one contributor uses the singular string; any other count, zero included,
            // goes through the format string, so 3 contributors format the number 3.
            if (contributorCount == 1) {
                contributorHeader.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(StringRes.one_contributor_header);
            }
            else {
                contributorHeader.authorDisplayName = StringUtils.format(FlipboardManager.getInstance().getAppContext().getString(StringRes.contributors_header_format), contributorCount);
            }
            allItems.add(contributorHeader);
            if (list != null) {
                allItems.addAll(list);
            }
            // Everything starts visible, and the filter later replaces visibleItems from allItems.
            visibleItems.addAll(allItems);
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the visible list, so they shift whenever filtering or a removal
            // changes it.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is an owner or contributor row and type 1 is a header; declaring two types
            // keeps recycled views matched to their holder class.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return "header".equals(getItem(position).type) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary commentary = getItem(position);
            View vi = convertView;
            if (getItemViewType(position) == 0) {
                ContributorViewHolder holder;
                if (convertView == null) {
                    vi = View.inflate(parent.getContext(), LayoutRes.contributor_row, null);
                    holder = new ContributorViewHolder(vi);
                    vi.setTag(holder);
                }
                else {
                    // A recycled view of the same type already carries its holder, so it is only
                    // rebound.
                    holder = (ContributorViewHolder) convertView.getTag();
                }
                holder.bind(commentary);
            }
            else {
                // category header
                final HeaderViewHolder holder;
                if (convertView == null) {
                    vi = View.inflate(parent.getContext(), LayoutRes.contributor_header_row, null);
                    holder = new HeaderViewHolder(vi);
                    vi.setTag(holder);
                }
                else {
                    holder = (HeaderViewHolder) vi.getTag();
                }
                holder.headerText.setText(commentary.authorDisplayName);
            }
            return vi;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers report as disabled, so the list treats them as non-clickable separators.
            return !"header".equals(getItem(position).type);
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call. Matching runs off the main thread in
            // performFiltering, and publishResults swaps visibleItems on the main thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> filteredList = filterItems(constraint);
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleItems.clear();
                    visibleItems.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }

                private List<Commentary> filterItems(CharSequence currentChars) {
                    // An empty query returns allItems itself, and publishResults copies its
                    // contents, so visibleItems remains a separate list.
                    if (currentChars.length() == 0) {
                        return allItems;
                    }

                    List<Commentary> filteredList = new ArrayList<Commentary>();
                    for (Commentary item : allItems) {
                        // Case-insensitive substring match on the display name, with headers
                        // included, so a query like "ann" also drops any header whose label lacks
                        // it.
                        if (item.authorDisplayName.toLowerCase().contains(currentChars.toString().toLowerCase())) {
                            filteredList.add(item);
                        }
                    }
                    return filteredList;
                }
            };
        }

        class HeaderViewHolder {
            FLTextView headerText;

            HeaderViewHolder(View view) {
                headerText = (FLTextView) view.findViewById(IdRes.header_text);
            }
        }

        /**
         * Holds a contributor row's views and handles its taps: a click opens the bound
         * contributor, and a long press starts removal.
         */
        class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
            FLTextView nameView;
            FLTextView usernameView;
            FLMediaView mediaView;
            FollowButton followButton;
            private Commentary boundCommentary;

            ContributorViewHolder(View v) {
                nameView = (FLTextView) v.findViewById(IdRes.contributor_name);
                usernameView = (FLTextView) v.findViewById(IdRes.contributor_username);
                mediaView = (FLMediaView) v.findViewById(IdRes.contributor_image);
                followButton = (FollowButton) v.findViewById(IdRes.follow_button);

                // The listeners are set once per row view; boundCommentary tells them which
                // contributor the recycled row currently shows.
                v.setBackgroundResource(DrawableRes.row_background);
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);

                // The avatar is sized square from the avatar_size dimension.
                int cellWidth = FlipboardManager.getInstance().getResources().getDimensionPixelSize(DimenRes.avatar_size);
                ViewGroup.LayoutParams params = mediaView.getLayoutParams();
                params.width = cellWidth;
                params.height = cellWidth;
                mediaView.setVisibility(View.VISIBLE);

                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary commentary) {
                boundCommentary = commentary;
                nameView.setText(commentary.authorDisplayName);
                usernameView.setText(commentary.authorUsername);
                // Cleared before each load because the view may be recycled from another row.
                mediaView.clear();
                ImageManager.createRequestBuilder(ContributorsFragment.this.getContext()).circleCrop()
                        .placeholder(DrawableRes.avatar_placeholder)
                        .load(commentary.authorImage)
                        .into(mediaView);
                // The follow button appears only for users who are not read-only and for
                // contributors with a section link; the first link picks the section to follow.
                if (!FlipboardManager.getInstance().getUser().isReadOnly() && (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty())) {
                    followButton.setSection(FlipboardManager.getInstance().getUser().getSectionByLink(commentary.sectionLinks.get(0)));
                    followButton.setFeedId(section.getFeedId());
                    followButton.setVisibility(View.VISIBLE);
                }
                else {
                    followButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View view) {
                openContributor(boundCommentary);
            }

            @Override
            public boolean onLongClick(View v) {
                // Only the magazine owner may remove, and never from the owner row; returning
                // false leaves the long press unconsumed.
                if (!isOwnedByUser) {
                    return false;
                }
                if("owner".equals(boundCommentary.type)) {
                    return false;
                }
                removeContributor(boundCommentary);
                return true;
            }
        }
    }
}
