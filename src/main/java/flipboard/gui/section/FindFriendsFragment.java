/*
 * Builds a tabbed pager of friend-suggestion lists for one user, with one FollowerListFragment per
 * tab and a tab icon chosen by tab id. newInstance stores the user id and navigation source in the
 * arguments, onCreate reads them back, and onCreateView uses them to build the tab list, the
 * adapter and the sliding tab strip. The adapter reads the tab list and the page cache through the
 * fragment's fields, and onCreateView rebuilds both each time it runs. A show usage event is
 * submitted only on the first view creation of each instance.
 */
package flipboard.gui.section;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.feedui.LifecycleFragment;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FollowSuggestionSource;
import flipboard.toolbox.usage.UsageEvent;
import pager.IconPagerAdapter;

import java.util.Arrays;
import java.util.List;

public class FindFriendsFragment extends LifecycleFragment {

    public static FindFriendsFragment newInstance(String userId, String navFrom) {
        FindFriendsFragment f = new FindFriendsFragment();
        Bundle args = new Bundle();
        args.putString("argument_user_id", userId);
        args.putString("argument_nav_from", navFrom);
        f.setArguments(args);
        return f;
    }


    /**
     * Zero until the first onCreateView of this instance ends, then the elapsed-realtime reading
     * of the latest view creation; only the zero check reads it.
     */
    private long lastShownTime = 0;

    /**
     * Tab ids in page order; the adapter maps each position to one of these for the icon, the page
     * count and the list arguments.
     */
    List<String> tabs;
    String userId;
    /**
     * Pages already built, keyed by position, so getItem returns the same fragment for a position
     * instead of building a new one.
     */
    SparseArray<Fragment> fragments;
    private String navFrom;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        userId = args.getString("argument_user_id");
        navFrom = args.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The email tab is added only when contacts access is already granted, giving three tabs;
        // without it there are two.
        int permission = getActivity().getPackageManager().checkPermission(
                Manifest.permission.READ_CONTACTS,
                getActivity().getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            tabs = Arrays.asList("flipboard", "twitter", FollowSuggestionSource.SuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
        } else {
            tabs = Arrays.asList("flipboard", "twitter");
        }
        fragments = new SparseArray<>();

        ViewGroup rootView = (ViewGroup) inflater.inflate(LayoutRes.find_friends_fragment, null);

        ViewPager pager = (ViewPager) rootView.findViewById(IdRes.find_friends_pager);
        final IconPagerAdapter adapter = new IconPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getPageIconRes(int index) {
                // An id that matches none of the branches falls through to 0, meaning no icon
                // resource.
                String serviceId = tabs.get(index);
                if ("flipboard".equals(serviceId)) {
                    return DrawableRes.tab_icon_flipboard;
                } else if ("twitter".equals(serviceId)) {
                    return DrawableRes.tab_icon_twitter;
                } else if (FollowSuggestionSource.SuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(serviceId)) {
                    return DrawableRes.tab_icon_email;
                } else if ("weibo".equals(serviceId)) {
                    return DrawableRes.tab_icon_weibo;
                }
                return 0;
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = fragments.get(position);
                if (fragment == null) {
                    fragment = new FollowerListFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("uid", userId);

                    String serviceName = tabs.get(position);
                    // The email tab gets the email suggestion type and no service id; every other
                    // tab, such as twitter, gets the generic suggested-followers type plus its own
                    // id as serviceId.
                    if (serviceName.equals(FollowSuggestionSource.SuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        arguments.putString("listType", FollowSuggestionSource.SuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        arguments.putString("listType", FollowSuggestionSource.SuggestionType.SUGGESTED_FOLLOWERS.name());
                        arguments.putString("serviceId", serviceName);
                    }
                    fragment.setArguments(arguments);
                    fragments.put(position, fragment);
                }
                return fragment;
            }

        };
        pager.setAdapter(adapter);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(IdRes.find_friends_tabs);
        // Starts the tab strip at position 0, the flipboard tab.
        slidingTabLayout.setViewPager(0, pager, adapter);

        // only show at the first time.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();
        }
        // Set after the check, so later view creations of the same instance skip the event.
        lastShownTime = SystemClock.elapsedRealtime();
        return rootView;
    }

}
