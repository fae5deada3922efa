/*
 * Follows the connected-accounts path. GenericFragmentActivity shows the account list inside its
 * single fragment, and a tap starts ServiceListActivity with the account ID as an extra. That
 * screen lists the user's sections for the account's service, and tapping one opens a
 * SectionActivity marked as coming from connected_accounts.
 */
package flipboard.activities

import android.view.ViewGroup
import android.widget.ListView
import flipboard.app.R
import flipboard.test.HomeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceListActivityTest : HomeTest() {

    /**
     * Expects the ListView to be the first child of the fragment's root; a layout that puts any
     * view before it breaks this cast.
     */
    private fun ViewGroup.list(): ListView = getChildAt(0) as ListView

    @Test
    fun connectedAccountOpensItsSectionList() {
        signIn("mara")
        val accounts = open<GenericFragmentActivity>(GenericFragmentActivity.newIntent(app, app.getString(R.string.connected_accounts), 2, "settings")).get()
        val accountList = (accounts.supportFragmentManager.fragments.single().requireView() as ViewGroup).list()
        waitFor(what = "connected accounts") { accountList.adapter.count > 0 }
        accountList.performItemClick(accountList, 0, 0)

        val intent = nextStarted()
        // The account list's items are account IDs, so item 0 must equal the extra that was passed
        // on.
        assertEquals(accountList.adapter.getItem(0), intent.getStringExtra("key_account_id"))
        val screen = open<ServiceListActivity>(intent).get()
        val list = (screen.supportFragmentManager.findFragmentByTag("SERVICE_LIST")!!.requireView() as ViewGroup).list()
        // The row count equals the number of user sections whose service matches that ID; for
        // example, three such sections give three rows.
        assertEquals(manager.user.sections.count { it.service == intent.getStringExtra("key_account_id") }, list.adapter.count)

        list.performItemClick(list, 0, 0)
        val opened = nextStarted()
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("connected_accounts", opened.getStringExtra("extra_nav_from"))
    }
}
