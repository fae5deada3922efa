/*
 * Backs a search result list with an in-memory list whose add and clear methods notify observers
 * after each change. Rows are either loading placeholders, view type 1, which cannot be clicked,
 * or result rows. Result rows reuse a view holder stored in the row's tag and fill in the avatar,
 * title with verified badge, and description.
 */
package flipboard.gui;

import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import flipboard.model.SearchResultItem;
import flipboard.util.ImageManager;
import flipboard.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter implements Filterable {
        /**
         * Items keep their insertion order, and every mutation below is followed by
         * notifyDataSetChanged.
         */
        private final List<SearchResultItem> items = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        public SearchListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(SearchResultItem item) {
            ViewUtil.trace("SearchListAdapter:add_item");
            items.add(item);
            notifyDataSetChanged();
        }

        public void addItems(List<SearchResultItem> items) {
            ViewUtil.trace("SearchListAdapter:addAll_items");
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void clearItems() {
            ViewUtil.trace("SearchListAdapter:clear");
            this.items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < items.size() && !items.isEmpty()) {
                String feedType = items.get(position).feedType;
                if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                    return 0;
                } else if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                    return 1;
                }
            }
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // Declares two types so the list recycles profile rows and loading rows separately.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only loading rows are disabled; every other row, including type -1, stays clickable.
            int type = getItemViewType(position);
            return type != 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < items.size() && !items.isEmpty()) {
                SearchResultItem item = items.get(position);
                int type = getItemViewType(position);
                // A recycled loading row is returned as it is, since it shows no item data.
                if (type == 1) {
                    if (convertView == null) {
                        convertView = View.inflate(context, LayoutRes.search_loading_row, null);
                    }
                } else {
                    SearchResultHolder resultHolder;
                    // A recycled result row already has its holder in the tag, so the child views
                    // are not looked up again.
                    if (convertView != null) {
                        resultHolder = (SearchResultHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(LayoutRes.search_result_row, null);
                        resultHolder = new SearchResultHolder();
                        resultHolder.avatarView = (ImageView) convertView.findViewById(IdRes.search_result_avatar);
                        resultHolder.usernameView = (UsernameTextView) convertView.findViewById(IdRes.search_result_title);
                        resultHolder.descriptionView = (FLStaticTextView) convertView.findViewById(IdRes.search_result_description);
                        convertView.setTag(resultHolder);
                    }

                    // The avatar is always reset. A row without an image URL shows the placeholder
                    // directly; one with a URL shows it while the image loads.
                    if (item.imageURL != null) {
                        ImageManager.createRequestBuilder(inflater.getContext())
                                    .asBitmap()
                                    .placeholder(DrawableRes.avatar_placeholder)
                                    .load(item.imageURL)
                                    .into(resultHolder.avatarView);
                    } else {
                        resultHolder.avatarView.setImageResource(DrawableRes.avatar_placeholder);
                    }

                    resultHolder.usernameView.setText(item.title);
                    resultHolder.usernameView.setVerifiedType(item.verifiedType);
                    // A null description becomes empty text, so a recycled row does not keep the
                    // previous item's description.
                    resultHolder.descriptionView.setText(item.description != null ? item.description : "");
                }

            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return null;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever items are cleared or reordered.
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        static class SearchResultHolder {
            ImageView avatarView;
            UsernameTextView usernameView;
            FLStaticTextView descriptionView;
        }
}
