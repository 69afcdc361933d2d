/*
 * Tests the Box HTTP client against an HttpServer on a free loopback port. Each test gets a fresh
 * server and initialises Box with the app cache directory as its cache path. The get helper turns
 * Box's callbacks into one return value: a content and origin pair on success, or the status code
 * on failure. The other tests cover caching, a Chain that parses JSON, a JPEG stored to disk and
 * read back, and a server error.
 */
package com.sysatro

import com.sun.net.httpserver.HttpServer
import com.sysatro.box.Box
import com.sysatro.box.BitmapRequest
import com.sysatro.box.BoxConfig
import com.sysatro.box.BoxRequest
import com.sysatro.box.GetRequest
import com.sysatro.call.BitmapCall
import com.sysatro.call.FailedCall
import com.sysatro.call.JsonCall
import com.sysatro.call.StringCall
import com.sysatro.chain.Chain
import org.junit.After
import android.graphics.Bitmap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class BoxTest {

    private lateinit var server: HttpServer
    /**
     * Counts requests that reach /page and /broken, so a test can show that a response came from
     * the cache and not the server.
     */
    private val hits = AtomicInteger()

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/page") { ex ->
            val body = "page ${hits.incrementAndGet()}".toByteArray()
            // max-age=600 makes the response cacheable, which lets the second get be served from
            // disk.
            ex.responseHeaders.add("Cache-Control", "max-age=600")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/sites.json") { ex ->
            val body = """[{"url":"https://a.example"},{"url":"https://b.example"}]""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/broken") { ex ->
            hits.incrementAndGet()
            ex.sendResponseHeaders(500, -1)
            // Status 500 with length -1 sends no body; close ends the exchange.
            ex.close()
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // The cache path is the app cache directory, the same directory the JPEG test scans for
        // open files.
        Box.init(BoxConfig(app).apply { cachePath = app.cacheDir.absolutePath })
    }

    @After
    fun tearDown() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Waits until one of the two callbacks has set answer, then returns it.
     */
    private fun get(url: String): Any {
        var answer: Any? = null
        Box.get(GetRequest.GetBuilder()
            .setUrl(url)
            .setSuccessCall(StringCall { r -> answer = r.content to r.from })
            .setFailedCall(FailedCall { r -> answer = r.code })
            .build())
        idleUntil { answer != null }
        return answer!!
    }

    @Test
    fun secondGetComesFromTheCache() {
        assertEquals("page 1" to BoxRequest.ResultFrom.Source, get(url("/page")))
        // Had the server been hit again, the text would be "page 2"; the same text and the Disk
        // origin show it was not.
        assertEquals("page 1" to BoxRequest.ResultFrom.Disk, get(url("/page")))
        // A single hit confirms the server answered only once.
        assertEquals(1, hits.get())
    }

    class Site(val url: String)

    @Test
    fun cnGetChainYieldsTheParsedJsonModel() {
        var urls: List<String>? = null
        /**
         * The builder lambda makes the request, cnGet runs it off the main thread, and the last
         * map pulls out the URLs; param(null) supplies the chain's input, which the request does
         * not use.
         */
        Chain.create<Any, GetRequest> {
            GetRequest.GetBuilder().setUrl(url("/sites.json")).setSuccessCall(JsonCall<List<Site>> { }).build()
        }.onAsync()
            .map(Box.cnGet<JsonCall.Result<List<Site>>>())
            .map { r -> urls = r.json.map { it.url } }
            .param(null)
        idleUntil { urls != null }
        assertEquals(listOf("https://a.example", "https://b.example"), urls)
    }

    @Test
    fun storedJpegIsLoadedBackFromDiskWithItsTag() {
        // nanoTime keeps the key unique, so a file left from an earlier run cannot fail the first
        // assertion.
        val url = Box.createLocalUrl("tab_${System.nanoTime()}")
        val tag = byteArrayOf(1, 2, 3)
        assertEquals(false, Box.isLocalBitmapExist(url))
        Box.storeJpegToCache(url, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), tag)
        // Storing is asynchronous, so the test waits until the file exists.
        idleUntil { Box.isLocalBitmapExist(url) }

        var result: BitmapCall.Result? = null
        Box.loadBitmap(BitmapRequest.BitmapBuilder().apply {
            this.url = url
            // With the memory cache off, the bitmap has to be read from disk, which the Disk
            // assertion then checks.
            memCache = false
            successCall = BitmapCall { result = it }
        })
        idleUntil { result != null }
        assertEquals(BoxRequest.ResultFrom.Disk, result!!.from)
        assertEquals(20, result!!.bitmap!!.width)
        assertArrayEquals(tag, result!!.tags as ByteArray)
        // The read leaves none of the entry's files (bytes, tag, time) open.
        val cacheDir = RuntimeEnvironment.getApplication().cacheDir.canonicalPath
        // Lists this process's open descriptors through /proc and resolves each one to a path;
        // descriptors that fail to resolve are dropped.
        val open = java.io.File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }
        // Looks for open paths under the cache directory that end in a dot and one digit; an empty
        // list passes.
        assertEquals(emptyList<String>(), open.filter { it.startsWith(cacheDir) && Regex("\\.\\d$").containsMatchIn(it) })
    }

    @Test
    fun serverErrorGoesToTheFailedCallWithItsCode() {
        // get returns the status code as an Int when the failed call runs.
        assertEquals(500, get(url("/broken")))
    }
}
