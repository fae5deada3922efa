/*
 * A replacement for the app's API server, for tests and local runs. The real server cannot be had
 * here, so this one answers the app's calls (flipboard.service.FlapNetwork through FlapClient, the
 * static config files, user comms, usage upload, the issue tracker of flipboard.jira.JiraApi, and
 * the images and article pages it links to) from a state kept in memory and seeded from a JSON data
 * file. It listens on a loopback port only.
 *
 * Tests: `val server = FlapServer.start()` (free port, default seed, the app pointed at it through
 * the system property [BASE_URL_PROPERTY] that flipboard.service.FlapHosts reads), read or change
 * the state with [read] / [edit], `server.reset()` between tests, `server.close()` at the end.
 * Local runs: see [main].
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class FlapServer private constructor(private var seedResource: String, port: Int) : AutoCloseable {

    private val lock = Any()
    private var current: State = State.fromResource(seedResource)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(8) { r -> Thread(r, "flap-server").apply { isDaemon = true } }
    private val routes = Routes()
    private val log = ArrayList<Logged>()

    /** The server's URL, "http://127.0.0.1:<port>/". */
    val baseUrl: String

    /** One request as the server received it. */
    class Logged(val method: String, val path: String, val query: Map<String, List<String>>, val form: Map<String, List<String>>, val status: Int)

    init {
        AccountRoutes.register(routes)
        FeedRoutes.register(routes)
        SocialRoutes.register(routes)
        BoardRoutes.register(routes)
        MagazineRoutes.register(routes)
        SiteRoutes.register(routes)
        http.executor = executor
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        baseUrl = "http://${http.address.address.hostAddress}:${http.address.port}/"
    }

    val port: Int get() = http.address.port

    /** The state; read or change it inside [read] or [edit], which hold the server's lock. */
    val state: State get() = synchronized(lock) { current }

    fun <T> read(block: (State) -> T): T = synchronized(lock) { block(current) }

    fun edit(block: (State) -> Unit) = synchronized(lock) { block(current) }

    /** Drops every change and loads the seed again ([seed] switches to another seed file on the class path). */
    @JvmOverloads
    fun reset(seed: String = seedResource) {
        val fresh = State.fromResource(seed)
        synchronized(lock) {
            seedResource = seed
            current = fresh
            log.clear()
        }
    }

    /** The requests received so far (oldest first), for assertions. */
    fun requests(): List<Logged> = synchronized(lock) { ArrayList(log) }

    /** The requests whose path contains [pathPart]. */
    fun requests(pathPart: String): List<Logged> = requests().filter { it.path.contains(pathPart) }

    // Short-cuts for tests

    fun accounts(): List<Account> = read { ArrayList(it.accounts.values) }

    fun account(login: String): Account? = read { it.accountByLogin(login) }

    fun tickets(): List<Ticket> = read { ArrayList(it.tickets) }

    fun usageEvents(): List<com.google.gson.JsonObject> = read { ArrayList(it.usageEvents) }

    fun mails(): List<Mail> = read { ArrayList(it.mails) }

    /** Creates an account that can sign in with [email] or [username] and [password]; returns its uid. */
    fun createAccount(email: String, username: String, password: String, name: String): String = read { s ->
        AccountRoutes.newAccount(s, email, username, password, name).uid
    }

    /** Makes an outside sign-in token valid: signing in with it is signing in as [email]. */
    fun addSsoToken(service: String, token: String, email: String, name: String?) = edit { s ->
        s.ssoIdentities.add(SsoIdentity(service, token, "$service-$email", email, name))
    }

    /** Sets the content of the static file [name] (served under v1/static/<name>). */
    fun putStaticFile(name: String, content: String) = edit { it.staticFiles[name] = content }

    /** Stops the server; the app's base URL property is cleared when it still points here. */
    override fun close() {
        if (System.getProperty(BASE_URL_PROPERTY) == baseUrl) System.clearProperty(BASE_URL_PROPERTY)
        http.stop(0)
        executor.shutdownNow()
        executor.awaitTermination(2, TimeUnit.SECONDS)
    }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val request = Request.from(exchange, baseUrl)
            // Pictures need no state, so they are drawn outside the lock.
            val answer = if (request.segments.firstOrNull() == "img") routes.dispatch(Call(request, State(), this)) else synchronized(lock) {
                val result = try {
                    routes.dispatch(Call(request, current, this))
                } catch (e: BadRequest) {
                    Response.json(fail(e.message ?: "bad request"), 400)
                }
                log.add(Logged(request.method, "/" + request.path, request.query, request.form, result.status))
                if (log.size > MAX_LOG) log.removeAt(0)
                result
            }
            answer
        } catch (e: Exception) {
            Response.text("server error: $e", 500)
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.responseHeaders.add(SERVER_HEADER, "flap-stub")
        response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val empty = response.status == 304 || response.body.isEmpty() || exchange.requestMethod.equals("HEAD", ignoreCase = true)
        exchange.sendResponseHeaders(response.status, if (empty) -1 else response.body.size.toLong())
        if (!empty) exchange.responseBody.use { it.write(response.body) } else exchange.close()
    }

    companion object {
        /** The system property flipboard.service.FlapHosts reads the API base URL from. */
        const val BASE_URL_PROPERTY = "flipboard.flap.baseUrl"
        /** The header the app checks to tell the API server from a network's login page. */
        const val SERVER_HEADER = "X-Flipboard-Server"
        private const val MAX_LOG = 5000

        /**
         * Starts a server on [port] (0: a free one) seeded from [seed]; with [pointApp] the app's base
         * URL (system property [BASE_URL_PROPERTY]) is set to it.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seed: String = State.DEFAULT_SEED, pointApp: Boolean = true): FlapServer {
            val server = FlapServer(seed, port)
            if (pointApp) System.setProperty(BASE_URL_PROPERTY, server.baseUrl)
            return server
        }

        /**
         * Local runs: `java -cp <test classes and dependencies> stubs.server.FlapServer [port] [seed]`
         * serves until stopped, and prints the base URL to hand to the app (-Dflipboard.flap.baseUrl=...).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toIntOrNull() ?: 8099, args.getOrNull(1) ?: State.DEFAULT_SEED, pointApp = false)
            println("Flap stand-in server at ${server.baseUrl} (-D$BASE_URL_PROPERTY=${server.baseUrl})")
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            Thread.currentThread().join()
        }
    }
}

class BadRequest(message: String) : RuntimeException(message)

/** One request being answered: the request, the state, and the user it speaks for. */
class Call(val req: Request, val s: State, val server: FlapServer) {
    val uid: String = req.uid
    val views = Views(s, req.base, uid)
    val me: Account? = s.account(uid)

    /** Whose favorites and carousel: the signed-in user, else the device. */
    val owner: String = if (me != null) uid else "device:${req.udid}"

    fun need(name: String): String = req.param(name)?.takeIf { it.isNotEmpty() } ?: throw BadRequest("missing parameter $name")
}

typealias Handler = (Call) -> Response

/** The endpoints by path: "group/name" for v1/<group>/<name>/<uid>, or a first path segment. */
class Routes {
    private val api = HashMap<String, Handler>()
    private val roots = HashMap<String, Handler>()

    /** v1/[path]/{uid}; answers any method (the app sends some calls both as GET and as POST). */
    fun api(path: String, handler: Handler) {
        api[path] = handler
    }

    /** Any path whose first segment is [segment]. */
    fun root(segment: String, handler: Handler) {
        roots[segment] = handler
    }

    fun dispatch(call: Call): Response {
        val seg = call.req.segments
        if (seg.firstOrNull() == "v1" && seg.size >= 3) {
            api["${seg[1]}/${seg[2]}"]?.let { return it(call) }
            api[seg[1]]?.let { return it(call) }
        }
        val first = seg.firstOrNull() ?: ""
        roots[first]?.let { return it(call) }
        if (first.startsWith("@")) roots["@"]?.let { return it(call) }
        return Response.notFound("/" + call.req.path)
    }
}
