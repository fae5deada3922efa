package flipboard.gui;

import android.os.Bundle;
import android.view.View;

/**
 * One page of the home screen's bottom navigation. The controller calls {@link #onPageSelected}
 * when the page is shown and {@link #onPageUnselected} when another page replaces it; by default
 * these pass on to {@link #onPageEnter}/{@link #onEnter} and {@link #onPageLeave}/{@link #markLatestSeen},
 * so a page overrides whichever names fit it. Declared in Java so Kotlin callers may read the page
 * as {@code presenter.view} while pages implement {@code getView()}.
 */
public interface PagePresenter {
    View getView();

    default void onPageSelected(Bundle extras, String navFrom) {
        onPageEnter(extras, navFrom);
    }

    default void onPageEnter(Bundle bundle, String navFrom) {
        onEnter(bundle, navFrom);
    }

    default void onEnter(Bundle args, String fromSource) {
    }

    default void onPageUnselected() {
        onPageLeave();
    }

    /** The page is left: by default everything shown so far counts as seen. */
    default void onPageLeave() {
        markLatestSeen();
    }

    default void markLatestSeen() {
    }
}
