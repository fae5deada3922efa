/*
 * Hosts a ServiceListFragment built from four string extras of the launching intent. Any extra
 * that is absent reaches newInstance as null.
 */
package flipboard.activities;

import resources.IdRes;
import resources.LayoutRes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import servicelist.ServiceListFragment;

public class ServiceListActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.k);

        View fragmentContainer = findViewById(IdRes.l6);
        Intent intent = getIntent();
        ServiceListFragment fragment = ServiceListFragment.newInstance(intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        // The fragment is added only on first creation. After a recreation the restored
        // "SERVICE_LIST" fragment is kept and the new instance is dropped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment, "SERVICE_LIST").commit();
        }
    }

    @Override
    public String getPageName() {
        return "service_list";
    }
}
