package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.StandInServer;

/** Offline downloads as the Qt side makes them, against the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloaderTest {

    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/media")).start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** query's answer once the job leaves the given states, or after the timeout. */
    private static String waitWhile(String key, long timeoutMs, String... states) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            String q = OfflineDownloader.query(key);
            boolean waiting = false;
            for (String s : states) waiting |= q.startsWith(s + ";");
            if (!waiting || System.currentTimeMillis() > end) return q;
            Thread.sleep(50);
        }
    }

    // One test: the downloader's worker and job table are process-wide, as in the app.
    @Test
    public void downloadsLandResumeRefuseWebPagesAndCancel() throws Exception {
        OfflineDownloader.setWifiOnly(app, false);
        String dir = OfflineDownloader.downloadsDir(app);
        // The room left shows before the first download makes the folder.
        assertTrue(OfflineDownloader.freeBytes(app) > 0);

        // A file lands in the downloads dir; the foreground service names its title.
        OfflineDownloader.submit(app, "m603", server.base() + "/movie/alice/a1pass/sample.mp4", "m603.mp4", "Sample");
        String q = waitWhile("m603", 10_000, "0", "1", "2");
        assertEquals("8;365481;365481;" + dir + "/m603.mp4;0;", q);
        assertEquals(365481, new File(dir, "m603.mp4").length());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("Sample", started.getStringExtra("title"));
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Downloading Sample", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // A transfer cut after 100 KB resumes from its part file with a Range request.
        OfflineDownloader.submit(app, "cut", server.base() + "/movie/alice/a1pass/cut-sample.mp4", "cut.mp4", "Cut");
        q = waitWhile("cut", 20_000, "0", "1", "2", "4");
        assertTrue(q, q.startsWith("8;365481;365481;"));
        assertEquals(2, server.received.stream().filter(r -> r.contains("cut-sample.mp4")).count());

        // A web page where the video should be fails as not video.
        OfflineDownloader.submit(app, "page", server.base() + "/movie/alice/a1pass/page.html", "page.mp4", "Page");
        q = waitWhile("page", 10_000, "0", "1", "2");
        assertTrue(q, q.startsWith("16;") && q.contains(";" + OfflineDownloader.ERROR_NOT_VIDEO + ";"));

        // Cancelling a job waiting to retry removes its part file, and query forgets it.
        OfflineDownloader.submit(app, "gone", server.base() + "/movie/alice/a1pass/cut-sample.mp4", "gone.mp4", "Gone");
        waitWhile("gone", 10_000, "0", "1", "2");
        assertTrue(new File(dir, "gone.mp4.part").exists());
        OfflineDownloader.cancel(app, "gone", "gone.mp4");
        Thread.sleep(500);
        assertFalse(new File(dir, "gone.mp4.part").exists());
        assertEquals("", OfflineDownloader.query("gone"));
    }
}
