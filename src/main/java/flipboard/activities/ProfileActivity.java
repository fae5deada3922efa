/*
 * Hosts a ContentGuideFragment under a white toolbar with a divider and a fixed title, passing the
 * launching intent's extras through as the fragment's arguments.
 */
package flipboard.activities;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.feedui.ContentGuideFragment;

import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUseCustomToolbar(true);
        setContentView(LayoutRes.g1);
        final FLToolbar toolbar = (FLToolbar) findViewById(IdRes.Ki);
        setupToolbar(toolbar);
        toolbar.setTitle(StringRes.d8);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);

        View fragmentContainer = findViewById(IdRes.l6);
        Fragment fragment = new ContentGuideFragment();
        fragment.setArguments(getIntent().getExtras());
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the earlier one under the "PROFILE" tag, and the instance built above goes
        // unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment, "PROFILE").commit();
        }
    }

    @Override
    public String getPageName() {
        return "profile";
    }
}
