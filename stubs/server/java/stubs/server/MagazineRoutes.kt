/*
 * A replacement for the app's API server, for tests and local runs: magazines and community groups.
 * Creating and editing magazines, listing and ordering them, contributors with invite links
 * (shortenSection makes the link, acceptContributorInvite uses it), and group membership.
 */
package stubs.server

object MagazineRoutes {

    private const val INVITE = "inviteToContribute"

    fun register(r: Routes) {
        r.api("curator/createMagazine") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val title = c.req.param("title")?.trim().orEmpty()
            if (title.isEmpty()) return@api Response.json(fail("A magazine needs a title.", 400))
            if (c.s.magazinesOwnedBy(me.uid).any { it.title.equals(title, ignoreCase = true) }) {
                return@api Response.json(fail("You already have a magazine called $title.", 409))
            }
            val m = Magazine(c.s.nextId("m"), me.uid, title)
            m.description = c.req.param("description") ?: ""
            m.visibility = if (c.req.param("magazineVisibility") == "private") "private" else "public"
            c.s.magazines[m.id] = m
            Response.json(ok("magazine" to c.views.magazine(m)))
        }
        r.api("curator/magazines") { c ->
            val owner = c.req.param("ownerid") ?: c.uid
            val list = c.s.magazinesOwnedBy(owner).filter { !it.isPrivate || owner == c.uid }
            Response.json(ok("magazines" to list.map(c.views::magazine)))
        }
        r.api("curator/contributorMagazines") { c ->
            val who = c.req.param("contributorid") ?: c.uid
            val list = c.s.magazinesContributedBy(who).filter { !it.isPrivate || who == c.uid }
            Response.json(ok("magazines" to list.map(c.views::magazine)))
        }
        r.api("curator/magazineContributors") { c ->
            val m = c.s.magazineByRemoteId(c.need("sectionid")) ?: return@api Response.json(fail("No such magazine.", 404))
            if (!FeedRoutes.canRead(c, m)) return@api Response.json(fail("This magazine is private.", 403))
            val people = (listOf(m.ownerUid) + m.contributors).distinct().mapNotNull { c.s.account(it) }
            Response.json(ok("items" to people.map { a -> c.views.authorLink(a).apply { put("referringText", if (a.uid == m.ownerUid) "owner" else "contributor") } }))
        }
        r.api("curator/acceptContributorInvite") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val m = c.s.magazineByRemoteId(c.need("target")) ?: return@api Response.json(fail("No such magazine.", 404))
            val inviter = m.invites[c.need("inviteToken")] ?: return@api Response.json(fail("This invite is not valid any more.", 410))
            val created = me.uid != m.ownerUid && m.contributors.add(me.uid)
            if (created) c.s.notify(inviter, "acceptedYourInvite", me.uid) { magazineId = m.id }
            Response.json(ok("created" to created, "results" to listOf(c.views.magazineToc(m))))
        }
        r.api("curator/removeContributor") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val m = c.s.magazineByRemoteId(c.need("target")) ?: return@api Response.json(fail("No such magazine.", 404))
            val who = c.need("contributorid")
            if (me.uid != m.ownerUid && me.uid != who) return@api Response.json(fail("Only the owner can remove contributors.", 403))
            if (!m.contributors.remove(who)) return@api Response.json(fail("Not a contributor.", 404))
            Response.json(ok())
        }
        r.api("curator/editMagazine") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val m = c.s.magazineByRemoteId(c.need("target")) ?: return@api Response.json(fail("No such magazine.", 404))
            if (m.ownerUid != me.uid) return@api Response.json(fail("Only the owner can edit this magazine.", 403))
            val keys = c.req.query["key"].orEmpty()
            val values = c.req.query["value"].orEmpty()
            keys.zip(values).forEach { (key, value) ->
                when (key) {
                    "magazineVisibility" -> if (value == "private" || value == "public") m.visibility = value
                    "title" -> if (value.isNotBlank()) m.title = value.trim()
                    "description" -> m.description = value
                    "magazineContributorsCanInviteOthers" -> m.contributorsCanInviteOthers = value == "true"
                }
            }
            Response.json(ok())
        }
        r.api("curator/moveMagazineAfterMagazine") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val moving = c.s.magazineByRemoteId(c.need("moveId"))?.takeIf { it.ownerUid == me.uid }
                ?: return@api Response.json(fail("No such magazine.", 404))
            val anchor = c.req.param("anchorId")?.let { c.s.magazineByRemoteId(it) }
            val order = ArrayList(c.s.magazines.values)
            order.remove(moving)
            order.add(if (anchor == null) 0 else order.indexOf(anchor) + 1, moving)
            c.s.magazines.clear()
            order.forEach { c.s.magazines[it.id] = it }
            Response.json(ok())
        }
        r.api("social/shortenSection") { c ->
            c.me ?: return@api AccountRoutes.notSignedIn()
            val sectionId = c.need("sectionid")
            val m = c.s.magazineByRemoteId(sectionId)
            val link = c.views.sectionLink(sectionId) ?: return@api Response.json(fail("No such section.", 404))
            var permalink = c.views.sectionUrl(sectionId)
            val action = c.req.param("createAction")
            if (action == INVITE) {
                if (m == null) return@api Response.json(fail("Only magazines take contributors.", 400))
                if (c.uid != m.ownerUid && !(m.contributorsCanInviteOthers && c.uid in m.contributors)) {
                    return@api Response.json(fail("You cannot invite people to ${m.title}.", 403))
                }
                val token = c.s.nextId("inv")
                m.invites[token] = c.uid
                permalink = "$permalink?inviteToken=$token"
            }
            val short = SocialRoutes.shorten(c, permalink, sectionId, null, if (action == INVITE) "invite" else (link["feedType"] as? String ?: "section"))
            Response.json(ok("result" to short, "permalink" to permalink))
        }

        r.api("community/members") { c ->
            val m = c.s.magazineByRemoteId(c.need("target")) ?: return@api Response.json(fail("No such group.", 404))
            val experts = c.req.query["filter"]?.firstOrNull() == "experts"
            val all = (if (experts) listOf(m.ownerUid) + m.contributors else listOf(m.ownerUid) + m.contributors + m.members).distinct().mapNotNull { c.s.account(it) }
            val offset = c.req.param("pageKey")?.toIntOrNull() ?: 0
            val page = all.drop(offset).take(c.req.int("limit", 20).coerceAtLeast(1))
            Response.json(ok("items" to page.map(c.views::authorLink), "pageKey" to if (offset + page.size < all.size) "${offset + page.size}" else null))
        }
        r.api("community/member") { c ->
            val who = c.req.param("ownerid") ?: c.uid
            Response.json(ok("communities" to groupsOf(c, who)))
        }
        r.api("community/join") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val m = c.s.magazineByRemoteId(c.need("target"))?.takeIf { it.community } ?: return@api Response.json(fail("No such group.", 404))
            m.members.add(me.uid)
            Response.json(ok("communities" to groupsOf(c, me.uid)))
        }
        r.api("community/unjoin") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val m = c.s.magazineByRemoteId(c.need("target"))?.takeIf { it.community } ?: return@api Response.json(fail("No such group.", 404))
            m.members.remove(me.uid)
            Response.json(ok("communities" to groupsOf(c, me.uid)))
        }
    }

    private fun groupsOf(c: Call, uid: String): List<Map<String, Any?>> =
        c.s.magazines.values.filter { it.community && (uid in it.members || uid == it.ownerUid || uid in it.contributors) }.map(c.views::magazine)
}
