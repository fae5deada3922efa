/*
 * Jira attachment: a file name plus a content URL read from the JSON key "content".
 */
package flipboard.jira.model

import base.BaseModel
import com.google.gson.annotations.SerializedName

data class Attachment(val filename: String?, @SerializedName("content") val jsonUrl: String?) : BaseModel()
