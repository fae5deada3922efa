package flipboard.jira.model

import base.BaseModel

/**
 * A value that contains an "id" attribute
 */
class Field(val id: String): BaseModel()
