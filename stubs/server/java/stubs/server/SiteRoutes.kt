/*
 * A replacement for the app's API server, for tests and local runs: everything besides the API
 * proper that the app reaches. Generated images (img/<key>.png), article and profile pages,
 * uploaded images, short links, the usage event upload (v1/usage/events), ads for feeds
 * (v1/flint/ads) with their tracking beacons, ad report uploads, and the issue tracker REST API
 * of flipboard.jira.JiraApi under jira/rest/api/2/.
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object SiteRoutes {

    const val JIRA_PATH = "jira/rest/api/2/"

    fun register(r: Routes) {
        r.root("img") { c ->
            val key = c.req.segments.drop(1).joinToString("/").removeSuffix(".png")
            val w = c.req.query["w"]?.firstOrNull()?.toIntOrNull() ?: 640
            val h = c.req.query["h"]?.firstOrNull()?.toIntOrNull() ?: (w * 9 / 16)
            Response.bytes(Png.cached(key, w, h), "image/png", mapOf("Cache-Control" to "max-age=86400"))
        }
        r.root("articles") { c ->
            val item = c.s.items[c.req.segments.getOrNull(1) ?: ""] ?: return@root Response.text("no such article", 404)
            Response.text(articlePage(c, item), contentType = "text/html; charset=utf-8")
        }
        r.root("@") { c ->
            val account = c.s.accountByUsername(c.req.segments[0].removePrefix("@")) ?: return@root Response.text("no such profile", 404)
            val magazine = c.req.segments.getOrNull(1)?.let { c.s.magazines[it] }
            val title = magazine?.title ?: account.name
            Response.text(page(title, "<p>${esc(magazine?.description ?: account.description)}</p>"), contentType = "text/html; charset=utf-8")
        }
        r.root("uploads") { c ->
            val id = c.req.segments.getOrNull(1) ?: ""
            if (c.req.method == "PUT" || c.req.method == "POST") {
                if (c.req.base + "uploads/" + id !in c.s.reservedUrls) return@root Response.text("not reserved", 403)
                c.s.uploads[id] = Upload(id, c.req.contentType.ifEmpty { "image/jpeg" }, c.req.body, 0, 0)
                c.s.reservedUrls.remove(c.req.base + "uploads/" + id)
                return@root Response.json(ok("result" to c.req.base + "uploads/" + id))
            }
            val upload = c.s.uploads[id] ?: return@root Response.text("no such upload", 404)
            Response.bytes(upload.data, upload.contentType)
        }
        r.root("s") { c ->
            val link = c.s.shortLinks[c.req.segments.getOrNull(1) ?: ""] ?: return@root Response.text("no such link", 404)
            Response(302, "text/plain", ByteArray(0), mapOf("Location" to link.url))
        }
        r.root("pages") { c ->
            val name = c.req.segments.getOrNull(1) ?: ""
            val text = c.s.pages[name] ?: return@root Response.text("no such page", 404)
            Response.text(page(name.replaceFirstChar { it.uppercase() }, text.split("\n").joinToString("") { "<p>${esc(it)}</p>" }), contentType = "text/html; charset=utf-8")
        }
        r.root("videos") { _ -> Response.text("this server keeps no video data", 404) }
        r.root("section") { c ->
            val id = c.req.segments.drop(1).joinToString("/")
            val link = c.views.sectionLink(id) ?: return@root Response.text("no such section", 404)
            Response.text(page(link["title"] as? String ?: id, "<p>${esc(link["description"] as? String ?: "")}</p>"), contentType = "text/html; charset=utf-8")
        }
        r.root("adreports") { c ->
            val id = c.req.segments.getOrNull(1) ?: ""
            val report = c.s.reports.firstOrNull { it.kind == "flagAd" && it.params["reportId"] == id } ?: return@root Response.text("unknown report", 404)
            c.s.reports.add(Report("adReportUpload", report.uid, mapOf("reportId" to id) + c.req.parts.associate { it.name to String(it.data, Charsets.UTF_8).take(4000) }))
            Response.text("", 200)
        }

        r.api("usage/events") { c ->
            val text = String(c.req.body, Charsets.UTF_8)
            val data = Request.parseParams(text)["data"]?.firstOrNull() ?: throw BadRequest("missing data")
            val parsed = JsonParser.parseString(data)
            val events = if (parsed.isJsonArray) parsed.asJsonArray.mapNotNull { it as? JsonObject } else listOfNotNull(parsed as? JsonObject)
            c.s.usageEvents.addAll(events)
            Response.json(ok("received" to events.size))
        }
        r.api("social/flagAd") { c ->
            val id = c.s.nextId("r")
            val body = runCatching { JsonParser.parseString(String(c.req.body, Charsets.UTF_8)).toString() }.getOrNull()
            c.s.reports.add(Report("flagAd", c.uid, mapOf("reportId" to id, "queryId" to c.req.param("queryId"), "section" to c.req.param("section"),
                "type" to c.req.param("type"), "body" to body)))
            Response.json(ok("signedUrl" to if (c.req.bool("needsSignedUrl")) "${c.req.base}adreports/$id" else null))
        }
        r.api("flint/ads") { c -> ads(c) }
        r.api("flint/brandsafety") { c ->
            val ad = c.s.ads.firstOrNull { it.long("ad_id", -1) == c.req.int("ad", -2).toLong() && it.has("brandSafety") }
                ?: return@api Response.notFound("brand safety of ad ${c.req.param("ad")}")
            Response.json(ad.getAsJsonObject("brandSafety"))
        }
        r.api("flint/track") { c ->
            c.s.reports.add(Report("ad:" + (c.req.param("event") ?: "event"), c.uid, mapOf("ad" to c.req.param("ad"), "section" to c.req.param("section"))))
            Response.bytes(Png.render("pixel", 1, 1), "image/png")
        }

        r.root("jira") { c -> jira(c) }
    }

    private fun esc(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun page(title: String, body: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>"

    private fun articlePage(c: Call, item: Item): String {
        val author = item.authorUid?.let { c.s.accounts[it] }?.name ?: item.authorName ?: item.publisher ?: ""
        val image = item.image?.let { "<img src=\"${c.views.imageUrl(it, 640, 640 * item.imageHeight / maxOf(1, item.imageWidth))}\" alt=\"\">" } ?: ""
        val paragraphs = item.text.split("\n").filter { it.isNotBlank() }.joinToString("") { "<p>${esc(it)}</p>" }
        return page(item.title, "<p class=\"byline\">${esc(author)}</p>$image<article>$paragraphs</article>")
    }

    /** The ads of the seed for a feed slot: each ad names its sections (none: every section); they take turns by slot. */
    private fun ads(c: Call): Response {
        val section = c.req.param("section") ?: ""
        val slot = c.req.int("slot", 0)
        val candidates = c.s.ads.filter { ad -> ad.strings("sections").let { it.isEmpty() || section in it } }
        if (candidates.isEmpty()) {
            return Response.json(ok("ads" to listOf(obj("ad_type" to "no-ad", "position" to -1)), "minItemsBetweenAds" to c.s.minItemsBetweenAds))
        }
        val ad = candidates[Math.floorMod(slot, candidates.size)]
        val adId = ad.long("ad_id", (slot + 1).toLong())
        val beacon = { event: String -> "${c.req.base}v1/flint/track?event=$event&ad=$adId&section=${Views.enc(section)}" }
        val json = Response.gson.toJson(ad).replace("{base}", c.req.base)
        val out = JsonParser.parseString(json).asJsonObject
        out.remove("sections")
        out.addProperty("ad_id", adId)
        if (out.remove("brandSafety") != null) out.addProperty("brandsafety", "${c.req.base}v1/flint/brandsafety?ad=$adId")
        if (!out.has("position")) out.addProperty("position", c.req.int("page", 0) + c.req.int("offset", 0))
        val impressions = com.google.gson.JsonArray().apply { add(beacon("impression")) }
        val clicks = com.google.gson.JsonArray().apply { add(beacon("click")) }
        out.add("impression_tracking_urls", impressions)
        out.add("click_tracking_urls", clicks)
        out.getAsJsonObject("item")?.let { item ->
            item.add("clickTrackingUrls", clicks)
            if (!item.has("id")) item.addProperty("id", "ad-$adId")
        }
        return Response.json(ok("ads" to listOf(out), "minItemsBetweenAds" to c.s.minItemsBetweenAds))
    }

    // Issue tracker

    private fun jira(c: Call): Response {
        val rest = c.req.segments.drop(1).joinToString("/")
        val api = JIRA_PATH.removePrefix("jira/").trimEnd('/')
        if (rest.startsWith("attachments/")) {
            val id = rest.removePrefix("attachments/").substringBefore('/')
            val attachment = c.s.tickets.flatMap { it.attachments }.firstOrNull { it.id == id } ?: return Response.text("no such attachment", 404)
            return Response.bytes(attachment.data, attachment.contentType ?: "application/octet-stream")
        }
        if (!rest.startsWith(api)) return Response.notFound(c.req.path)
        val path = rest.removePrefix(api).trim('/')
        val segs = path.split('/')
        return when {
            path == "user/search" -> {
                val q = (c.req.param("query") ?: "").lowercase()
                // Every display name or accountId that contains the query is returned at once, and
                // startAt and maxResults are ignored, unlike Jira, which pages the results.
                val users = c.s.jiraUsers.filter { (it.str("displayName") ?: "").lowercase().contains(q) || (it.str("accountId") ?: "").lowercase().contains(q) }
                Response.json(JsonParser.parseString(Response.gson.toJson(users).replace("{base}", c.req.base)))
            }
            path == "issue" && c.req.method == "POST" -> {
                val body = runCatching { JsonParser.parseString(String(c.req.body, Charsets.UTF_8)).asJsonObject }.getOrNull()
                val fields = body?.getAsJsonObject("fields") ?: return Response.json(mapOf("errorMessages" to listOf("fields missing")), 400)
                // Only the summary is checked here. Jira also requires a project and an issue
                // type, and it reports a missing field under an "errors" object keyed by field
                // name rather than in errorMessages.
                if (fields.str("summary").isNullOrBlank()) return Response.json(mapOf("errorMessages" to listOf("summary is required")), 400)
                // The key always takes the FL prefix and counts all stored tickets, whatever
                // fields.project names; Jira builds the key from the given project and numbers
                // issues per project.
                val key = "FL-${c.s.tickets.size + 1}"
                c.s.tickets.add(Ticket(key, fields, nowSeconds()))
                Response.json(mapOf("id" to c.s.tickets.size.toString(), "key" to key, "self" to "${c.req.base}$JIRA_PATH" + "issue/$key"), 201)
            }
            segs.size == 3 && segs[0] == "issue" && segs[2] == "attachments" && c.req.method == "POST" -> {
                if (c.req.header("X-Atlassian-Token") != "no-check") return Response.json(mapOf("errorMessages" to listOf("XSRF check failed")), 403)
                val ticket = c.s.tickets.firstOrNull { it.key == segs[1] } ?: return Response.json(mapOf("errorMessages" to listOf("Issue does not exist")), 404)
                val added = c.req.parts.filter { it.fileName != null }.map { p ->
                    Ticket.Attachment(c.s.nextId("att"), p.fileName!!, p.contentType, p.data).also { ticket.attachments.add(it) }
                }
                Response.json(added.map { attachmentJson(c, it) })
            }
            // Any method on issue/<key>, PUT and DELETE included, only returns the stored issue
            // here, whereas Jira edits or deletes it.
            segs.size == 2 && segs[0] == "issue" -> {
                val ticket = c.s.tickets.firstOrNull { it.key == segs[1] } ?: return Response.json(mapOf("errorMessages" to listOf("Issue does not exist")), 404)
                val fields = ticket.fields.deepCopy()
                fields.add("attachment", JsonParser.parseString(Response.gson.toJson(ticket.attachments.map { attachmentJson(c, it) })))
                // The answer carries only the key and every stored field, with no id or self, and
                // the fields query parameter is ignored; Jira adds id and self and can narrow the
                // fields it returns.
                Response.json(mapOf("key" to ticket.key, "fields" to fields))
            }
            else -> Response.notFound(c.req.path)
        }
    }

    /**
     * These attachment objects lack the self, author and created members that Jira includes.
     */
    private fun attachmentJson(c: Call, a: Ticket.Attachment): Map<String, Any?> = obj(
        "id" to a.id, "filename" to a.fileName, "mimeType" to a.contentType, "size" to a.data.size,
        "content" to "${c.req.base}jira/attachments/${a.id}/${Views.enc(a.fileName)}",
    )
}
