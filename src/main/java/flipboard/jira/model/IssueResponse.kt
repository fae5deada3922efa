/*
 * Reply to issue creation, carrying only the new issue's key.
 */
package flipboard.jira.model

import base.BaseModel

class IssueResponse(val key: String) : BaseModel()
