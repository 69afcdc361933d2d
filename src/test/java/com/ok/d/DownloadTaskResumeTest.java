/*
 * A local HttpServer serves 512 KiB of seeded random bytes, slowly for a whole-file request and
 * without pause for a Range request, and records each request's Range header. The test installs an
 * OkDownload singleton built on the OkHttp3 connection factory, starts a download and cancels it
 * after the first progress. It then builds an equal task with the same id and enqueues it. The
 * Recorder listener reports progress through a latch, end causes through a queue, and breakpoint
 * details from infoReady. At the end the file must equal the served bytes, and the last request
 * must have asked for a range from a nonzero offset.
 */
package com.ok.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ok.d.c.breakpoint.BlockInfo;
import com.ok.d.c.breakpoint.BreakpointInfo;
import com.ok.d.c.cause.EndCause;
import com.ok.d.c.listener.DownloadListener4WithSpeed;
import com.ok.d.c.listener.assist.Listener4SpeedAssistExtend;
import com.sun.net.httpserver.HttpServer;
import com.syrenor.spn.download.DownloadOkHttp3Connection;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The download engine fetches a file, stops when cancelled (pause), and resumes with a Range request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadTaskResumeTest {

    /**
     * Held in a field so tearDown can stop it even when the test fails midway.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void pauseThenResumeWithRange() throws Exception {
        byte[] body = new byte[512 * 1024];
        new Random(7).nextBytes(body);
        // Copy-on-write because the server's thread adds to the list while the test thread reads
        // it.
        List<String> ranges = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // For a header such as bytes=1000- or bytes=1000-2000 the regex keeps only the start
            // digits, giving from = 1000; with no header, from is 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // The length sent is what remains after from: for from = 1000 that is 524288 - 1000 =
            // 523288 bytes, with status 206 and Content-Range bytes 1000-524287/524288.
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // Sends 16 KiB chunks and flushes each one. Whole-file answers pause 20 ms per
                // chunk, so their 32 chunks take at least about 640 ms, which leaves time to
                // cancel mid-body; range answers go out without pause.
                for (int i = from; i < body.length; i += 16 * 1024) {
                    out.write(body, i, Math.min(16 * 1024, body.length - i));
                    out.flush();
                    Thread.sleep(range == null ? 20 : 0);
                }
            } catch (Exception ignored) {
                // the client went away (pause)
            }
        });
        server.start();

        OkDownload.init(RuntimeEnvironment.getApplication());
        // Installs a singleton built with DownloadOkHttp3Connection.Factory, so both tasks connect
        // through it.
        OkDownload.setSingletonInstance(new OkDownload.Builder(RuntimeEnvironment.getApplication())
                .connectionFactory(new DownloadOkHttp3Connection.Factory()).build());
        File dir = Files.createTempDirectory("okd").toFile();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";

        Recorder first = new Recorder();
        DownloadTask task = build(url, dir);
        task.enqueue(first);
        // Waits for progress with a positive offset, so some bytes are written before the cancel.
        assertTrue(first.progressed.await(10, TimeUnit.SECONDS));
        OkDownload.with().downloadDispatcher().cancel(task);
        // Cancelling through the dispatcher must end the first task with CANCELED and leave a
        // partial file, larger than 0 and smaller than 524288 bytes.
        assertEquals(EndCause.CANCELED, first.ends.poll(10, TimeUnit.SECONDS));
        long partial = new File(dir, "file.bin").length();
        assertTrue("partial " + partial, partial > 0 && partial < body.length);

        Recorder second = new Recorder();
        DownloadTask again = build(url, dir);
        // A new task with the same URL, directory and file name must get the same id; the later
        // fromBreakpoint check confirms the second run resumed the first run's progress.
        assertEquals(task.getId(), again.getId());
        again.enqueue(second);
        assertEquals(EndCause.COMPLETED, second.ends.poll(10, TimeUnit.SECONDS));
        assertTrue(second.fromBreakpoint);
        assertEquals(body.length, second.totalLength);
        String resumeRange = ranges.get(ranges.size() - 1);
        // The last Range header must start at a nonzero offset and have no end, such as
        // bytes=262144-.
        assertTrue(resumeRange, resumeRange.matches("bytes=[1-9]\\d*-"));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "file.bin").toPath()));
    }

    /**
     * One connection keeps the file in a single block, so one Range request resumes it.
     * passIfAlreadyCompleted(false) means an existing file does not count as done. A zero minimum
     * interval reports every progress. Callbacks are not moved to the UI thread, so they arrive
     * without the main looper being idled.
     */
    private static DownloadTask build(String url, File dir) {
        return new DownloadTask.Builder(url, dir.getAbsolutePath(), "file.bin").setConnectionCount(1)
                .setPassIfAlreadyCompleted(false).setMinIntervalMillisCallbackProcess(0)
                .setAutoCallbackToUIThread(false).build();
    }

    /**
     * Collects what the assertions need: a latch released by the first positive progress, a queue
     * of end causes polled with timeouts, and volatile copies of fromBreakpoint and the total
     * length set in infoReady and read by the test thread.
     */
    private static class Recorder extends DownloadListener4WithSpeed {
        final CountDownLatch progressed = new CountDownLatch(1);
        final BlockingQueue<EndCause> ends = new LinkedBlockingQueue<>();
        volatile boolean fromBreakpoint;
        volatile long totalLength;

        @Override public void taskStart(DownloadTask task) { }
        @Override public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> headers) { }
        @Override public void connectEnd(DownloadTask task, int blockIndex, int code, Map<String, List<String>> headers) { }
        @Override public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint,
                                        Listener4SpeedAssistExtend.Listener4SpeedModel model) {
            this.fromBreakpoint = fromBreakpoint;
            this.totalLength = info.getTotalLength();
        }
        @Override public void progressBlock(DownloadTask task, int blockIndex, long offset, SpeedCalculator speed) { }
        @Override public void progress(DownloadTask task, long offset, SpeedCalculator speed) {
            // Only a positive offset counts, so a report at offset 0 does not release the latch
            // before any bytes arrive.
            if (offset > 0) progressed.countDown();
        }
        @Override public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator speed) { }
        @Override public void taskEnd(DownloadTask task, EndCause cause, Exception e, SpeedCalculator speed) {
            ends.add(cause);
        }
    }
}
