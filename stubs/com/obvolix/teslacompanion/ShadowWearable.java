/*
 * Tests call reset and then connect; the service's node queries and sends then complete at once
 * against these static lists.
 */
package com.obvolix.teslacompanion;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' Wearable data layer and the watch: the nodes a run connects, the
 * messages sent to them ("node-id path payload"), and a failure for the node query. */
@Implements(Wearable.class)
public class ShadowWearable {
    public static final List<Node> nodes = new ArrayList<>();
    public static final List<String> messages = new ArrayList<>();
    public static Exception failure;

    public static void reset() {
        nodes.clear();
        messages.clear();
        failure = null;
    }

    public static void connect(final String id) {
        nodes.add(new Node() {
            public String getId() { return id; }
            public String getDisplayName() { return id; }
            public boolean isNearby() { return true; }
        });
    }

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return new NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<List<Node>> getConnectedNodes() {
                return failure != null ? Tasks.forException(failure) : Tasks.forResult(new ArrayList<>(nodes));
            }
            public Task<Node> getLocalNode() { return null; }
            public Task<String> getCompanionPackageForNode(String id) { return null; }
        };
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
                messages.add(nodeId + " " + path + " " + new String(data));
                return Tasks.forResult(messages.size());
            }
            // Returns null and records nothing, unlike the real MessageClient, which sends the
            // message and returns a Task.
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) { return null; }
            public Task<Void> addListener(OnMessageReceivedListener listener) { return null; }
            public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) { return null; }
            public Task<Boolean> removeListener(OnMessageReceivedListener listener) { return null; }
        };
    }
}
