/*
 * Asks the user to confirm a restart, and on confirmation relaunches the app. It does this by
 * scheduling LaunchActivity through AlarmManager about 100 ms ahead and then killing the current
 * process. showRestartDialog only builds the dialog, and its positive button calls restartApp.
 */
package app.debug

import ads.nativead.setUpperCaseTitle
import res.StringRes
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import dialog.AlertDialogBuilder
import flipboard.activities.LaunchActivity
import util.mutability

object AppRestarter {
    fun showRestartDialog(context: Context, title: String) {
        AlertDialogBuilder(context).setUpperCaseTitle(title)
            .setMessage(StringRes.RESTART_MESSAGE)
            .setPositiveButton("Close App") { _, _ -> restartApp(context) }
            .setNegativeButton(StringRes.CANCEL, null)
            .show()
    }

    fun restartApp(context: Context) {
        val intent = Intent(context, LaunchActivity::class.java)
        // CLEAR_TASK drops the existing task stack so the relaunch starts fresh at LaunchActivity,
        // and NEW_TASK lets a non-Activity context start it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT.mutability(false))
        // Relaunch shortly after the current process is killed
        ContextCompat.getSystemService(context, AlarmManager::class.java)
            ?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        (context as? Activity)?.moveTaskToBack(true)
        // The alarm is held by the system, so it outlives this kill; if AlarmManager could not be
        // obtained, the process ends with no relaunch.
        Process.killProcess(Process.myPid())
    }
}
