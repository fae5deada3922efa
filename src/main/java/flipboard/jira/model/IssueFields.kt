/*
 * Issue fields: project, type and reporter are id references; components, labels and attachments
 * may be null; attachments map from the key "attachment".
 */
package flipboard.jira.model

import base.BaseModel
import com.google.gson.annotations.SerializedName

class IssueFields(val project: Field,
                  val components: List<Field>?,
                  val labels: List<String>?,
                  val issuetype: Field,
                  val reporter: Field,
                  val summary: String,
                  val description: String,
                  @SerializedName("attachment") val attachments: List<Attachment>? = null): BaseModel()
