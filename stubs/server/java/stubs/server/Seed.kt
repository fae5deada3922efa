/*
 * A replacement for the app's API server, for tests and local runs: reads the seed data file (JSON:
 * topics, users, items, franchises, magazines, likes, comments, static files, user comms, content
 * guide, ads, outside sign-in tokens) into a fresh [State].
 */
package stubs.server

import com.google.gson.JsonObject

internal object Seed {

    fun topicId(name: String): String = if (name.contains('/')) name else "flipboard/topic%2F$name"

    fun load(seed: JsonObject): State {
        val state = State()
        val now = nowSeconds()

        for (t in seed.objects("topics")) {
            val id = topicId(t.str("id") ?: continue)
            state.sections[id] = CatalogSection(id, t.str("feedType") ?: "topic", t.str("title") ?: id).apply {
                description = t.str("description") ?: ""
                image = t.str("image")
                subsections = t.strings("subsections").map(::topicId)
                baseFollowers = t.int("followers", 0)
                recommended = t.bool("recommended")
                editorial = t.bool("editorial")
                dynamicFeed = t.bool("dynamicFeed")
                customizationType = t.str("customizationType")
                keywords = t.strings("keywords")
                adUnit = t.str("adUnit")
                location = t.getAsJsonArray("location")?.takeIf { it.size() == 2 }?.let { it[0].asDouble to it[1].asDouble }
            }
        }

        val byUsername = HashMap<String, String>()
        for (u in seed.objects("users")) {
            val uid = u.str("uid") ?: continue
            val account = Account(uid, u.str("email") ?: "", u.str("username") ?: "user$uid", u.str("password"), u.str("name") ?: "")
            account.description = u.str("description") ?: ""
            account.image = u.str("image")
            account.privateProfile = u.bool("privateProfile")
            account.confirmedEmail = u.bool("confirmedEmail")
            account.created = now - u.long("daysAgo", 30) * 86400
            state.accounts[uid] = account
            byUsername[account.username] = uid
        }
        fun uidOf(name: String?): String? = name?.let { byUsername[it] ?: it.takeIf { id -> state.accounts.containsKey(id) } }
        for (u in seed.objects("users")) {
            val account = state.accounts[u.str("uid")] ?: continue
            u.strings("following").mapNotNull(::uidOf).forEach { account.followingUsers.add(it) }
            u.strings("favorites").map(::topicId).forEach { state.favoritesOf(account.uid).sections.add(it) }
        }

        for (i in seed.objects("items")) {
            val id = i.str("id") ?: continue
            state.items[id] = Item(id, i.str("type") ?: "post", i.str("title") ?: "").apply {
                excerpt = i.str("excerpt") ?: ""
                text = i.str("text") ?: excerpt
                image = i.str("image")
                imageWidth = i.int("imageWidth", 1280)
                imageHeight = i.int("imageHeight", 720)
                authorUid = uidOf(i.str("author"))
                authorName = i.str("authorName") ?: authorUid?.let { state.accounts[it]?.name }
                publisher = i.str("publisher")
                domain = i.str("domain") ?: domain
                videoUrl = i.str("videoUrl")
                loopVideoUrl = i.str("loopVideoUrl")
                duration = i.long("duration", 0)
                topics = i.strings("topics").map(::topicId)
                dateCreated = now - i.long("minutesAgo", 60) * 60
                nsfw = i.bool("nsfw")
                paywall = i.bool("paywall")
                overlays = i.objects("overlays").map { o ->
                    Overlay(o.str("text"), o.str("image"), o.str("link")).apply {
                        page = o.int("page", -1)
                        verticalAlignment = o.str("verticalAlignment")
                        horizontalAlignment = o.str("horizontalAlignment")
                    }
                }
                similar = i.strings("similar")
            }
        }
        for (f in seed.objects("franchises")) {
            val id = f.str("id") ?: continue
            val section = topicId(f.str("section") ?: continue)
            state.franchises.add(Franchise(id, section, f.str("title") ?: "").apply {
                text = f.str("text")
                members = f.strings("members").map { if (state.items.containsKey(it)) it else topicId(it) }
                numbered = f.bool("numbered")
                moreSectionId = f.str("seeMore")?.let(::topicId)
            })
        }

        for (m in seed.objects("magazines")) {
            val id = m.str("id") ?: continue
            val owner = uidOf(m.str("owner")) ?: continue
            state.magazines[id] = Magazine(id, owner, m.str("title") ?: id).apply {
                description = m.str("description") ?: ""
                visibility = m.str("visibility") ?: "public"
                community = m.bool("community")
                category = m.str("category")
                rootTopic = m.str("rootTopic")?.let(::topicId)
                contributorsCanInviteOthers = m.bool("contributorsCanInviteOthers")
                created = now - m.long("daysAgo", 10) * 86400
                m.strings("contributors").mapNotNull(::uidOf).forEach { contributors.add(it) }
                m.strings("members").mapNotNull(::uidOf).forEach { members.add(it) }
                for (f in m.objects("flips")) {
                    val itemId = f.str("item") ?: continue
                    if (!state.items.containsKey(itemId)) continue
                    flips.add(Flip(state.nextId("f"), itemId, uidOf(f.str("by")) ?: owner, f.str("caption"), now - f.long("minutesAgo", 30) * 60))
                }
            }
        }

        for (l in seed.objects("likes")) {
            val uid = uidOf(l.str("user")) ?: continue
            val item = l.str("item")?.takeIf { state.items.containsKey(it) } ?: continue
            state.likesOf(item)[uid] = now - l.long("minutesAgo", 20) * 60
        }
        for (c in seed.objects("comments")) {
            val uid = uidOf(c.str("user")) ?: continue
            val item = c.str("item")?.takeIf { state.items.containsKey(it) } ?: continue
            state.comments.add(Comment(state.nextId("c"), item, uid, c.str("text") ?: "", null, now - c.long("minutesAgo", 15) * 60))
        }
        for (n in seed.objects("notifications")) {
            val to = uidOf(n.str("to")) ?: continue
            val from = uidOf(n.str("from")) ?: continue
            state.notifications.add(Notification(state.nextId("n"), to, n.str("type") ?: "like", from, now - n.long("minutesAgo", 10) * 60).apply {
                itemId = n.str("item")
                magazineId = n.str("magazine")
                text = n.str("text")
            })
        }

        seed.getAsJsonObject("staticFiles")?.entrySet()?.forEach { (name, value) ->
            state.staticFiles[name] = if (value.isJsonPrimitive) value.asString else Response.gson.toJson(value)
        }
        seed.getAsJsonObject("pages")?.entrySet()?.forEach { (name, value) -> state.pages[name] = value.asString }
        state.userComms.addAll(seed.objects("userComms"))
        state.contentGuide.addAll(seed.objects("contentGuide"))
        state.editions.addAll(seed.objects("editions"))
        state.ads.addAll(seed.objects("ads"))
        state.minItemsBetweenAds = seed.int("minItemsBetweenAds", 0)
        state.jiraUsers.addAll(seed.objects("jiraUsers"))
        state.storyboards.addAll(seed.objects("storyboards"))
        for (s in seed.objects("ssoTokens")) {
            val service = s.str("service") ?: continue
            val token = s.str("token") ?: continue
            state.ssoIdentities.add(SsoIdentity(service, token, s.str("subject") ?: token, s.str("email"), s.str("name")))
            val linked = uidOf(s.str("linkedUser"))
            if (linked != null) state.accounts[linked]?.ssoLinks?.put(service, s.str("subject") ?: token)
        }
        return state
    }
}
