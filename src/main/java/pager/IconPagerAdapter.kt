package pager

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** A fragment pager whose tabs show icons ([getPageIconRes]) instead of titles. */
abstract class IconPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /** The drawable shown on the tab of page [index]; 0 for none. */
    abstract fun getPageIconRes(index: Int): Int
}
