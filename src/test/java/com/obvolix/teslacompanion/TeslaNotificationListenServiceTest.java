/*
 * Robolectric tests for TeslaNotificationListenService. Each test feeds a notification to
 * onNotificationPosted as if another package had posted it, drains the paused background executor
 * and then the main looper, and reads back what the manager holds under the same id. setUp first
 * posts an ongoing notification under id 7, so a null result means the service cancelled it and a
 * non-null one means it stayed. ShadowWearable's state is static, so setUp resets it before each
 * test.
 */
package com.obvolix.teslacompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TeslaNotificationListenServiceTest {
    private static final String TESLA = "com.teslamotors.tesla";
    /**
     * Paused, so AsyncTask work queued by the service runs only when runTasks calls runAll, which
     * keeps each run deterministic.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private final TeslaNotificationListenService service = Robolectric.setupService(TeslaNotificationListenService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        ShadowWearable.reset();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        manager.notify(7, notification(true)); // a mirror posted earlier
    }

    private Notification notification(boolean ongoing, String... titles) {
        Notification.Builder builder = new Notification.Builder(service, "tesla").setOngoing(ongoing);
        for (String title : titles) {
            // The title doubles as the Intent action, so each action gets a distinct PendingIntent
            // even though every request code is 0.
            PendingIntent intent = PendingIntent.getBroadcast(service, 0, new Intent(title), PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, title, intent).build());
        }
        return builder.build();
    }

    private Notification post(String packageName, Notification notification) {
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 7, null, 0, 0, 0,
                notification, Process.myUserHandle(), 0));
        return runTasks(7);
    }

    private Notification runTasks(int id) {
        // Background work runs first so that anything it posts to the main thread is already
        // queued when the looper idles.
        executor.runAll();
        ShadowLooper.idleMainLooper();
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void startsFromTheManifest() {
        Intent intent = new Intent("android.service.notification.NotificationListenerService").setPackage(service.getPackageName());
        ServiceInfo found = service.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo;
        assertEquals(TeslaNotificationListenService.class.getName(), found.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", found.permission);
    }

    @Test
    public void mirrorsTheActionsToEachWatch() {
        ShadowWearable.connect("watch");
        Notification source = notification(true, "Lock", "Unlock");
        Notification mirror = post(TESLA, source);
        // The payload is each title followed by "||", so the actions Lock and Unlock give
        // "Lock||Unlock||".
        assertEquals("[watch /show Lock||Unlock||]", ShadowWearable.messages.toString());
        // Checked by identity: the service must keep the source's own PendingIntent under its
        // title.
        assertSame(source.actions[1].actionIntent, TeslaNotificationListenService.actionIntents.get("Unlock"));
        assertTrue((mirror.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.t, mirror.getSmallIcon().getResId());
        NotificationChannel channel = manager.getNotificationChannel(mirror.getChannelId());
        assertEquals("all All actions " + NotificationManager.IMPORTANCE_MIN,
                channel.getId() + " " + channel.getDescription() + " " + channel.getImportance());
    }

    @Test
    public void withdrawsTheMirrorWithoutAWatchOrActions() {
        // No watch is connected, so the earlier notification under id 7 is cancelled.
        assertNull(post(TESLA, notification(true, "Lock")));

        // Calling setUp again clears the static watch state and reposts notification 7 between
        // cases.
        setUp();
        ShadowWearable.connect("watch");
        // The node query now fails, which must also cancel the notification.
        ShadowWearable.failure = new IllegalStateException();
        assertNull(post(TESLA, notification(true, "Lock")));

        setUp();
        ShadowWearable.connect("watch");
        // With a watch but no actions, an empty payload is still sent, yet the notification is
        // cancelled.
        assertNull(post(TESLA, notification(true)));
        assertEquals("[watch /show ]", ShadowWearable.messages.toString());
    }

    @Test
    public void ignoresOtherPackagesAndTeslaNotificationsThatAreNotOngoing() {
        // Non-null means notification 7 from setUp was left untouched in both cases.
        assertNotNull(post(TESLA, notification(false, "Lock")));
        assertNotNull(post("com.example.other", notification(true, "Lock")));
    }

    @Test
    public void catchesUpWhenTheListenerConnects() {
        ShadowWearable.connect("watch");
        // Already active before the listener connects, under id 3 rather than 7.
        shadowOf(service).addActiveNotification(TESLA, 3, notification(true, "Climate"));
        service.onListenerConnected();
        // A notification under id 3 shows that the service posted under the source's id during
        // catch-up.
        assertNotNull(runTasks(3));
        assertEquals("[watch /show Climate||]", ShadowWearable.messages.toString());
    }
}
