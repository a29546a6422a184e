/*
 * Mirrors the action buttons of one app package's ongoing notifications to connected wearable
 * nodes. Notifications arriving through either listener callback go to dealwithTeslaNotification,
 * which stores each action's PendingIntent in the static actionIntents map under its title. It
 * then joins the titles into a message and sends it off the main thread. Once the send finishes,
 * it posts or cancels this app's own ongoing notification under the source notification's id.
 */
package com.obvolix.teslacompanion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TeslaNotificationListenService extends NotificationListenerService {
    /**
     * Keyed by action title, so two actions with the same title keep only the last one seen.
     * Entries are added here but never removed.
     */
    public static HashMap<String, PendingIntent> actionIntents = new HashMap<>();

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Replays notifications already showing when the listener binds, so actions posted before
        // the connection are still mirrored.
        for (StatusBarNotification sbn : getActiveNotifications()) {
            dealwithTeslaNotification(sbn);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        dealwithTeslaNotification(sbn);
    }

    private void dealwithTeslaNotification(final StatusBarNotification sbn) {
        if (sbn.getPackageName().equals("com.teslamotors.tesla")) {
            final Notification.Action[] actions = sbn.getNotification().actions;
            createNotificationChannel();
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "all");
            builder.setSmallIcon(R.drawable.t).setContentTitle("").
                    setPriority(NotificationCompat.PRIORITY_DEFAULT).
                    setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE);
            // Non-ongoing notifications from the package trigger no send, and no local
            // notification is posted or cancelled for them.
            if (sbn.isOngoing()) {
                StringBuilder sb = new StringBuilder();
                if (actions != null && actions.length > 0) {
                    for (Notification.Action act :
                            actions) {
                        actionIntents.put(act.title.toString(), act.actionIntent);
                        // Actions titled "Lock" and "Unlock" yield "Lock||Unlock||", with a
                        // trailing separator. With no actions the payload is empty.
                        sb.append(act.title).append("||");
                    }
                }
                // Encoded with the platform default charset.
                byte[] messageBytes = sb.toString().getBytes();
                // Tasks.await in sendMsg blocks, so it runs in doInBackground, while onPostExecute
                // runs back on the main thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... unused) {
                        return sendMsg(messageBytes);
                    }

                    @Override
                    protected void onPostExecute(Boolean sent) {
                        super.onPostExecute(sent);
                        // Reuses the source notification's id, so a later post for that id
                        // replaces or cancels this app's notification. A send that reached no node
                        // or an action-less notification both lead to cancel.
                        if (actions != null && actions.length > 0 && sent) {

                            NotificationManagerCompat.from(TeslaNotificationListenService.this).notify(sbn.getId(), builder.build());
                        } else {
                            NotificationManagerCompat.from(TeslaNotificationListenService.this).cancel(sbn.getId());
                        }
                    }
                }.execute();
            }
        }
    }


    @WorkerThread
    private boolean sendMsg(byte[] messageBytes) {
        try {
            List<Node> nodes = Tasks.await(
                    Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
            for (Node node : nodes) {
                // Each sendMessage task is not awaited, so a true result only means at least one
                // node was connected, not that delivery succeeded.
                Wearable.getMessageClient(this).sendMessage(node.getId(), "/show", messageBytes);
            }
            // Zero connected nodes gives false, which makes the caller cancel the local
            // notification.
            return nodes.size() > 0;
        } catch (ExecutionException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "all";
            String description = "All actions";
            // Minimum importance keeps the ongoing mirror notification as unobtrusive as the
            // platform allows.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel("all", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
