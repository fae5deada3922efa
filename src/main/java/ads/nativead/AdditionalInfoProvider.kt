package ads.nativead

import flipboard.service.FlipboardManager
import xf.a_2
import yf.b_2

internal class AdditionalInfoProvider : a_2() {
    override fun a(report: ag.a_2): Iterable<b_2> {
        val flipboardManager = FlipboardManager.get()
        // Sections are separated by blank lines and returned as one attachment named
        // additional_info.txt.
        val additionalInfo = "Additional Info: \n\n" +
                "appVersion: "+flipboardManager.flapClient.appVersion+"\n"+
                "systemInfo: "+flipboardManager.describeSystem() + "\n"+
                "displayInfo: "+flipboardManager.describeScreen() + "\n\n" +
                "crashInfo: " + flipboardManager.crashInfo + "\n\n" +
                "userInfo: " + flipboardManager.user.describeUser()

        return listOf(b_2.p(additionalInfo, "additional_info.txt"))
    }
}
