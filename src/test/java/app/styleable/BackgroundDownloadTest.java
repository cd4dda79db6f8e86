/*
 * Runs BackgroundDownloader synchronously against LocalServer and checks what it reports: the
 * codes it sends to the handler, the rows it writes to the background table and the notifications
 * it posts. The downloader keeps its notification manager, completion builder and completion count
 * in static fields. setUp clears them so each test starts from a count of zero.
 */
package app.styleable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.thunderstorm.hd.livewallpaper.LocalServer;
import alpha.thunderstorm.hd.livewallpaper.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundDownloadTest {
    private Context context;
    private NotificationManager notifications;
    /**
     * Message codes in the order the handler received them.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        BackgroundDownloader.notificationManager = null;
        BackgroundDownloader.completeBuilder = null;
        BackgroundDownloader.completionCount = 0;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                codes.add(message.what);
            }
        };
    }

    private void download(int sceneryId) {
        // run() is called on the test thread; idling the main looper then delivers the messages
        // posted to the handler.
        new BackgroundDownloader(context, sceneryId, R.drawable.icon_free_250, handler).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void downloadOverOneMiBIsStoredInRowsAndReadBackWhole() throws Exception {
        // Random opaque pixels barely compress, so the PNG of 700x700 of them passes 1 MiB; seed 1
        // makes it the same on every run.
        Bitmap noise = Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 700; y++)
            for (int x = 0; x < 700; x++)
                noise.setPixel(x, y, random.nextInt() | 0xFF000000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(png.size() > 1048576);
        try (LocalServer server = new LocalServer()) {
            // the primary address answers 404, the fallback serves it
            server.files.put("/mirror/3.png", png.toByteArray());
            download(3);
        }
        // A single code 0 marks success, with no other message.
        assertEquals(List.of(0), codes);
        BackgroundDbHelper helper = new BackgroundDbHelper(context);
        // One row per started MiB: a 1.5 MiB PNG of 1572864 bytes gives (1572864 + 1048575) /
        // 1048576 = 2 rows.
        assertEquals((png.size() + 1048575) / 1048576,
                DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "background", "bg_id = ?", new String[] {"3"}));
        helper.close();
        BackgroundStore store = new BackgroundStore(context);
        store.openReadable();
        // Decoding joins the rows back together, and sameAs compares every pixel with the source.
        Bitmap stored = store.decodeBackground(context, 3, new BitmapFactory.Options());
        store.close();
        assertTrue(noise.sameAs(stored));

        // The per-download notification, keyed by scenery id 3, is gone; the completion
        // notification has id 1000 and counts one finished download.
        assertNull(shadowOf(notifications).getNotification(3));
        Notification done = shadowOf(notifications).getNotification(1000);
        assertEquals(context.getString(R.string.download_complete) + " (1)", text(done).toString());
        assertEquals(R.drawable.ic_notification_downloaded_ok, done.getSmallIcon().getResId());
    }

    @Test
    public void failedDownloadSendsItsErrorCodeThenOneAndAFailedNotification() throws Exception {
        // With no LocalServer running, the download sends code 6 then 1; with a server that holds
        // no file, it sends 4 then 1. The failure notification keeps scenery id 2 as its id.
        download(2);
        assertEquals(List.of(6, 1), codes);
        Notification failed = shadowOf(notifications).getNotification(2);
        assertEquals(context.getString(R.string.bg_couldnt_be_downloaded), text(failed).toString());
        assertEquals(R.drawable.ic_notification_download_error, failed.getSmallIcon().getResId());

        codes.clear();
        try (LocalServer server = new LocalServer()) {
            download(2);
        }
        assertEquals(List.of(4, 1), codes);
    }

    @Test
    public void progressShowsTheFirstReportThenStepsOfMoreThan25Below100() {
        // Progress is fed to update directly. 10 is shown as the first report; 30 is only 20 above
        // it and is skipped; 40 is 30 above 10 and is shown; 90 is 50 above 40 and is shown; 100
        // is not shown, so the bar stays at 90.
        BackgroundDownloader downloader = new BackgroundDownloader(context, 5, R.drawable.icon_free_250, handler);
        int[] reports = {10, 30, 40, 90, 100};
        int[] shown = {10, 10, 40, 90, 90};
        for (int i = 0; i < reports.length; i++) {
            downloader.update(null, reports[i]);
            assertEquals(shown[i], shadowOf(notifications).getNotification(5).extras.getInt(Notification.EXTRA_PROGRESS));
        }
    }
}
