/*
 * Starts the connected-accounts screen or the profile screen, chosen by the page_type extra. It
 * then finishes itself at once, so it never stays on the back stack.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import core.R

class BriefingProfileShim: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Page type 1 opens the connected accounts screen, anything else the profile.
        val intent = if (getIntent().getIntExtra("page_type", 0) == 1) {
            val title = getResources().getString(R.string.connected_accounts)
            GenericFragmentActivity.newIntent(this, title, 2, "briefing")
        } else {
            Intent(this@BriefingProfileShim, ProfileActivity::class.java)
        }
        startActivity(intent)
        finish()
    }
}
