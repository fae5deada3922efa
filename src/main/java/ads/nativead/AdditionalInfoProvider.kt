/*
 * Attaches extra diagnostics to each crash report uploaded through App Center. getErrorAttachments
 * reads them from the FlipboardManager singleton and returns a single text attachment named
 * additional_info.txt.
 */
package ads.nativead

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog

internal class AdditionalInfoProvider : AbstractCrashesListener() {
    override fun getErrorAttachments(report: com.microsoft.appcenter.crashes.model.ErrorReport): Iterable<ErrorAttachmentLog> {
        val flipboardManager = FlipboardManager.instance
        // The text holds app version, system, display, crash and user details, each on its own
        // labelled line.
        val additionalInfo = "Additional Info: \n\n" +
                "appVersion: "+flipboardManager.flapClient.appVersion+"\n"+
                "systemInfo: "+flipboardManager.getSystemInfo() + "\n"+
                "displayInfo: "+flipboardManager.getDisplayInfo() + "\n\n" +
                "crashInfo: " + flipboardManager.crashInfo + "\n\n" +
                "userInfo: " + flipboardManager.user.describeUser()

        return listOf(ErrorAttachmentLog.attachmentWithText(additionalInfo, "additional_info.txt"))
    }
}
