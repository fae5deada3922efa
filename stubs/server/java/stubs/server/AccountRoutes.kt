/*
 * A replacement for the app's API server, for tests and local runs: accounts. Sign-up and sign-in
 * with e-mail or username and password, login links, outside sign-in tokens, profile and e-mail
 * changes, sign-out, the synced user state (mutes), avatar upload and push registration.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object AccountRoutes {

    const val ERROR_EMAIL_TAKEN = 3109
    const val ERROR_EMAIL_INVALID = 3108
    const val ERROR_NOT_SIGNED_IN = 1100
    const val ERROR_NO_ACCOUNT = 1101
    const val ERROR_WRONG_PASSWORD = 1102
    const val ERROR_USERNAME_TAKEN = 1104
    const val ERROR_PASSWORD_SHORT = 1106
    const val ERROR_BAD_TOKEN = 1107

    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val USERNAME = Regex("^[A-Za-z0-9_]{3,30}$")
    const val PASSWORD_MIN_LENGTH = 6

    fun register(r: Routes) {
        r.api("flipboard/checkEmail") { c ->
            val email = c.req.param("email")?.trim() ?: ""
            Response.json(when {
                !EMAIL.matches(email) -> fail("That is not a valid e-mail address.", ERROR_EMAIL_INVALID, "valid" to false)
                c.s.accountByLogin(email) != null -> fail("An account already uses this e-mail address.", ERROR_EMAIL_TAKEN, "valid" to false)
                else -> ok("valid" to true)
            })
        }
        r.api("flipboard/checkUsername") { c ->
            val username = c.req.param("username")?.trim() ?: ""
            val available = USERNAME.matches(username) && c.s.accountByUsername(username) == null
            Response.json(ok("available" to available))
        }
        r.api("flipboard/login") { c -> login(c) }
        r.api("flipboard/connect") { c -> signUp(c) }
        r.api("flipboard/loginWithSSOWithToken") { c -> sso(c, create = false) }
        r.api("flipboard/connectWithSSOWithToken") { c -> sso(c, create = true) }
        r.api("flipboard/loginWithToken") { c -> connectService(c) }
        r.api("flipboard/requestMagicLink") { c -> requestLoginLink(c) }
        r.api("flipboard/loginWithMagicLink") { c -> loginWithLink(c) }
        r.api("flipboard/logout") { c ->
            c.me?.signedIn = false
            Response.json(ok())
        }
        r.api("flipboard/logoutService") { c ->
            val me = c.me ?: return@api notSignedIn()
            me.ssoLinks.remove(c.need("service"))
            Response.json(ok())
        }
        r.api("flipboard/userInfo") { c ->
            val me = c.me ?: return@api notSignedIn()
            Response.json(c.views.userInfo(me))
        }
        r.api("flipboard/updateAccountProfile") { c -> updateProfile(c) }
        r.api("flipboard/updateAccount") { c -> updateAccount(c) }
        r.api("flipboard/updateEmail") { c ->
            val me = c.me ?: return@api notSignedIn()
            val email = c.need("email").trim()
            val error = emailError(c.s, email, me)
            if (error != null) return@api Response.json(error)
            me.email = email
            me.confirmedEmail = false
            sendConfirmation(c, me)
            Response.json(ok("result" to email))
        }
        r.api("flipboard/changePassword") { c ->
            val me = c.me ?: return@api notSignedIn()
            val newPassword = c.need("newPassword")
            Response.json(when {
                me.password != c.req.param("password") -> fail("The password is wrong.", ERROR_WRONG_PASSWORD)
                newPassword.length < PASSWORD_MIN_LENGTH -> fail("The password is too short.", ERROR_PASSWORD_SHORT)
                else -> ok().also { me.password = newPassword }
            })
        }
        r.api("flipboard/deactivate") { c ->
            val me = c.me ?: return@api notSignedIn()
            if (me.password != null && me.password != c.req.param("password")) {
                return@api Response.json(fail("The password is wrong.", ERROR_WRONG_PASSWORD))
            }
            me.deactivated = true
            me.signedIn = false
            Response.json(ok())
        }
        r.api("flipboard/authorizeToken") { c ->
            val me = c.me ?: return@api notSignedIn()
            val token = c.need("token")
            if (c.s.authorizedTokens.any { it.second == token }) {
                return@api Response.json(fail("This code was already used.", ERROR_BAD_TOKEN))
            }
            c.s.authorizedTokens.add(me.uid to token)
            Response.json(ok("result" to obj("userid" to me.uid)))
        }
        r.api("flipboard/uploadImage") { c ->
            val me = c.me ?: return@api notSignedIn()
            val upload = SocialRoutes.storeUpload(c, 0, 0, null)
            if (c.req.query["type"]?.firstOrNull() == "Avatar") me.image = upload
            Response.json(ok("result" to upload))
        }
        r.api("social/getState") { c ->
            val me = c.me ?: return@api notSignedIn()
            Response.json(c.views.userState(me))
        }
        r.api("social/putState") { c -> putState(c) }
        r.api("social/registerNotification") { c ->
            val me = c.me ?: return@api notSignedIn()
            me.notificationTokens.add(c.need("registrationId"))
            Response.json(ok())
        }
        r.api("social/unregisterNotification") { c ->
            c.s.account(c.req.param("userid"))?.notificationTokens?.remove(c.need("registrationId"))
            Response.json(ok())
        }
        r.api("flipboard/negativePreferences") { c ->
            val me = c.me ?: return@api notSignedIn()
            me.negativePreferences.add(obj(
                "type" to c.req.param("type"), "entity" to c.req.param("entity"), "context" to c.req.param("context"),
                "ts" to c.req.param("ts"), "undo" to c.req.bool("undo"),
            ))
            Response.json(ok())
        }
    }

    fun notSignedIn(): Response = Response.json(fail("You are not signed in.", ERROR_NOT_SIGNED_IN))

    /** Creates an account; the username is made from [username] (or the e-mail) and made unique. */
    fun newAccount(s: State, email: String, username: String?, password: String?, name: String?): Account {
        val wanted = (username ?: email.substringBefore('@')).replace(Regex("[^A-Za-z0-9_]"), "").ifEmpty { "user" }.take(24)
        var candidate = wanted
        var n = 1
        while (s.accountByUsername(candidate) != null) candidate = wanted + n++
        val uid = s.nextId("")
        val account = Account(uid, email, candidate, password, name?.takeIf { it.isNotBlank() } ?: candidate)
        s.accounts[uid] = account
        return account
    }

    private fun signIn(c: Call, account: Account, isNew: Boolean): Response {
        account.signedIn = true
        // A device that picked home topics while signed out keeps them in its new account.
        val device = c.s.favorites.remove("device:${c.req.udid}")
        if (device != null && isNew) {
            val mine = c.s.favoritesOf(account.uid)
            device.sections.filterNot { it in mine.sections }.forEach { mine.sections.add(it) }
            mine.described.putAll(device.described)
            mine.version++
        }
        return Response.json(c.views.userInfo(account))
    }

    private fun login(c: Call): Response {
        val login = c.need("username")
        val account = c.s.accountByLogin(login)
            ?: return Response.json(fail("No account goes by $login.", ERROR_NO_ACCOUNT))
        if (account.password == null || account.password != c.req.param("password")) {
            return Response.json(fail("The password is wrong.", ERROR_WRONG_PASSWORD))
        }
        return signIn(c, account, false)
    }

    private fun emailError(s: State, email: String, self: Account?): MutableMap<String, Any?>? = when {
        !EMAIL.matches(email) -> fail("That is not a valid e-mail address.", ERROR_EMAIL_INVALID)
        s.accountByLogin(email)?.let { it !== self } == true -> fail("An account already uses this e-mail address.", ERROR_EMAIL_TAKEN)
        else -> null
    }

    private fun signUp(c: Call): Response {
        val email = c.need("email").trim()
        val password = c.req.param("password") ?: ""
        emailError(c.s, email, null)?.let { return Response.json(it) }
        if (password.length < PASSWORD_MIN_LENGTH) {
            return Response.json(fail("The password must have at least $PASSWORD_MIN_LENGTH characters.", ERROR_PASSWORD_SHORT))
        }
        val account = newAccount(c.s, email, null, password, c.req.param("realName"))
        c.req.param("image")?.takeIf { it.isNotBlank() }?.let { account.image = it }
        // A Smart Lock token vouches for the address.
        account.confirmedEmail = !c.req.header("SL-Token").isNullOrEmpty()
        if (!account.confirmedEmail) sendConfirmation(c, account)
        return signIn(c, account, true)
    }

    /**
     * Outside sign-in tokens are not checked with the sign-in provider here, as a real server must
     * do. A token counts only if it matches an identity seeded for the same service, either whole
     * or up to its first colon: for example, a seeded "abc" matches the token "abc:xyz".
     */
    private fun identity(c: Call): SsoIdentity? {
        val service = c.need("service")
        val token = c.need("access_token")
        return c.s.ssoIdentities.firstOrNull { it.service == service && (it.token == token || it.token == token.substringBefore(':')) }
    }

    private fun sso(c: Call, create: Boolean): Response {
        val id = identity(c) ?: return Response.json(fail("The sign-in was refused.", ERROR_BAD_TOKEN))
        val linked = c.s.accounts.values.firstOrNull { !it.deactivated && it.ssoLinks[id.service] == id.subject }
            ?: id.email?.let { c.s.accountByLogin(it) }
        if (linked != null) {
            linked.ssoLinks[id.service] = id.subject
            return signIn(c, linked, false)
        }
        if (!create) return Response.json(fail("No account is linked to this sign-in.", ERROR_NO_ACCOUNT))
        val account = newAccount(c.s, id.email ?: "${id.subject}@${id.service}.invalid", id.name?.replace(" ", ""), null, id.name)
        account.ssoLinks[id.service] = id.subject
        account.confirmedEmail = id.email != null
        return signIn(c, account, true)
    }

    private fun connectService(c: Call): Response {
        val me = c.me ?: return notSignedIn()
        val service = c.need("service")
        val token = c.need("access_token")
        val subject = c.s.ssoIdentities.firstOrNull { it.service == service && it.token == token }?.subject ?: "$service-$token"
        me.ssoLinks[service] = subject
        return Response.json(c.views.userInfo(me))
    }

    private fun requestLoginLink(c: Call): Response {
        val email = c.need("email").trim()
        val account = c.s.accountByLogin(email) ?: return Response.json(fail("No account goes by $email.", ERROR_NO_ACCOUNT))
        val token = "t" + java.util.UUID.randomUUID().toString().replace("-", "").take(20)
        c.s.magicTokens[account.email.lowercase()] = token
        val web = "https://flipboard.com/login_with_link?email=${Views.enc(account.email)}&token=$token"
        val link = "https://flipboard.com/login?web_url=${Views.enc(web)}"
        c.s.mails.add(Mail(account.email, "Your login link", "Open this link to log in: $link", link))
        return Response.json(ok())
    }

    private fun loginWithLink(c: Call): Response {
        val email = c.need("email").trim().lowercase()
        val token = c.need("token")
        val account = c.s.accountByLogin(email)
        if (account == null || c.s.magicTokens[email] != token) {
            return Response.json(fail("This login link is not valid any more.", ERROR_BAD_TOKEN))
        }
        c.s.magicTokens.remove(email)
        account.confirmedEmail = true
        return signIn(c, account, false)
    }

    private fun sendConfirmation(c: Call, account: Account) {
        // As with login links, the confirmation message is only appended to the state's mail list
        // and is never delivered, unlike a real server, which sends it to the address.
        c.s.mails.add(Mail(account.email, "Confirm your e-mail address", "Hello ${account.name}, please confirm ${account.email}.", null))
    }

    private fun updateProfile(c: Call): Response {
        val me = c.me ?: return notSignedIn()
        val req = c.req
        req.param("privateProfile")?.let { me.privateProfile = it == "true" }
        req.param("realName")?.let { name ->
            if (name.isBlank()) return Response.json(fail("Your name cannot be empty.", 1103))
            me.name = name.trim()
        }
        req.param("description")?.let { me.description = it }
        req.param("image")?.takeIf { it.isNotBlank() }?.let { me.image = it }
        val username = req.param("username")?.trim()
        if (!username.isNullOrEmpty() && !username.equals(me.username, ignoreCase = true)) {
            if (!USERNAME.matches(username)) return Response.json(fail("Usernames take 3 to 30 letters, digits or _.", ERROR_USERNAME_TAKEN))
            if (c.s.accountByUsername(username) != null) return Response.json(fail("The username $username is taken.", ERROR_USERNAME_TAKEN))
            me.username = username
        }
        return Response.json(c.views.userInfo(me))
    }

    private fun updateAccount(c: Call): Response {
        val me = c.me ?: return notSignedIn()
        if (me.password != c.req.param("password")) return Response.json(fail("The password is wrong.", ERROR_WRONG_PASSWORD))
        val email = c.need("email").trim()
        if (email.equals(me.email, ignoreCase = true)) return Response.json(fail("That is already your e-mail address.", ERROR_EMAIL_TAKEN))
        emailError(c.s, email, me)?.let { return Response.json(it) }
        me.email = email
        me.confirmedEmail = false
        sendConfirmation(c, me)
        return Response.json(c.views.userInfo(me))
    }

    private fun putState(c: Call): Response {
        val me = c.me ?: return notSignedIn()
        val revision = c.req.query["revision"]?.firstOrNull()?.toIntOrNull()
        if (revision != null && revision != me.stateRevision) {
            // Written over a state the app had not seen: the answer carries the server's state.
            return Response.json(c.views.userState(me).apply { put("success", false); put("errormessage", "revision conflict") })
        }
        val text = String(c.req.body, Charsets.UTF_8)
        val data = Request.parseParams(text)["data"]?.firstOrNull() ?: throw BadRequest("missing data")
        val parsed = JsonParser.parseString(data)
        if (!parsed.isJsonObject) throw BadRequest("data is not an object")
        val obj = parsed.asJsonObject
        if (!obj.has("mutedAuthors")) obj.add("mutedAuthors", JsonArray())
        if (!obj.has("mutedSourceDomains")) obj.add("mutedSourceDomains", JsonArray())
        me.stateData = obj
        me.stateRevision++
        return Response.json(c.views.userState(me))
    }

    /** Authors and domains the user muted, read from their synced state. */
    fun mutedDomains(a: Account?): Set<String> =
        a?.stateData?.getAsJsonArray("mutedSourceDomains")?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }?.toSet() ?: emptySet()

    fun mutedAuthorIds(a: Account?): Set<String> =
        a?.stateData?.getAsJsonArray("mutedAuthors")?.mapNotNull { (it as? JsonObject)?.str("authorID") }?.toSet() ?: emptySet()
}
