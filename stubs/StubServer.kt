// A stand-in for the app's music server, for local runs and tests. It answers every MusicApi call
// (http://music.example/api.php/?api=...) and the update check (http://updates.example//api.php),
// and serves the files those answers point to (http://music.example/files/...). It listens on
// plain HTTP on 127.0.0.1 and also works as an HTTP proxy: the app keeps its own URLs and reaches
// it through the JVM's http.proxyHost / http.proxyPort. Requests are matched on the path and query,
// the host is ignored. Its catalogue is stubs/catalog.json; users, sessions, favourites, history,
// playlists and uploads live in memory while it runs. It sends no mail: verification codes are
// printed on its console.
// Run alone: StubServer().start(port), or main(port [latestVersion] [force]).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val stub = StubServer(args.getOrNull(1) ?: "1.1.9", args.getOrNull(2) == "force")
    println("stub music server on 127.0.0.1:${stub.start(port)} (use it as the HTTP proxy)")
}

class StubServer(val latestVersion: String = "1.1.9", val forceUpdate: Boolean = false) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val catalog = Catalog.load()
    private val lock = Any()
    private val users = LinkedHashMap<String, Account>()          // username -> account
    private val sessions = ConcurrentHashMap<String, Account>()    // feiniao_session -> account
    private val codes = ConcurrentHashMap<String, String>()        // email/username -> last code
    private val uploads = ConcurrentHashMap<String, Pair<String, ByteArray>>() // name -> type, bytes
    private var nextId = 100

    class Account(val id: String, val username: String, var password: String) {
        var nickname = username
        var avatar = ""
        var email = ""
        val favorites = mutableListOf<JsonObject>()
        val history = mutableListOf<JsonObject>()
        val playlists = mutableListOf<MyList>()
    }

    class MyList(val id: String, var name: String, var desc: String, var cover: String, val songs: MutableList<JsonObject>)

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s; pool = p
        return s.address.port
    }

    fun stop() {
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    fun lastCode(target: String): String? = codes[target]

    // ---------------------------------------------------------------- HTTP

    private class Reply(val status: Int, val type: String, val body: ByteArray, val cookie: String? = null)

    private fun handle(ex: HttpExchange) {
        pendingCookie.set(null)
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, "text/plain", (e.toString()).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(reply.status, if (head) -1 else if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (!head && reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        // A proxied request carries an absolute URI (http://music.example/...); a direct one only a
        // path. "//api.php" read as a plain path would parse as a host, so the raw text is used.
        val raw = ex.requestURI.toString().replace(Regex("^[a-zA-Z]+://[^/]*"), "")
        val path = raw.substringBefore('?')
        val query = parseQuery(raw.substringAfter('?', ""))
        val bytes = ex.requestBody.use { it.readBytes() }
        return when {
            "/files/" in path -> serveFile(path.substringAfter("/files/"))
            query["api"] != null -> json(api(ex, query["api"]!!, query, bytes))
            query["version"] != null -> json(checkUpdate(query["version"]!!))
            else -> Reply(404, "text/plain", "not found".toByteArray())
        }
    }

    private fun parseQuery(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private val pendingCookie = ThreadLocal<String?>()    // Set-Cookie for the reply being built

    private fun json(o: JsonObject): Reply = Reply(200, "application/json; charset=utf-8", o.toString().toByteArray(), pendingCookie.get().also { pendingCookie.set(null) })

    // ---------------------------------------------------------------- JSON helpers

    private fun ok(msg: String = "success", vararg pairs: Pair<String, JsonElement>) =
        JsonObject(linkedMapOf<String, JsonElement>("code" to JsonPrimitive(200), "msg" to JsonPrimitive(msg)) + pairs)

    private fun fail(code: Int, msg: String) = JsonObject(mapOf("code" to JsonPrimitive(code), "msg" to JsonPrimitive(msg)))

    private fun arr(list: List<JsonElement>) = JsonArray(list)

    private fun JsonObject.s(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

    private fun pagination(page: Int, total: Int, size: Int) = buildJsonObject {
        put("current_page", page); put("total_pages", maxOf(1, (total + size - 1) / size))
    }

    private fun <T> List<T>.page(p: Int, size: Int): List<T> = drop((maxOf(p, 1) - 1) * size).take(size)

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun newCode(target: String): String {
        val code = (100000..999999).random().toString()
        codes[target] = code
        println("[stub] no mail is sent: the verification code for $target is $code")
        return code
    }

    // ---------------------------------------------------------------- API

    private fun api(ex: HttpExchange, name: String, q: Map<String, String>, bytes: ByteArray): JsonObject {
        val isJson = ex.requestHeaders.getFirst("Content-Type")?.contains("json") == true
        val body = if (isJson && bytes.isNotEmpty()) Json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject else JsonObject(emptyMap())
        val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("feiniao_session=") }?.substringAfter('=')
        val me = sid?.let { sessions[it] }
        synchronized(lock) {
            publicApi(name, q, body)?.let { return it }
            return when (name) {
                "login", "register" -> login(name, body)
                "send_forgot_password_code" -> {
                    val email = body.s("email")
                    val acc = users.values.firstOrNull { it.email == email } ?: users[email]
                    if (acc == null) fail(404, "该邮箱未绑定账号") else { newCode(email); ok("验证码已发送（本地服务不发邮件，验证码见控制台）") }
                }
                "reset_password_with_code" -> {
                    // The email finds the account; the code must be the last one sent to it.
                    val email = body.s("email")
                    val acc = users.values.firstOrNull { it.email == email } ?: users[email]
                    if (acc == null || codes[email] != body.s("code")) fail(400, "验证码错误") else {
                        acc.password = body.s("new_password"); ok("密码已重置")
                    }
                }
                else -> if (me == null) fail(401, "请先登录") else userApi(me, sid, name, body, ex, bytes)
            }
        }
    }

    private fun userJson(a: Account) = buildJsonObject {
        put("id", a.id); put("username", a.username); put("nickname", a.nickname); put("avatar", a.avatar); put("email", a.email)
    }

    private fun login(name: String, body: JsonObject): JsonObject {
        val user = body.s("username").trim()
        val pass = body.s("password")
        if (user.isEmpty() || pass.isEmpty()) return fail(400, "请填写用户名和密码")
        val acc = if (name == "register") {
            if (users.containsKey(user)) return fail(409, "用户名已被注册")
            Account((nextId++).toString(), user, pass).also { users[user] = it }
        } else {
            users[user]?.takeIf { it.password == pass } ?: return fail(401, "用户名或密码错误")
        }
        val sid = UUID.randomUUID().toString()
        sessions[sid] = acc
        pendingCookie.set("feiniao_session=$sid; Path=/; HttpOnly")
        return ok(if (name == "register") "注册成功" else "登录成功", "user" to userJson(acc))
    }

    private fun userApi(me: Account, sid: String?, name: String, body: JsonObject, ex: HttpExchange, bytes: ByteArray): JsonObject = when (name) {
        "logout" -> {
            sessions.remove(sid)
            pendingCookie.set("feiniao_session=; Path=/; Max-Age=0")
            ok("已退出登录")
        }
        "user" -> ok("success", "user" to userJson(me))
        "update_profile" -> {
            body.s("nickname").takeIf { it.isNotBlank() }?.let { me.nickname = it }
            (body["avatar"] as? JsonPrimitive)?.contentOrNull?.let { me.avatar = it }
            ok("更新成功", "user" to userJson(me))
        }
        "change_password" ->
            if (body.s("old_password") != me.password) fail(400, "原密码错误")
            else { me.password = body.s("new_password"); ok("密码修改成功") }
        "upload" -> upload(ex.requestHeaders.getFirst("Content-Type").orEmpty(), bytes)
        "send_verification_code" -> { newCode(body.s("email")); ok("验证码已发送（本地服务不发邮件，验证码见控制台）") }
        "bind_email" -> {
            val email = body.s("email")
            if (email.isEmpty() || codes[email] != body.s("code")) fail(400, "验证码错误")
            else { me.email = email; ok("绑定成功") }
        }
        "favorites" -> ok("success", "data" to arr(me.favorites))
        "toggle_favorite" -> {
            val id = body.s("item_id"); val type = body.s("type")
            val had = me.favorites.removeAll { it.s("item_id") == id && it.s("type") == type }
            if (!had) me.favorites.add(0, buildJsonObject {
                put("type", type); put("item_id", id); put("data", body["data"] ?: JsonObject(emptyMap())); put("created_at", now())
            })
            ok(if (had) "已取消收藏" else "已收藏", "favorite" to JsonPrimitive(!had))
        }
        "history" -> ok("success", "data" to arr(me.history))
        "add_history" -> {
            val id = body.s("item_id")
            me.history.removeAll { it.s("item_id") == id }
            me.history.add(0, buildJsonObject {
                put("id", (nextId++).toString()); put("user_id", me.id); put("type", body.s("type")); put("item_id", id)
                put("data", body["data"] ?: JsonObject(emptyMap())); put("played_at", now())
            })
            ok("已记录")
        }
        "delete_history" -> {
            val id = body.s("history_id").ifEmpty { body.s("id") }
            val removed = me.history.removeAll { it.s("id") == id } || me.history.removeAll { it.s("item_id") == body.s("item_id") }
            if (removed) ok("已删除") else fail(404, "记录不存在")
        }
        "clear_history" -> { me.history.clear(); ok("已清空") }
        "playlists" -> ok("success", "data" to arr(me.playlists.map { myListJson(it) }))
        "create_playlist" -> {
            if (body.s("name").isBlank()) fail(400, "请填写歌单名称") else {
                val l = MyList((nextId++).toString(), body.s("name"), body.s("desc"), body.s("cover"), mutableListOf())
                me.playlists.add(0, l)
                ok("创建成功", "playlist" to myListJson(l))
            }
        }
        "import_kuwo_playlist" -> {
            // An id, or a link holding it: the first run of digits that is a catalogue playlist.
            val pl = Regex("\\d+").findAll(body.s("playlist_id")).mapNotNull { catalog.playlist(it.value) }.firstOrNull()
            if (pl == null) fail(404, "未找到歌单") else {
                val l = MyList((nextId++).toString(), pl.s("name"), pl.s("desc"), cover("pl-" + pl.s("id")),
                    catalog.ids(pl).mapNotNull { catalog.song(it) }.map { songJson(it) }.toMutableList())
                me.playlists.add(0, l)
                ok("导入成功", "playlist" to myListJson(l))
            }
        }
        else -> {
            val l = me.playlists.firstOrNull { it.id == body.s("playlist_id") }
            if (l == null) fail(404, "歌单不存在") else when (name) {
                "delete_playlist" -> { me.playlists.remove(l); ok("已删除") }
                "update_playlist_cover" -> { l.cover = body.s("cover"); ok("封面已更新") }
                "update_playlist_info" -> {
                    if (body.s("name").isBlank()) fail(400, "请填写歌单名称")
                    else { l.name = body.s("name"); l.desc = body.s("desc"); ok("已更新", "playlist" to myListJson(l)) }
                }
                "add_to_playlist" -> {
                    val song = body["song"]?.jsonObject ?: JsonObject(emptyMap())
                    val known = catalog.song(song.s("id"))
                    if (l.songs.any { sameSong(it, song.s("id")) }) fail(409, "歌曲已在歌单中") else {
                        l.songs.add(if (known != null) songJson(known, song.s("source").ifEmpty { "酷我音乐" })
                        else buildJsonObject { song.forEach { (k, v) -> put(k, v) }; put("pic", song.s("cover")) })
                        ok("已添加")
                    }
                }
                "remove_from_playlist" ->
                    if (l.songs.removeAll { sameSong(it, body.s("song_id")) }) ok("已移除") else fail(404, "歌曲不在歌单中")
                else -> fail(404, "未知接口: $name")
            }
        }
    }

    private fun sameSong(s: JsonObject, id: String) = s.s("id") == id || Catalog.stableId(s.s("id")).toString() == id

    private fun myListJson(l: MyList) = buildJsonObject {
        put("id", l.id); put("name", l.name); put("description", l.desc); put("desc", l.desc); put("cover", l.cover)
        put("songs", arr(l.songs)); put("is_public", false)
    }

    private fun upload(contentType: String, bytes: ByteArray): JsonObject {
        // One multipart part ("file"): its headers end at the first blank line, its data at the
        // closing boundary. ISO-8859-1 keeps one char per byte so indices match the bytes.
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return fail(400, "没有文件")
        val text = String(bytes, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return fail(400, "没有文件")
        val end = text.indexOf("\r\n--$boundary", start).takeIf { it >= 0 } ?: return fail(400, "没有文件")
        val headers = text.substring(0, start)
        val data = bytes.copyOfRange(start + 4, end)
        if (data.isEmpty()) return fail(400, "文件为空")
        val ext = Regex("filename=\"[^\"]*\\.(\\w+)\"").find(headers)?.groupValues?.get(1) ?: "bin"
        val type = Regex("Content-Type: *([^\\r\\n]+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
        // It takes pictures only (avatars and playlist covers).
        if (!type.startsWith("image/")) return fail(415, "只能上传图片")
        val file = "${UUID.randomUUID()}.$ext"
        uploads[file] = type to data
        return ok("上传成功", "url" to JsonPrimitive(FILES + "upload/$file"))
    }

    // Calls that need no session: the catalogue.
    private fun publicApi(name: String, q: Map<String, String>, body: JsonObject): JsonObject? {
        val pn = (q["pn"] ?: q["p"])?.toIntOrNull() ?: 1
        val key = (q["key"] ?: q["msg"]).orEmpty().trim()
        return when (name) {
            "recommend" -> {
                val all = catalog.songs
                ok("success", "data" to arr(all.page(pn, 6).map { songJson(it) }), "pagination" to pagination(pn, all.size, 6))
            }
            "search_with_source" -> {
                val source = q["source"] ?: "酷我音乐"
                val all = catalog.search(key, source)
                ok("success", "data" to buildJsonObject {
                    put("songs", arr(all.page(pn, 5).map { songJson(it, source) })); put("hasMore", pn * 5 < all.size)
                })
            }
            "search_suggest" -> ok("success", "data" to arr(
                catalog.songs.flatMap { listOf(it.s("name"), it.s("artist")) }.distinct()
                    .filter { key.isNotEmpty() && it.contains(key, true) }.take(5).map { JsonPrimitive(it) }))
            "get_song_with_source" -> {
                val song = catalog.song(q["id"].orEmpty()) ?: return JsonObject(mapOf("pic" to JsonPrimitive(""), "data" to JsonArray(emptyList())))
                JsonObject(mapOf("code" to JsonPrimitive(200), "pic" to JsonPrimitive(cover("song-" + song.s("id"))), "data" to qualities(song)))
            }
            "share_info" -> {
                val song = catalog.song(q["id"].orEmpty()) ?: return fail(404, "歌曲不存在")
                ok("success", "data" to qualities(song), "name" to song["name"]!!, "artist" to song["artist"]!!,
                    "pic" to JsonPrimitive(cover("song-" + song.s("id"))))
            }
            "get_lyrics_with_source" -> {
                val song = catalog.song(q["id"].orEmpty()) ?: return JsonObject(mapOf("msg" to JsonPrimitive("暂无歌词"), "gc" to JsonPrimitive("")))
                JsonObject(mapOf("msg" to JsonPrimitive("success"), "gc" to song["lrc"]!!))
            }
            "playlist_home" -> ok("success", "data" to arr(catalog.playlists.page(pn, 4).mapIndexed { i, p -> playlistJson(p, i, pn, 4) }),
                "pagination" to pagination(pn, catalog.playlists.size, 4))
            "search_playlist" -> {
                val all = catalog.playlists.filter { p -> listOf("name", "desc", "tag").any { p.s(it).contains(key, true) } }
                ok("success", "data" to buildJsonObject {
                    put("total", all.size.toString()); put("list", arr(all.page(pn, 4).mapIndexed { i, p -> playlistJson(p, i, pn, 4) }))
                })
            }
            "playlist_detail" -> {
                val p = catalog.playlist(q["pid"].orEmpty()) ?: return fail(404, "歌单不存在")
                val songs = catalog.ids(p).mapNotNull { catalog.song(it) }
                ok("success", "data" to arr(songs.page(pn, 5).map { songJson(it) }), "pagination" to pagination(pn, songs.size, 5),
                    "playlist_info" to buildJsonObject {
                        put("pid", p.s("id").toLong()); put("img", cover("pl-" + p.s("id"))); put("userName", p.s("uname"))
                        put("uPic", cover("user-" + p.s("uname"))); put("name", p.s("name")); put("total_songs", songs.size)
                        put("listencnt", p["listencnt"]!!.jsonPrimitive.int); put("tag", p.s("tag"))
                    })
            }
            "mv_home" -> ok("success", "data" to arr(catalog.mvs.page(pn, 4).mapIndexed { i, m -> mvJson(m, i, pn, 4) }),
                "pagination" to pagination(pn, catalog.mvs.size, 4),
                "playlist_info" to buildJsonObject { put("pid", 0); put("total_mvs", catalog.mvs.size) })
            "search_mv" -> {
                val all = catalog.searchMv(key)
                ok("success", "data" to arr(all.page(pn, 4).mapIndexed { i, m -> mvJson(m, i, pn, 4) }), "pagination" to pagination(pn, all.size, 4))
            }
            "get_mv_detail" -> {
                // The n-th (from 1) MV on page p of the search for msg; home MVs send their artist
                // and the n of their place among that artist's MVs.
                val all = catalog.searchMv(key)
                val n = q["n"]?.toIntOrNull() ?: 1
                val mv = all.page(pn, 4).getOrNull(n - 1) ?: all.getOrNull(n - 1) ?: return fail(404, "未找到MV")
                ok("success", "name" to mv["name"]!!, "artist" to mv["artist"]!!, "cover" to JsonPrimitive(cover("mv-" + mv.s("id"))),
                    "play_url" to JsonPrimitive(FILES + "mv/${mv.s("id")}.wav"), "search_id" to mv["id"]!!)
            }
            else -> null
        }
    }

    private fun checkUpdate(version: String): JsonObject {
        val newer = Catalog.newer(latestVersion, version)
        return ok("success", "data" to buildJsonObject {
            put("current_version", version); put("latest_version", latestVersion); put("need_update", newer)
            put("force_update", newer && forceUpdate)
            put("update_content", if (newer) "新版本 $latestVersion：修复问题，提升体验" else "已是最新版本")
            put("download_url", "http://updates.example/files/app-$latestVersion.apk")
        })
    }

    // ---------------------------------------------------------------- JSON of catalogue items

    private fun cover(key: String) = FILES + "cover/$key.png"

    private fun songJson(s: JsonObject, source: String? = null) = buildJsonObject {
        val id = s.s("id")
        val numeric = id.toLongOrNull()
        if (numeric != null) { put("rid", numeric); put("id", numeric) } else { put("rid", id); put("id", id) }
        put("name", s.s("name")); put("artist", s.s("artist"))
        put("pic", cover("song-$id")); put("cover", cover("song-$id"))
        put("duration", Media.TONE_SECONDS); put("type", "song"); put("source", source ?: catalog.sourceOf(id)); put("api_id", id)
    }

    private fun qualities(song: JsonObject) = arr(song["qualities"]!!.jsonArray.map { q ->
        val type = q.jsonPrimitive.content
        buildJsonObject {
            put("url", FILES + "audio/${song.s("id")}/$type.wav")
            put("ts", when (type) { "m4a", "ogg" -> "标准音质"; "mp3" -> "高品音质"; else -> "无损音质" })
            put("size", "%.1fKB".format(Media.tone(song.s("id"), type).size / 1024.0)); put("type", type)
        }
    })

    private fun playlistJson(p: JsonObject, i: Int, page: Int, size: Int) = buildJsonObject {
        val n = catalog.ids(p).size.toString()
        put("id", p.s("id")); put("name", p.s("name")); put("img", cover("pl-" + p.s("id"))); put("uname", p.s("uname"))
        put("uid", abs(p.s("uname").hashCode()).toString()); put("favorcnt", (p["listencnt"]!!.jsonPrimitive.int / 10).toString())
        put("listencnt", p.s("listencnt")); put("total", n); put("total_songs", n); put("desc", p.s("desc"))
        put("index", i + 1); put("global_index", (page - 1) * size + i + 1)
    }

    private fun mvJson(m: JsonObject, i: Int, page: Int, size: Int) = buildJsonObject {
        put("name", m.s("name")); put("artist", m.s("artist")); put("pic", cover("mv-" + m.s("id")))
        put("duration", Media.TONE_SECONDS); put("songTimeMinutes", "00:0${Media.TONE_SECONDS}")
        put("mvPlayCnt", m["playCnt"]!!.jsonPrimitive.int); put("artistid", abs(m.s("artist").hashCode()).toLong())
        put("search_id", m.s("id").toLong()); put("detail_page", "http://music.example/mv/${m.s("id")}")
        put("index", catalog.searchMv(m.s("artist")).indexOf(m) + 1); put("global_index", (page - 1) * size + i + 1)
    }

    // ---------------------------------------------------------------- files

    private fun serveFile(name: String): Reply {
        val parts = name.split('/')
        return when (parts[0]) {
            // audio/<song id>/<quality type>.wav: a short tone, different for each song and quality
            "audio" -> catalog.song(parts.getOrElse(1) { "" })?.let { Reply(200, "audio/wav", Media.tone(it.s("id"), parts.getOrElse(2) { "" }.substringBefore('.'))) }
            // mv/<mv id>.wav: a tiny WAV stands in for the video; ExoPlayer plays it as an audio-only stream
            "mv" -> catalog.mvs.firstOrNull { it.s("id") == parts.getOrElse(1) { "" }.substringBefore('.') }?.let { Reply(200, "audio/wav", Media.tone("mv" + it.s("id"), "mv")) }
            // cover/<key>.png: one solid colour chosen by the key
            "cover" -> Reply(200, "image/png", Media.png(parts.getOrElse(1) { "" }.substringBefore('.')))
            "upload" -> uploads[parts.getOrElse(1) { "" }]?.let { Reply(200, it.first, it.second) }
            else -> null
        } ?: Reply(404, "text/plain", "not found".toByteArray())
    }

    companion object {
        const val FILES = "http://music.example/files/"
    }
}

/** The catalogue from catalog.json (on the test class path, or stubs/catalog.json from the project root). */
class Catalog(root: JsonObject) {
    val songs: List<JsonObject> = root["songs"]!!.jsonArray.map { it.jsonObject }
    val playlists: List<JsonObject> = root["playlists"]!!.jsonArray.map { it.jsonObject }
    val mvs: List<JsonObject> = root["mvs"]!!.jsonArray.map { it.jsonObject }
    private val sources: Map<String, List<String>> = root["sources"]!!.jsonObject.mapValues { e -> e.value.jsonArray.map { it.jsonPrimitive.content } }

    /** By its id, or by the stable number the app makes of a non-numeric id. */
    fun song(id: String): JsonObject? = songs.firstOrNull { it.str("id") == id || stableId(it.str("id")).toString() == id }
    fun playlist(id: String): JsonObject? = playlists.firstOrNull { it.str("id") == id }
    fun ids(p: JsonObject): List<String> = p["songs"]!!.jsonArray.map { it.jsonPrimitive.content }
    fun sourceOf(id: String): String = sources.entries.firstOrNull { id in it.value }?.key ?: "酷我音乐"

    fun search(key: String, source: String): List<JsonObject> = sources[source].orEmpty().mapNotNull { song(it) }
        .filter { key.isNotEmpty() && (it.str("name").contains(key, true) || it.str("artist").contains(key, true)) }

    fun searchMv(key: String): List<JsonObject> =
        mvs.filter { key.isNotEmpty() && (it.str("name").contains(key, true) || it.str("artist").contains(key, true)) }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

    companion object {
        fun load(): Catalog {
            val text = Catalog::class.java.getResourceAsStream("/catalog.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: File("stubs/catalog.json").readText()
            return Catalog(Json.parseToJsonElement(text).jsonObject)
        }

        /** The number the app's SongIdRegistry gives a non-numeric id (it sends that number back as item/song id). */
        fun stableId(raw: String): Long = raw.trim().toLongOrNull() ?: abs(raw.trim().hashCode().toLong()).coerceAtLeast(1L)

        /** True when [latest] is a higher dotted version than [current]. */
        fun newer(latest: String, current: String): Boolean {
            val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
            val b = current.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}
