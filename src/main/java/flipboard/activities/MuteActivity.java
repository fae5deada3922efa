/*
 * Shows the user's muted source domains and muted authors as a checkbox list under section
 * headers, and writes the user's unchecks back when the screen pauses. onCreate reads the user
 * state from the manager and builds a MuteAdapter from its two muted lists. The adapter keeps one
 * item object per row, and checkbox clicks in getView update flags on those items. saveChanges,
 * run from onPause, turns the flags into mute and unmute calls on the AppSettings held in manager.
 */
package flipboard.activities;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import ads.nativead.CrashLogger;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.json.JsonUtils;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.service.AppSettings;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MuteActivity extends FlipboardActivity {
    UserState.State userState;
    AppSettings manager;
    private MuteAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing once the base setup returns, the rest is skipped,
        // so no user state is read and no layout is built.
        if (isFinishing()) {
            return;
        }

        manager = flipboardManager.getUser();
        userState = manager.getUserState().state;
        adapter = new MuteAdapter();
        // The result is OK whether or not anything changes; saveChanges sets it again after each
        // save.
        setResult(RESULT_OK);

        setContentView(LayoutRes.P3);
        getToolbar().setTitle(getText(StringRes.Va));
        ListView listView = (ListView) findViewById(IdRes.ig);
        // The empty view is inflated without a parent and then attached to the jg container, so
        // the ListView can show it. That happens when both muted lists are empty, because headers
        // are only added together with entries.
        View emptyView = View.inflate(this, LayoutRes.g2, null);
        ((ViewGroup) findViewById(IdRes.jg)).addView(emptyView);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause. Author items have their changed flag cleared and unmuted
        // source items are dropped from sourceItems, so a second pause does not send the same
        // changes again.
        adapter.saveChanges();
    }

    /**
     * Backs the list with one flat list of mixed objects: a source header, the source items, an
     * author header, then the author items in sorted order. getView and isEnabled choose how to
     * handle each row by its runtime type.
     */
    class MuteAdapter extends ArrayAdapter<Object> {
        /**
         * Stays null when there are no muted authors, and saveChanges checks for that.
         */
        List<MutedAuthorItem> authorItems;

        /**
         * Tracks the source rows still pending. Entries are removed here once their unmute is
         * sent, but the rows stay in the adapter.
         */
        List<MutedSourceItem> sourceItems = new ArrayList<MutedSourceItem>();

        MuteAdapter() {
            // The layout and text view ids passed are 0 because getView inflates every row itself.
            super(MuteActivity.this, 0, 0);

            if (!userState.data.mutedSourceDomains.isEmpty()) {
                add(new HeaderItem(getString(StringRes.R4)));
                for (String sourceURL : userState.data.mutedSourceDomains) {
                    MutedSourceItem item = new MutedSourceItem(sourceURL);
                    sourceItems.add(item);
                    add(item);
                }
            }

            if (userState.data.mutedAuthors.size() > 0) {
                add(new HeaderItem(getString(StringRes.Q4)));
                authorItems = buildAuthorItems(userState.data.mutedAuthors);
            }
        }

        /**
         * Wraps each author in an item, sorts the items by display name, appends them to the
         * adapter after the author header, and returns them for saveChanges.
         */
        List<MutedAuthorItem> buildAuthorItems(List<UserState.MutedAuthor> authors) {
            List<MutedAuthorItem> items = new ArrayList<MutedAuthorItem>(authors.size());
            int authorCount = authors.size();
            for (int i = 0; i < authorCount; i++) {
                try {
                    UserState.MutedAuthor author = authors.get(i);
                    items.add(new MutedAuthorItem(author));
                } catch (ClassCastException e) {
                    // An element whose runtime type is not MutedAuthor fails at the cast. Generic
                    // types are erased, so the list can hold such elements. The element is logged
                    // as a non-fatal error with its JSON and skipped, so the other authors still
                    // appear.
                    CrashLogger.logNonFatal(new RuntimeException("Invalid muted author", e), JsonUtils.toJson(authors.get(i)));
                }
            }
            // The sort ignores case. For example, display names "bob", "Alice" and "" end up
            // ordered as "", "Alice", "bob".
            Collections.sort(items, new Comparator<MutedAuthorItem>() {
                @Override
                public int compare(MutedAuthorItem lhs, MutedAuthorItem rhs) {
                    return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
                }
            });
            for (MutedAuthorItem item : items) {
                add(item);
            }
            return items;
        }

        /**
         * For authors, only items flagged changed are sent. Checked means mute and unchecked means
         * unmute. The lists are created lazily, so the manager is only called when there is
         * something to send. An author that is unchecked and then checked again still has changed
         * set and enabled true, so it goes into the muteAuthors call.
         */
        void saveChanges() {
            if (authorItems != null) {
                List<UserState.MutedAuthor> newMutes = null;
                List<UserState.MutedAuthor> newUnmutes = null;
                for (MutedAuthorItem item : authorItems) {
                    if (item.changed) {
                        item.changed = false;
                        if (item.enabled) {
                            if (newMutes == null) {
                                newMutes = new ArrayList<UserState.MutedAuthor>();
                            }
                            newMutes.add(item.author);
                        } else {
                            if (newUnmutes == null) {
                                newUnmutes = new ArrayList<UserState.MutedAuthor>();
                            }
                            newUnmutes.add(item.author);
                        }
                    }
                }
                if (newMutes != null) {
                    manager.muteAuthors(newMutes);
                }
                if (newUnmutes != null) {
                    manager.unmuteAuthors(newUnmutes);
                }
            }

            // Source items have no changed flag, so every unchecked item is unmuted. Each one is
            // then removed from sourceItems. If its row is checked again later, nothing re-mutes
            // it, because this method has no mute path for sources.
            List<MutedSourceItem> newUnmutedSources = new LinkedList<MutedSourceItem>();
            List<String> newUnmutedDomains = new LinkedList<String>();
            for (MutedSourceItem item : sourceItems) {
                if (!item.enabled) {
                    newUnmutedSources.add(item);
                    newUnmutedDomains.add(item.domain);
                }
            }
            if (!newUnmutedSources.isEmpty()) {
                sourceItems.removeAll(newUnmutedSources);
                manager.unmuteSourceDomains(newUnmutedDomains);
            }

            setResult(RESULT_OK);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every row is inflated fresh and gets a new click
            // listener.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = null;
            Object item = this.getItem(position);

            if (item instanceof HeaderItem) {
                HeaderItem header = (HeaderItem) item;
                v = inflater.inflate(LayoutRes.o0, parent, false);
                ((FLTextView) v.findViewById(IdRes.ei)).setText(header.title);

            } else if (item instanceof MutedAuthorItem) {
                v = inflater.inflate(LayoutRes.h2, parent, false);
                final MutedAuthorItem mutedAuthorItem = (MutedAuthorItem) item;
                ConfigService service = flipboardManager.getConfigService(mutedAuthorItem.author.serviceName);
                final CheckBox uncheckBox = (CheckBox) v.findViewById(IdRes.O1);
                FLMediaView imageView = (FLMediaView) v.findViewById(IdRes.Zf);
                if (imageView != null && service.icon64URL != null) {
                    ImageManager.createRequestBuilder(MuteActivity.this).load(service.icon64URL).into(imageView);
                }
                FLTextView authorView = (FLTextView) v.findViewById(IdRes.y0);
                authorView.setText(mutedAuthorItem.getDisplayName());
                uncheckBox.setChecked(mutedAuthorItem.enabled);
                uncheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // enabled mirrors the checkbox, and changed marks the item for the next
                        // saveChanges.
                        mutedAuthorItem.enabled = uncheckBox.isChecked();
                        mutedAuthorItem.changed = true;
                    }
                });
            } else if (item instanceof MutedSourceItem) {
                final MutedSourceItem sourceItem = (MutedSourceItem) item;
                v = inflater.inflate(LayoutRes.h2, parent, false);
                final CheckBox uncheckBox = (CheckBox) v.findViewById(IdRes.O1);
                FLMediaView imageView = (FLMediaView) v.findViewById(IdRes.Zf);
                // Domain rows have no service icon, so the image view is hidden.
                imageView.setVisibility(View.GONE);
                FLTextView domainView = (FLTextView) v.findViewById(IdRes.y0);
                domainView.setText(sourceItem.getDomain());
                uncheckBox.setChecked(sourceItem.enabled);
                uncheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only enabled is set here, because saveChanges decides for sources from
                        // enabled alone.
                        sourceItem.enabled = uncheckBox.isChecked();
                    }
                });
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only author rows count as enabled list items; header and source rows report false.
            // Checkbox taps reach their own listeners either way.
            return getItem(position) instanceof MutedAuthorItem;
        }

        /**
         * Starts checked, meaning muted, and unchanged, so nothing is sent unless the user taps
         * the checkbox.
         */
        class MutedAuthorItem {
            UserState.MutedAuthor author;
            boolean enabled;
            boolean changed;

            MutedAuthorItem(UserState.MutedAuthor author) {
                enabled = true;
                this.author = author;
            }

            /**
             * Falls back from display name to username to an empty string, so the sort's
             * compareToIgnoreCase never receives null.
             */
            String getDisplayName() {
                String displayName = author.authorDisplayName;
                if (displayName == null) {
                    displayName = author.authorUsername;
                }
                if (displayName == null) {
                    displayName = "";
                }
                return displayName;
            }
        }

        class MutedSourceItem {
            String domain;
            boolean enabled;

            MutedSourceItem(String domain) {
                enabled = true;
                this.domain = domain;
            }

            String getDomain() {
                return domain;
            }
        }

        class HeaderItem {
            String title;

            HeaderItem(String title) {
                this.title = title;
            }
        }
    }

    @Override
    public String getPageName() {
        return "mute";
    }
}
