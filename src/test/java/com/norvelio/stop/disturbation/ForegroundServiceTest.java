/*
 * Checks ForegroundService under Robolectric by sending it the same start and stop intents the
 * activity sends, then moving the main looper's fake clock forward so any work the service posted
 * there runs. Most tests set the shadow AudioManager's music-active flag and read back the ringer
 * mode. Together they cover the foreground notification, Do Not Disturb filters, shutdown, and
 * intents that carry no action. JUnit builds a fresh instance for each test, so the context and
 * AudioManager fields are set up again every time.
 */
package com.norvelio.stop.disturbation;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** Starts the service with the intents that MainActivity sends; Robolectric stands in for the phone. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    private Intent intent(String action) {
        return new Intent(context, ForegroundService.class).setAction(action);
    }

    /**
     * Creates the service with the start intent, then calls onStartCommand with flags 0 and start
     * id 1; the stop test later sends its command with id 2.
     */
    private ServiceController<ForegroundService> start() {
        return Robolectric.buildService(ForegroundService.class, intent(Constants.START_FOREGROUND_ACTION))
                .create().startCommand(0, 1);
    }

    /**
     * Advances the paused main looper by 1.5 seconds and runs every task due in that span, so each
     * call stands for real time passing while the service is running.
     */
    private void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void startPostsOngoingNotificationThatOpensMainActivity() {
        ShadowService service = shadowOf(start().get());
        Notification notification = service.getLastForegroundNotification();

        assertEquals(Constants.NOTIFICATION_ID, service.getLastForegroundNotificationId());
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Monitoring your music...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getColor(R.color.app_color), notification.color);
        // With FLAG_ONGOING_EVENT set, the user cannot swipe the notification away while the
        // service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The tap target comes from the PendingIntent's saved intent, which must open MainActivity
        // with MAIN_ACTION.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Constants.MAIN_ACTION, opened.getAction());
    }

    @Test
    public void musicKeepsRingerOnVibrateAndStoppingRestoresItOnce() {
        start();
        shadowOf(audio).setIsMusicActive(true);
        // Two polls give three seconds of looper time with music playing, so the ringer must still
        // read vibrate after music has played for a while.
        poll();
        poll();
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());

        shadowOf(audio).setIsMusicActive(false);
        poll();
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());

        // The user switches to silent after the restore, and a further poll must leave that alone,
        // so the service restores the ringer only once when music stops and does not force normal
        // on every check.
        audio.setRingerMode(RINGER_MODE_SILENT);
        poll();
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void priorityOrAlarmsOnlyDoNotDisturbLeavesRingerAlone() {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        start();
        shadowOf(audio).setIsMusicActive(true);
        // With music active, each of these Do Not Disturb filters must keep the ringer at normal,
        // so the service does not switch to vibrate while they are on.
        for (int filter : new int[] {NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                NotificationManager.INTERRUPTION_FILTER_ALARMS}) {
            notifications.setInterruptionFilter(filter);
            poll();
            assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        }
    }

    @Test
    public void stopRestoresRingerStopsPollingAndEndsService() {
        ServiceController<ForegroundService> controller = start();
        shadowOf(audio).setIsMusicActive(true);
        poll();

        // Sends the stop action to the same running instance with start id 2, as a second button
        // tap would.
        controller.withIntent(intent(Constants.STOP_FOREGROUND_ACTION)).startCommand(0, 2);
        poll();

        ShadowService service = shadowOf(controller.get());
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        // The service must have left the foreground and also called stopSelf on itself.
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void nullIntentOrNoActionChangesNothing() {
        ForegroundService service = Robolectric.setupService(ForegroundService.class);
        shadowOf(audio).setIsMusicActive(true);

        // A null intent, as the system passes on a sticky restart, and an intent with no action
        // must both be ignored: no notification is posted and the ringer stays unchanged even
        // though music is playing.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent(context, ForegroundService.class), 0, 2);
        poll();

        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
