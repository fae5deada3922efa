/*
 * Issue body for the Jira API, with all data nested under fields.
 */
package flipboard.jira.model

import base.BaseModel

class Issue(val fields: IssueFields) : BaseModel()
