package flipboard.service

import flipboard.model.Image
import flipboard.model.UserService

/**
 * A service account of [user] (the Flipboard account itself, or a connected service), described by
 * the [UserService] entry the server sent.
 */
class Account(val user: AppSettings, userService: UserService?) {

    /** The server's entry; an empty one when the server sent none. */
    val profile: UserService = userService ?: UserService()

    val service: String
        get() = profile.service ?: ""

    val serviceUserId: String?
        get() = profile.userid

    val name: String?
        get() = profile.name

    val username: String?
        get() = profile.screenname

    val email: String?
        get() = profile.getEmail()

    val avatarUrl: String?
        get() = profile.profileImage?.getLargestAvailableUrl()

    val icon: String?
        get() = avatarUrl

    val subscriptionLevel: String?
        get() = profile.subscriptionLevel

    /** The id of the account's profile section. */
    val profileSectionId: String
        get() = profile.profileSectionLink?.remoteid ?: "$service/user/${serviceUserId ?: user.uid}"

    fun getUserService(): UserService = profile

    fun setUsername(username: String?) {
        profile.screenname = username
    }

    fun setName(name: String?) {
        profile.name = name
    }

    /** Replaces the avatar with the picture at [url] (none when null). */
    fun setAvatarUrl(url: String?) {
        profile.profileImage = url?.let { Image(it) }
    }

    /** True when the account is connected to a user of its service. */
    fun isActive(): Boolean = !profile.userid.isNullOrEmpty()

    override fun toString(): String = "Account($service, $name)"
}
