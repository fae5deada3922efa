package flipboard.createMagazine

import flipboard.model.Magazine

/** The server's answer to creating a magazine: the new [magazine] on success. */
class CreateMagazineResponse {
    var success: Boolean = false
    var errormessage: String? = null
    var magazine: Magazine? = null
}
