/*
 * Runs real downloads through DownloadHelper and DownloadManager against a local FileServer. It
 * then checks the download rows in the database, the files in a per-test temporary folder, and
 * what the server recorded: headers, Range values, hit counts and the peak of open requests. Each
 * test starts jobs, then waitFor polls the rows while running the main looper until a status is
 * reached. The DAO is read whole, so rows() keeps only the rows whose parent folder is this test's
 * directory.
 */
package com.syrenor.spn.download

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemData.Status
import com.syrenor.spn.Global
import com.syrenor.spn.MainApplication
import com.syrenor.spn.download.merge.MediaMergeService
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.settings.MainPreference
import com.download.ytb.settings.SettingsTest
import com.download.ytb.start.SettingActivity
import com.download.ytbgp.R
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import us.zaltemex.common.app.BaseApp
import us.zaltemex.common.utils.SPUtil
import java.io.File
import java.nio.file.Files

/**
 * The download jobs through DownloadHelper / DownloadManager with the com.ok.d engine, against
 * files served on 127.0.0.1: a page link, pause and resume, retries, the parallel limit, an m3u8
 * playlist, a video + audio group merged by MediaMergeService, and the notifications.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    private lateinit var server: FileServer
    private lateinit var dir: File
    /**
     * A getter, so the application is read afresh on each use.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val dao get() = DaoUtils.downloadSession.downloadItemDataDao

    @Before
    fun setUp() {
        // Reading a lateinit property that was never set throws
        // UninitializedPropertyAccessException, so each context is assigned only when missing and
        // a value set earlier is kept.
        try {
            Global.appContext
        } catch (e: UninitializedPropertyAccessException) {
            Global.appContext = RuntimeEnvironment.getApplication()
        }
        try {
            Global.internalContext
        } catch (e: UninitializedPropertyAccessException) {
            Global.internalContext = MainApplication() // what the app's start assigns; no activity resumed yet
        }
        // A new temporary folder becomes the default download folder for each test, so names like
        // report.pdf cannot meet another test's files and rows() can filter on it.
        dir = Files.createTempDirectory("downloads").toFile()
        MainPreference.defaultDownloadDir = dir.absolutePath
        // Each test starts with a limit of 3 parallel downloads; the parallel-limit test lowers it
        // through the settings screen.
        SPUtil.put(app, "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)
        server = FileServer()
    }

    @After
    fun tearDown() {
        // Pausing every job stops them from writing on into the next test.
        DownloadManager.pauseAll()
        // Reset because the notification test turns the background flag on, and it would otherwise
        // stay on for later tests.
        BaseApp.sIsOnBackground = false
        server.stop()
    }

    private fun rows(): List<DownloadItemData> = dao.queryBuilder().list().filter { it.parentFolder == dir.absolutePath }

    private fun row(title: String): DownloadItemData? = rows().firstOrNull { it.title == title }

    /**
     * Checks every 40 ms, running the main looper between checks, and after timeoutMs (20 s by
     * default) fails with the current rows in the message.
     */
    private fun waitFor(what: String, timeoutMs: Long = 20000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what: ${rows()}")
            ShadowLooper.idleMainLooper()
            Thread.sleep(40)
        }
    }

    private fun waitStatus(title: String, status: Status): DownloadItemData {
        waitFor("$title $status") { row(title)?.status == status }
        // The row is queried again after the wait, so the returned copy carries its final state.
        return row(title)!!
    }

    @Test
    fun pageLinkIsNamedFromContentDispositionDownloadedAndDeletedWithItsFile() {
        DownloadHelper.startDownload(
            DownloadParam().setUrl(server.url("/file/get?size=70000&id=7"))
                .setContentDisposition("attachment; filename=\"report.pdf\"")
                .setMimeType("application/octet-stream").setUserAgent("UA-test")
                .setReferer(server.url("/page.html"))
        )
        // The file name comes from the Content-Disposition header, and the finished row holds
        // application/pdf although application/octet-stream was passed, with progress 1000.
        val done = waitStatus("report.pdf", Status.Succeeded)
        val file = File(dir, "report.pdf")
        assertArrayEquals(FileServer.body(70000), file.readBytes())
        assertEquals("application/pdf", done.mimeType)
        assertEquals(1000, done.progress)
        // server.headers shows that the user agent and referer set on DownloadParam reached the
        // server.
        assertEquals("UA-test", server.headers["User-Agent"])
        assertEquals(server.url("/page.html"), server.headers["Referer"])

        // Passing true removes the file as well; the row and file are polled until both are gone.
        DownloadManager.removeTask(listOf(done), true)
        waitFor("row and file removed") { row("report.pdf") == null && !file.exists() }
    }

    @Test
    fun pausedDownloadResumesWithRangeToTheSameFile() {
        DownloadHelper.startDownload(
            DownloadParam().setUrl(server.url("/file/big.bin?size=1500000&slow=1")).setMimeType("application/zip")
        )
        val file = File(dir, "big.bin")
        // The job is paused only once it is Running with more than 100,000 of its 1,500,000 bytes
        // on disk.
        waitFor("bytes on disk") { row("big.bin")?.status == Status.Running && file.length() > 100000 }
        DownloadManager.pause(row("big.bin")!!)
        waitStatus("big.bin", Status.Paused)
        // The 300 ms sleep lets the file settle before its length is read as the partial size.
        Thread.sleep(300)
        val partial = file.length()
        // The file must be neither empty nor complete.
        assertTrue(partial in 1..1499999)

        DownloadManager.restartDownload(row("big.bin")!!)
        waitStatus("big.bin", Status.Succeeded)
        assertArrayEquals(FileServer.body(1500000), file.readBytes())
        // A Range value other than bytes=0- shows the restart asked only for the rest, and the
        // full-body compare shows both parts joined in the same file.
        assertTrue(server.ranges.toString(), server.ranges.any { it.startsWith("bytes=") && it != "bytes=0-" })
    }

    @Test
    fun failingDownloadIsRetriedThreeTimesThenFailed() {
        DownloadHelper.startDownload(DownloadParam().setUrl(server.url("/fail")).setFileName("broken.bin").setMimeType("application/zip"))
        waitStatus("broken.bin", Status.Failed)
        // Four requests: the first attempt plus three retries before the row is marked Failed.
        assertEquals(4, server.hits["/fail"]!!.get())
    }

    @Test
    fun parallelLimitFromSettingsHoldsAndPauseAllStopsTheRest() {
        // Through the settings screen, as the user sets it: the dispatcher and DownloadManager take the new limit.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.max_download_num_rl).performClick()
        SettingsTest.pickInDialog(1) // "2"
        assertEquals("2", settings.findViewById<TextView>(R.id.max_download_num).text.toString())
        // Four 400,000-byte jobs under a limit of 2; server.maxOpen keeps the peak of requests
        // open at once, which must be exactly 2.
        for (i in 1..4) {
            DownloadHelper.startDownload(DownloadParam().setUrl(server.url("/file/part$i.bin?size=400000&slow=1")).setMimeType("application/zip"))
        }
        waitFor("four rows, one done") { rows().size == 4 && rows().any { it.status == Status.Succeeded } }
        assertEquals(2, server.maxOpen.get())
        // After one job has finished, pauseAll must leave every row Succeeded or Paused, with at
        // least one paused.
        DownloadManager.pauseAll()
        waitFor("the rest paused") { rows().all { it.status == Status.Succeeded || it.status == Status.Paused } }
        assertTrue(rows().any { it.status == Status.Paused })
    }

    @Test
    fun m3u8MasterLeadsToSegmentsAndALocalPlaylist() {
        DownloadHelper.startDownload(DownloadParam().setUrl(server.url("/hls/master.m3u8")).setFileName("movie.m3u8").setMimeType("application/x-mpegURL"))
        // Waiting for a non-empty m3u8Folder gives the segment folder; durations of 4000 ms are
        // then registered for its three segment paths so that ShadowMediaMetadataRetriever returns
        // them.
        waitFor("hidden folder") { row("movie.m3u8")?.m3u8Folder?.isNotEmpty() == true }
        val hidden = row("movie.m3u8")!!.m3u8Folder!!
        for (i in 0..2) ShadowMediaMetadataRetriever.addMetadata("$hidden/$i.ts", MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        val done = waitStatus("movie.m3u8", Status.Succeeded)

        for (i in 0..2) assertEquals(20000L, File(hidden, "$i.ts").length())
        val playlist = File(dir, "movie.m3u8").readText()
        for (i in 0..2) assertTrue(playlist, playlist.contains("file://$hidden/$i.ts"))
        assertTrue(playlist, playlist.contains("#EXTINF:4"))
        // The row's duration is the sum of the three segments, 3 × 4000 = 12000 ms, and the master
        // playlist was fetched only once.
        assertEquals(12000, done.duration)
        assertEquals(1, server.hits["/hls/master.m3u8"]!!.get())
    }

    @Test
    fun videoAndAudioGroupIsMergedByTheMergeService() {
        // MergeFacade binds MediaMergeService (declared in the manifest): Robolectric creates and binds the real service,
        // posting onServiceConnected to the main looper, which waitFor runs.
        System.setProperty("robolectric.bindRealServices", "true")
        // Tracks are registered under the paths the merge reads: the video as clip.mp4 and the
        // audio as __clip.m4a, not the clip.m4a given to DownloadParam.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "clip.mp4").absolutePath),
            MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(3000) { 1 })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(dir, "__clip.m4a").absolutePath),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(1000) { 2 })

        // Both params go into a single requestDownloadsSync call.
        DownloadHelper.requestDownloadsSync(app, listOf(
            DownloadParam().setUrl(server.url("/file/v.mp4?size=60000")).setFileName("clip.mp4").setMimeType("video/mp4"),
            DownloadParam().setUrl(server.url("/file/a.m4a?size=20000")).setFileName("clip.m4a").setMimeType("audio/mp4")
        ))
        val done = waitStatus("clip.mp4", Status.Succeeded)
        // Success means the group reached Running_Merge_DONE, the merged clip.mp4 remains, the
        // separate audio file is gone, and no row with groupType 1 is left.
        assertEquals(Status.Running_Merge_DONE.id, done.groupStatus)
        assertNotNull(File(dir, "clip.mp4").takeIf { it.exists() })
        assertFalse(File(dir, "__clip.m4a").exists())
        assertTrue(rows().none { it.groupType == 1 })
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun progressNotificationWhileRunningAndFinishNotificationInBackgroundOpenMyFiles() {
        // With the background flag on, a finish notification is expected along with the progress
        // one.
        BaseApp.sIsOnBackground = true
        val nm = Global.appContext.getSystemService(NotificationManager::class.java)
        DownloadHelper.startDownload(DownloadParam().setUrl(server.url("/file/song.mp3?size=900000&slow=1")).setMimeType("audio/mpeg"))
        waitFor("progress notification") {
            val r = row("song.mp3")
            // Notification ids follow the row id: id + 1 for progress and id + 1000 for the
            // finished download, so row 5 uses 6 and 1005.
            r != null && shadowOf(nm).getNotification((r.id!! + 1).toInt()) != null
        }
        val done = waitStatus("song.mp3", Status.Succeeded)
        waitFor("finish notification") { shadowOf(nm).getNotification((done.id!! + 1000).toInt()) != null }
        val finish = shadowOf(nm).getNotification((done.id!! + 1000).toInt())
        // The finish notification's tap intent opens MyFileActivity, and the progress notification
        // must be gone once the download has succeeded.
        assertEquals("com.download.ytb.myfile.MyFileActivity", shadowOf(finish.contentIntent).savedIntent.component!!.className)
        waitFor("progress notification hidden") { shadowOf(nm).getNotification((done.id!! + 1).toInt()) == null }
    }
}
