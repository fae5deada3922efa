/*
 * A replacement for the app's API server, for tests and local runs: the home carousel favorites
 * (versioned, with opt-outs and a maximum) and the user's boards (topic boards and boards made of
 * chosen sections, customized by adding and removing sections, exclusions and magazines).
 */
package stubs.server

object BoardRoutes {

    const val DEFAULT_MAX_FAVORITES = 25

    fun register(r: Routes) {
        r.api("userstate/getCarouselFavorites") { c -> Response.json(favorites(c)) }
        r.api("userstate/addCarouselFavorites") { c -> addFavorites(c) }
        r.api("userstate/removeCarouselFavorites") { c ->
            val f = c.s.favoritesOf(c.owner)
            val ids = c.req.params("sections")
            if (ids.isEmpty()) throw BadRequest("missing sections")
            val removed = f.sections.removeAll { id -> ids.any { same(it, id) } }
            if (removed) f.version++
            Response.json(ok("result" to obj("version" to f.version)))
        }
        r.api("userstate/moveCarouselFavorite") { c ->
            val f = c.s.favoritesOf(c.owner)
            val from = c.req.int("fromIndex", -1)
            val to = c.req.int("toIndex", -1)
            if (from !in f.sections.indices || to !in f.sections.indices) return@api Response.json(fail("No favorite at that position.", 400))
            f.sections.add(to, f.sections.removeAt(from))
            f.version++
            Response.json(ok("result" to obj("version" to f.version)))
        }
        r.api("userstate/optoutCarouselFavorite") { c ->
            val f = c.s.favoritesOf(c.owner)
            val add = c.req.params("addSections")
            val remove = c.req.params("removeSections")
            add.forEach { id ->
                f.sections.removeAll { same(it, id) }
                if (f.optOuts.none { same(it, id) }) f.optOuts.add(id)
            }
            remove.forEach { id -> f.optOuts.removeAll { same(it, id) } }
            if (add.isNotEmpty() || remove.isNotEmpty()) f.version++
            Response.json(favorites(c))
        }

        r.api("flipboard/boards") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val ids = c.req.params("boardIds").flatMap { it.split(',') }.filter { it.isNotEmpty() }
            val boards = c.s.boards.values.filter { it.ownerUid == me.uid && (ids.isEmpty() || it.id in ids || it.remoteId in ids) }
            Response.json(ok("results" to boards.map(c.views::boardToc)))
        }
        r.api("flipboard/createBoard") { c -> createBoard(c) }
        r.api("flipboard/updateBoard") { c -> updateBoard(c) }
        r.api("flipboard/deleteBoards") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val ids = c.req.params("boardId")
            val doomed = c.s.boards.values.filter { b -> b.ownerUid == me.uid && ids.any { it == b.id || it == b.remoteId } }
            if (doomed.isEmpty()) return@api Response.json(fail("No such board.", 404))
            doomed.forEach { b ->
                c.s.boards.remove(b.id)
                c.s.favoritesOf(me.uid).let { f -> if (f.sections.remove(b.remoteId)) f.version++ }
            }
            Response.json(ok())
        }
        r.api("flipboard/customizeBoard") { c ->
            val me = c.me ?: return@api AccountRoutes.notSignedIn()
            val topicId = c.need("topicId")
            val existing = c.s.boardById(topicId)?.takeIf { it.ownerUid == me.uid }
                ?: c.s.boards.values.firstOrNull { it.ownerUid == me.uid && it.rootTopic == topicId }
            val board = existing ?: run {
                val topic = c.s.sections[topicId] ?: return@api Response.json(fail("No such topic.", 404))
                Board(c.s.nextId("b"), me.uid, topic.title).apply {
                    rootTopic = topic.id
                    description = topic.description
                    sections.addAll(topic.subsections)
                    c.s.boards[id] = this
                }
            }
            Response.json(ok("results" to listOf(c.views.boardToc(board))))
        }
    }

    /** Section ids as the app compares them: case aside, with or without "/section". */
    fun same(a: String, b: String): Boolean = a.lowercase().removeSuffix("/section") == b.lowercase().removeSuffix("/section")

    fun maxFavorites(s: State): Int = s.staticFiles["config.json"]?.let {
        runCatching { Response.parse(it).asJsonObject.int("maxFavoritesCount", DEFAULT_MAX_FAVORITES) }.getOrNull()
    } ?: DEFAULT_MAX_FAVORITES

    fun favorites(c: Call): MutableMap<String, Any?> {
        val f = c.s.favoritesOf(c.owner)
        return ok(
            "version" to f.version,
            "results" to f.sections.mapNotNull { c.views.feedSection(it, f.described[it]) },
            "optOut" to obj("feedSections" to f.optOuts.mapNotNull { c.views.feedSection(it, f.described[it]) }),
        )
    }

    private fun addFavorites(c: Call): Response {
        val f = c.s.favoritesOf(c.owner)
        val single = c.req.form["sectionId"]?.firstOrNull()
        val ids = if (single != null) listOf(single) else c.req.params("sections")
        if (ids.isEmpty()) throw BadRequest("missing sections")
        if (single != null && c.views.sectionLink(single) == null) {
            f.described[single] = c.req.param("title") to c.req.param("imageURL")
        }
        val fresh = ids.filter { id -> f.sections.none { same(it, id) } }
        if (f.sections.size + fresh.size > maxFavorites(c.s)) {
            return Response.json(fail("Your home is full.", 0, "maxReached" to true, "favorites" to favorites(c)))
        }
        fresh.forEach { id ->
            f.sections.add(id)
            f.optOuts.removeAll { same(it, id) }
        }
        if (fresh.isNotEmpty()) f.version++
        return Response.json(ok("maxReached" to false, "favorites" to favorites(c)))
    }

    private fun createBoard(c: Call): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val rootTopic = c.req.param("rootTopic")?.takeIf { it.isNotBlank() }
        val sections = c.req.params("addSection").filter { it.isNotBlank() }
        if (rootTopic != null) {
            c.s.boards.values.firstOrNull { it.ownerUid == me.uid && it.rootTopic == rootTopic }?.let {
                return Response.json(ok("results" to listOf(c.views.boardToc(it))))
            }
        }
        val title = c.req.param("title")?.trim()?.takeIf { it.isNotEmpty() } ?: rootTopic?.let { c.s.sections[it]?.title }
            ?: return Response.json(fail("A board needs a title.", 400))
        if (rootTopic == null && c.s.boards.values.any { it.ownerUid == me.uid && it.title.equals(title, ignoreCase = true) }) {
            return Response.json(fail("You already have a board called $title.", 409))
        }
        val board = Board(c.s.nextId("b"), me.uid, title)
        board.rootTopic = rootTopic
        board.description = c.req.param("description") ?: ""
        sections.filterNot { it == rootTopic }.forEach { board.sections.add(it) }
        if (rootTopic != null) c.s.sections[rootTopic]?.subsections?.filterNot { it in board.sections }?.forEach { board.sections.add(it) }
        c.s.boards[board.id] = board
        return Response.json(ok("results" to listOf(c.views.boardToc(board))))
    }

    private fun updateBoard(c: Call): Response {
        val me = c.me ?: return AccountRoutes.notSignedIn()
        val board = c.s.boardById(c.need("boardId"))?.takeIf { it.ownerUid == me.uid }
            ?: return Response.json(fail("No such board.", 404))
        val version = c.req.param("version")?.toIntOrNull()
        if (version != null && version != board.version) {
            return Response.json(fail("The board changed meanwhile.", 409, "results" to listOf(c.views.boardToc(board))))
        }
        val req = c.req
        req.params("addSection").forEach { if (it !in board.sections) board.sections.add(it); board.exclusions.remove(it) }
        req.params("removeSection").forEach { board.sections.remove(it) }
        req.params("addExclusion").forEach { if (it !in board.exclusions) board.exclusions.add(it) }
        req.params("removeExclusion").forEach { board.exclusions.remove(it) }
        req.params("addMagazines").forEach { id ->
            val m = c.s.magazineByRemoteId(id) ?: return Response.json(fail("No such magazine.", 404))
            if (m.remoteId !in board.magazines) board.magazines.add(m.remoteId)
        }
        req.param("ranking")?.let { board.ranking = it }
        req.param("title")?.takeIf { it.isNotBlank() }?.let { board.title = it.trim() }
        req.param("description")?.let { board.description = it }
        board.version++
        return Response.json(ok("results" to listOf(c.views.boardToc(board))))
    }
}
