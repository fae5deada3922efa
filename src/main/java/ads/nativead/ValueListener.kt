/*
 * Callback that receives an ad placement and a message code, either of which may be null.
 */
package ads.nativead

interface ValueListener {
    fun onValue(adPlacement: String?, messageCode: Int?)
}
