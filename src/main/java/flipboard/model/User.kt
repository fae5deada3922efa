package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * The server's answer about the signed-in user (login, sign-up, userInfo, profile updates).
 * [myServices] lists the accounts connected to the user, the Flipboard account first.
 */
class UserInfo {
    var success: Boolean = false
    var errormessage: String = ""
    var displaymessage: String? = null
    var errorcode: Int = 0
    var userid: String = "0"
    var myServices: List<UserService>? = null
    var myReadLaterServices: List<UserService>? = null
    var magazines: List<Magazine>? = null
    var states: List<UserState>? = null
}

/** One account of the user on a service: its profile and, for Flipboard, the e-mail state. */
class UserService {
    var service: String? = null
    var userid: String? = null
    var screenname: String? = null
    var name: String? = null
    var description: String? = null
    var profileImage: Image? = null
    var profileSectionLink: FeedSectionLink? = null
    var privateProfile: Boolean = false

    /** The paid plan of a subscription service account, such as "all". */
    var subscriptionLevel: String? = null

    @SerializedName("email")
    private var emailAddress: String? = null

    @SerializedName("confirmedEmail")
    private var emailConfirmed: Boolean = false

    fun getEmail(): String? = emailAddress

    fun getConfirmedEmail(): Boolean = emailConfirmed
}

/**
 * The user's synced state (muted authors and domains...), versioned by [revision]: a write names
 * the revision it is based on.
 */
class UserState {
    var success: Boolean = false
    var userid: Long = 0
    var revision: Int? = null
    var type: String? = "user"

    @JvmField
    var state: State = State()

    class State {
        @JvmField
        var data: Data = Data()
        var revision: Int? = null

        val muteCount: Int get() = data.mutedAuthors.size
    }

    class Data {
        @JvmField
        var mutedAuthors: MutableList<MutedAuthor> = ArrayList()

        @JvmField
        var mutedSourceDomains: MutableList<String> = ArrayList()
    }

    /** An author the user muted on one service. */
    class MutedAuthor {
        @JvmField var serviceName: String? = null
        @JvmField var authorID: String? = null
        @JvmField var authorUsername: String? = null
        @JvmField var authorDisplayName: String? = null

        override fun equals(other: Any?): Boolean =
            other is MutedAuthor && serviceName == other.serviceName && authorID == other.authorID

        override fun hashCode(): Int = (serviceName?.hashCode() ?: 0) * 31 + (authorID?.hashCode() ?: 0)
    }
}

/** A page of users, such as the followers of a profile. */
class UserListResult {
    var success: Boolean = false
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}

/** What the app did last, kept to attach to crash reports. Holds the newest [MAX_BREADCRUMBS]. */
class CrashInfo {
    val breadcrumbs: MutableList<String> = object : ArrayList<String>() {
        override fun add(element: String): Boolean {
            synchronized(this) {
                if (size >= MAX_BREADCRUMBS) removeAt(0)
                return super.add(element)
            }
        }
    }

    companion object {
        const val MAX_BREADCRUMBS = 50
    }
}
