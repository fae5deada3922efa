/*
 * Jira user from search; avatarUrls maps size keys such as "48x48" to image URLs and defaults to
 * empty.
 */
package flipboard.jira.model

import base.BaseModel

class User(val accountId: String, val displayName: String, val avatarUrls: Map<String, String> = emptyMap()) : BaseModel() {
    companion object {
        const val AVATAR_SIZE_PX = 48
        const val AVATAR_URL_KEY_48x48 = "48x48"
    }
}
