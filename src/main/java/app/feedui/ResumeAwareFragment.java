/*
 * Turns lifecycle and visibility-hint changes into visibility events sent down the fragment's view
 * tree through SectionViewUtils.dispatchVisibility. onResume and onPause dispatch only while this
 * fragment's hint is visible and any parent fragment's hint is too. Hint changes made while
 * resumed dispatch at once, with the flag false instead of true.
 */
package app.feedui;

import android.view.View;

import androidx.fragment.app.Fragment;

import viewutil.SectionViewUtils;

import flipboard.util.Logger;

public abstract class ResumeAwareFragment extends LifecycleFragment {
    private static final Logger logger = Logger.create("pages");

    /**
     * Taken from the runtime class, so the logs name the subclass.
     */
    private final String className = getClass().getSimpleName();
    private boolean visibleHint = true;

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        if (visibleHint && (parent == null || parent.getUserVisibleHint())) {
            notifyPausing(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        if (visibleHint && (parent == null || parent.getUserVisibleHint())) {
            notifyResuming(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before resume nothing is sent, and onResume later checks the stored hint.
        if (isResumed()) { // Fragment is resumed
            if (isVisibleToUser) {
                notifyResuming(false);
            }
            else {
                notifyPausing(false);
            }
        }
        // Stored after dispatching, for the next onPause or onResume check.
        visibleHint = isVisibleToUser;
    }

    /**
     * To be called when content is displayed after the fragment becomes resumed.
     */
    public void notifyResuming(boolean isParentResuming) {
        logger.log("> %s , isResuming: %s", className, isParentResuming);
        View v = getView();
        if (v != null) {
            SectionViewUtils.dispatchVisibility(v, true);
        }
    }

    /**
     * To be called when content is hidden before the fragment pauses.
     */
    public void notifyPausing(boolean isParentPausing) {
        logger.log("  %s < , isPausing: %s", className, isParentPausing);
        View v = getView();
        if (v != null) {
            SectionViewUtils.dispatchVisibility(v, false);
        }
    }
}
