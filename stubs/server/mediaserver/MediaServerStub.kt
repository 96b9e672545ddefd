// Stand-in for the self-hosted media server (the "GIF wall") that the app is a client of and that
// is not in this repository: a small in-memory server on okhttp's MockWebServer, serving the
// endpoints that data/api/JalneNorApi names with answers computed from its state (cookie sessions,
// paging, sorting, search, favorites, tags, folders, uploads, deletes, the sync feed, RabaDump and
// the app update). Seeded from code; tests and the run start it on 127.0.0.1 on a free port.
package mediaserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class MediaServerStub : Dispatcher() {

    class Item(
        val id: Int,
        var name: String,
        val mediaType: String,
        val mime: String,
        val bytes: ByteArray,
        var folderId: Int?,
        var isFavorite: Boolean = false,
        val tags: MutableList<String> = mutableListOf(),
        var changedAt: Long = 0,
        val createdAt: String = "2026-01-01T00:00:00Z",
    )

    class Folder(val id: Int, val name: String, val parentId: Int?)

    class DumpItem(val url: String, val type: String, val postId: Int, var savedGifId: Int? = null)

    private val gson = Gson()
    private val server = MockWebServer()
    private val sessions = mutableSetOf<String>()
    val items = linkedMapOf<Int, Item>()
    val folders = mutableListOf<Folder>()
    val dump = mutableListOf<DumpItem>()
    private val deletedAt = linkedMapOf<Int, Long>()
    private var clock = 0L
    private var nextId = 1
    var storageLimitBytes = 50L * 1024 * 1024
    var releaseVersionCode = 2L
    val apk: ByteArray = ByteArray(4096) { (it % 251).toByte() }
    /** When false every API call answers 503, for tests of the app's error paths. */
    var available = true

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): MediaServerStub {
        seed()
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    private fun tick() = ++clock

    fun addItem(name: String, mime: String, bytes: ByteArray, folderId: Int? = null): Item {
        val type = when {
            mime.startsWith("video/") -> "video"
            mime == "image/gif" -> "gif"
            else -> "image"
        }
        val item = Item(nextId++, name, type, mime, bytes, folderId, changedAt = tick())
        items[item.id] = item
        return item
    }

    private fun seed() {
        folders += Folder(1, "Animals", null)
        folders += Folder(2, "Memes", null)
        folders += Folder(3, "Cats", 1)
        val colors = listOf(0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1, 0xFB8C00, 0x6D4C41, 0x546E7A, 0xD81B60)
        colors.forEachIndexed { i, rgb ->
            val folder = when (i % 4) { 1 -> 1; 2 -> 3; else -> null }
            addItem("picture_${i + 1}.png", "image/png", png(16, 16, rgb), folder)
        }
        addItem("dance.gif", "image/gif", gif(0x3949AB), 2)
        addItem("party.gif", "image/gif", gif(0xC0CA33), null)
        addItem("clip.mp4", "video/mp4", ByteArray(64) { it.toByte() }, null)
        items.getValue(1).apply { isFavorite = true; tags += listOf("red", "bright") }
        items.getValue(2).apply { tags += "green" }
        items.getValue(11).apply { isFavorite = true; tags += listOf("funny", "bright") }
        listOf("gif", "image", "video", "image", "gif").forEachIndexed { i, type ->
            val ext = mapOf("gif" to "gif", "image" to "png", "video" to "mp4").getValue(type)
            dump += DumpItem("https://dump.example/post/${100 + i}/media_$i.$ext", type, 100 + i)
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val segments = url.pathSegments
        val method = request.method
        if (!available) return json(503, mapOf("error" to "Service unavailable"))
        if (method == "POST" && path == "/api/auth/login") return login(request)
        // Media files are plain links, as the video player sends no session cookie; the API and the
        // APK download keep the session check below.
        if (method == "GET" && segments[0] in setOf("files", "thumbs", "optimized")) return synchronized(this) {
            items[segments.getOrNull(1)?.toIntOrNull()]?.let { bytes(it.bytes, it.mime) } ?: notFound()
        }
        val token = request.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
        if (token == null || token !in sessions) return json(401, mapOf("error" to "Not logged in"))
        val id = segments.getOrNull(2)?.toIntOrNull()
        return synchronized(this) {
            when {
                method == "GET" && path == "/api/auth/me" -> json(200, mapOf(
                    "id" to 1, "username" to USERNAME, "isAdmin" to true,
                    "storageUsedBytes" to items.values.sumOf { it.bytes.size.toLong() },
                    "storageLimitBytes" to storageLimitBytes,
                ))
                method == "GET" && path == "/api/gifs" -> listGifs(request)
                method == "GET" && path == "/api/gifs/tags" -> json(200, mapOf("tags" to tagCounts()))
                method == "GET" && path == "/api/gifs/sync" -> syncFeed(request)
                method == "POST" && path == "/api/gifs/bulk-delete" -> {
                    val ids = body(request).getAsJsonArray("ids").map { it.asInt }
                    val deleted = ids.count { delete(it) }
                    json(200, mapOf("success" to true, "deleted" to deleted))
                }
                method == "POST" && path == "/api/gifs/upload" -> upload(request)
                segments.size >= 3 && segments[0] == "api" && segments[1] == "gifs" && id != null -> gifAction(request, id, segments)
                method == "GET" && path == "/api/folders" -> listFolders(url.queryParameter("parent_id")?.toIntOrNull())
                method == "GET" && path == "/api/rabadump/media" -> dumpMedia(request)
                method == "POST" && path == "/api/rabadump/save" -> dumpSave(request)
                method == "GET" && path == "/api/rabadump/img" -> dumpImage(request)
                method == "GET" && path == "/api/app/android/latest" -> json(200, mapOf(
                    "platform" to "android", "packageName" to "com.jalnenor.sync",
                    "versionCode" to releaseVersionCode, "versionName" to "$releaseVersionCode.0",
                    "apkUrl" to "/downloads/jalnenor-sync.apk", "sizeBytes" to apk.size,
                    "updatedAt" to "2026-12-01T00:00:00Z", "releaseNotes" to listOf("Faster sync"),
                ))
                method == "GET" && path == "/downloads/jalnenor-sync.apk" ->
                    bytes(apk, "application/vnd.android.package-archive")
                else -> notFound()
            }
        }
    }

    private fun login(request: RecordedRequest): MockResponse {
        val body = body(request)
        if (body.get("username")?.asString != USERNAME || body.get("password")?.asString != PASSWORD) {
            return json(401, mapOf("error" to "Invalid username or password"))
        }
        val token = UUID.randomUUID().toString()
        synchronized(this) { sessions += token }
        // Remember me keeps the session across app restarts; otherwise it ends with the app.
        val maxAge = if (body.get("rememberMe")?.asBoolean != false) "; Max-Age=2592000" else ""
        return json(200, mapOf("success" to true, "user" to mapOf("id" to 1, "username" to USERNAME, "isAdmin" to true)))
            .addHeader("Set-Cookie", "session=$token; Path=/; HttpOnly$maxAge")
    }

    private fun gifJson(item: Item): Map<String, Any?> = mapOf(
        "id" to item.id,
        "file_hash" to "%08x".format(item.bytes.contentHashCode()),
        "url" to "/files/${item.id}/${item.name}",
        "thumbnailUrl" to "/thumbs/${item.id}",
        "optimizedUrl" to if (item.mediaType == "gif") "/optimized/${item.id}" else null,
        "shareUrl" to "/api/gifs/${item.id}/share-file",
        "original_name" to item.name,
        "mediaType" to item.mediaType,
        "file_size" to item.bytes.size,
        "width" to 16,
        "height" to 16,
        "created_at" to item.createdAt,
        "folder_id" to item.folderId,
        "isFavorite" to item.isFavorite,
        "tags" to item.tags,
    )

    private fun listGifs(request: RecordedRequest): MockResponse {
        val q = request.requestUrl!!
        val page = q.queryParameter("page")?.toIntOrNull() ?: 1
        val limit = q.queryParameter("limit")?.toIntOrNull() ?: 40
        val search = q.queryParameter("search")
        val folderId = q.queryParameter("folder_id")?.toIntOrNull()
        val tag = q.queryParameter("tag")
        var list = items.values.filter { item ->
            (search == null || item.name.contains(search, ignoreCase = true)) &&
                (folderId == null || item.folderId == folderId) &&
                (q.queryParameter("favorites") != "1" || item.isFavorite) &&
                (tag == null || tag in item.tags)
        }
        list = when (q.queryParameter("sort")) {
            "oldest" -> list.sortedBy { it.id }
            "name" -> list.sortedBy { it.name.lowercase() }
            "size" -> list.sortedByDescending { it.bytes.size }
            else -> list.sortedByDescending { it.id }
        }
        // `order` names the direction outright; without it each sort keeps its natural one.
        val natural = if (q.queryParameter("sort") in setOf("oldest", "name")) "asc" else "desc"
        if (q.queryParameter("order").let { it != null && it != natural }) list = list.reversed()
        val pages = maxOf(1, (list.size + limit - 1) / limit)
        val slice = list.drop((page - 1) * limit).take(limit)
        return json(200, mapOf("gifs" to slice.map(::gifJson), "total" to list.size, "page" to page, "pages" to pages))
    }

    private fun gifAction(request: RecordedRequest, id: Int, segments: List<String>): MockResponse {
        val item = items[id] ?: return notFound()
        val action = segments.getOrNull(3)
        return when {
            request.method == "GET" && action == null -> json(200, gifJson(item))
            request.method == "DELETE" && action == null -> json(200, mapOf("success" to delete(id)))
            request.method == "POST" && action == "favorite" -> {
                item.isFavorite = !item.isFavorite
                item.changedAt = tick()
                json(200, mapOf("isFavorite" to item.isFavorite))
            }
            request.method == "POST" && action == "tags" -> {
                body(request).getAsJsonArray("tags").map { it.asString.trim() }
                    .filter { it.isNotEmpty() && it !in item.tags }
                    .forEach { item.tags += it }
                item.changedAt = tick()
                json(200, mapOf("success" to true, "tags" to item.tags))
            }
            request.method == "GET" && action == "share-file" -> bytes(item.bytes, item.mime)
                .addHeader("Content-Disposition", "attachment; filename=\"${item.name}\"")
            else -> notFound()
        }
    }

    private fun delete(id: Int): Boolean {
        items.remove(id) ?: return false
        deletedAt[id] = tick()
        return true
    }

    private fun tagCounts() = items.values.flatMap { it.tags }.groupingBy { it }.eachCount()
        .entries.sortedBy { it.key }.map { mapOf("name" to it.key, "count" to it.value) }

    // Changes and deletions after `since`, oldest first, `limit` at a time; the cursor is the
    // time of the last one handed out while more remain.
    private fun syncFeed(request: RecordedRequest): MockResponse {
        val since = request.requestUrl!!.queryParameter("since")?.toLongOrNull() ?: 0L
        val limit = request.requestUrl!!.queryParameter("limit")?.toIntOrNull() ?: 200
        val events = (items.values.map { it.changedAt to it } + deletedAt.map { (id, at) -> at to id })
            .filter { it.first > since }
            .sortedBy { it.first }
        val page = events.take(limit)
        val hasMore = events.size > limit
        return json(200, mapOf(
            "gifs" to page.mapNotNull { it.second as? Item }.map(::gifJson),
            "deleted" to page.mapNotNull { it.second as? Int },
            "serverTime" to (if (hasMore) page.last().first else clock).toString(),
            "hasMore" to hasMore,
        ))
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaTypeOrNull()!!.parameter("boundary")!!
        var folderId: Int? = null
        val files = mutableListOf<Triple<String, String, ByteArray>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val content = part.body.readByteArray()
                when (name) {
                    "folder_id" -> folderId = String(content).trim().toIntOrNull()
                    "file" -> files += Triple(fileName ?: "upload", part.headers["Content-Type"] ?: "", content)
                }
            }
        }
        val results = files.map { (name, mime, content) ->
            when {
                !mime.startsWith("image/") && !mime.startsWith("video/") ->
                    mapOf("name" to name, "success" to false, "error" to "Unsupported file type: $mime")
                folderId != null && folders.none { it.id == folderId } ->
                    mapOf("name" to name, "success" to false, "error" to "Folder not found")
                else -> {
                    val item = addItem(name, mime, content, folderId)
                    mapOf("id" to item.id, "name" to name, "success" to true)
                }
            }
        }
        return json(200, mapOf("results" to results))
    }

    private fun listFolders(parentId: Int?) = json(200, mapOf("folders" to folders.filter { it.parentId == parentId }.map { f ->
        mapOf(
            "id" to f.id, "name" to f.name, "parent_id" to f.parentId,
            "gif_count" to items.values.count { it.folderId == f.id },
            "subfolder_count" to folders.count { it.parentId == f.id },
        )
    }))

    private fun dumpMedia(request: RecordedRequest): MockResponse {
        val q = request.requestUrl!!
        val filter = q.queryParameter("filter")
        val list = dump.filter { filter == null || it.type == filter }
        val offset = q.queryParameter("offset")?.toIntOrNull() ?: 0
        val limit = q.queryParameter("limit")?.toIntOrNull() ?: 100
        return json(200, mapOf(
            "media" to list.drop(offset).take(limit).map { d ->
                mapOf(
                    "url" to d.url, "filename" to d.url.substringAfterLast('/'), "type" to d.type,
                    "author" to "poster${d.postId % 3}", "post_date" to "2026-11-0${d.postId % 9 + 1}",
                    "post_id" to d.postId, "is_saved" to (d.savedGifId != null), "saved_gif_id" to d.savedGifId,
                    "width" to 16, "height" to 16,
                )
            },
            "total" to list.size,
            "lastFetch" to "2026-12-01T00:00:00Z",
        ))
    }

    private fun dumpSave(request: RecordedRequest): MockResponse {
        val url = body(request).get("url").asString
        val d = dump.firstOrNull { it.url == url } ?: return json(404, mapOf("success" to false, "error" to "Not found"))
        d.savedGifId?.takeIf { it in items }?.let { return json(200, mapOf("success" to false, "error" to "Already saved", "existingId" to it)) }
        val name = url.substringAfterLast('/')
        val item = addItem(name, dumpMime(d), dumpBytes(d))
        d.savedGifId = item.id
        return json(200, mapOf("success" to true, "id" to item.id, "name" to name))
    }

    private fun dumpImage(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!.queryParameter("url")?.let { URLDecoder.decode(it, "UTF-8") }
        val d = dump.firstOrNull { it.url == url } ?: return notFound()
        // The thumbnail is a still image; full=1 gives the media itself.
        return if (request.requestUrl!!.queryParameter("full") == "1") bytes(dumpBytes(d), dumpMime(d))
        else bytes(png(8, 8, 0x101010 * (d.postId % 15)), "image/png")
    }

    private fun dumpMime(d: DumpItem) = when (d.type) { "gif" -> "image/gif"; "video" -> "video/mp4"; else -> "image/png" }

    private fun dumpBytes(d: DumpItem) = when (d.type) {
        "gif" -> gif(0x20 * d.postId)
        "video" -> ByteArray(64) { (it + d.postId).toByte() }
        else -> png(16, 16, 0x0F0F0F * (d.postId % 16))
    }

    private fun body(request: RecordedRequest): JsonObject =
        gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java)

    private fun json(code: Int, value: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun bytes(data: ByteArray, mime: String) = MockResponse()
        .setHeader("Content-Type", mime).setBody(Buffer().write(data))

    private fun notFound() = json(404, mapOf("error" to "Not found"))

    companion object {
        const val USERNAME = "demo"
        const val PASSWORD = "demo-pass"

        /** A solid-colour PNG, RGB 8-bit. */
        fun png(w: Int, h: Int, rgb: Int): ByteArray {
            val row = ByteArray(1 + w * 3)
            for (x in 0 until w) {
                row[1 + x * 3] = (rgb shr 16).toByte(); row[2 + x * 3] = (rgb shr 8).toByte(); row[3 + x * 3] = rgb.toByte()
            }
            val raw = Buffer().apply { repeat(h) { write(row) } }.readByteArray()
            val deflater = Deflater().apply { setInput(raw); finish() }
            val zipped = Buffer().apply { val b = ByteArray(4096); while (!deflater.finished()) write(b, 0, deflater.deflate(b)) }.readByteArray()
            val out = Buffer().write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                val crc = CRC32().apply { update(type.toByteArray()); update(data) }
                out.writeInt(data.size).writeUtf8(type).write(data).writeInt(crc.value.toInt())
            }
            chunk("IHDR", Buffer().writeInt(w).writeInt(h).write(byteArrayOf(8, 2, 0, 0, 0)).readByteArray())
            chunk("IDAT", zipped)
            chunk("IEND", ByteArray(0))
            return out.readByteArray()
        }

        /** A 16x16 one-colour GIF89a: a clear code before every two pixels keeps the LZW codes 3 bits wide. */
        fun gif(rgb: Int): ByteArray {
            val out = Buffer().writeUtf8("GIF89a").writeShortLe(16).writeShortLe(16).writeByte(0x81).writeByte(0).writeByte(0)
                .writeByte(rgb shr 16).writeByte(rgb shr 8).writeByte(rgb).write(ByteArray(9))
                .writeByte(0x2C).writeShortLe(0).writeShortLe(0).writeShortLe(16).writeShortLe(16).writeByte(0).writeByte(2)
            val codes = mutableListOf<Int>()
            repeat(128) { codes += listOf(4, 0, 0) }
            codes += 5
            val data = Buffer()
            var acc = 0; var bits = 0
            codes.forEach { code ->
                acc = acc or (code shl bits); bits += 3
                while (bits >= 8) { data.writeByte(acc and 0xFF); acc = acc shr 8; bits -= 8 }
            }
            if (bits > 0) data.writeByte(acc)
            while (!data.exhausted()) {
                val n = minOf(255L, data.size).toInt()
                out.writeByte(n).write(data.readByteArray(n.toLong()))
            }
            return out.writeByte(0).writeByte(0x3B).readByteArray()
        }
    }
}
