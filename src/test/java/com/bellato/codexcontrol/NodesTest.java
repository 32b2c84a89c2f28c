/*
 * Drives node connection, task sending, reply details and NotificationPollService against stub
 * node processes started by Stubs. withNodes saves two profiles in the shared preferences: A
 * points at a live stub, and B points at a local port that was bound and released so nothing
 * answers. It then builds the activity so setup reads them. send types a prompt, taps send and
 * picks the target node by its shown name. The two service tests skip the UI and fill
 * OfflineTaskQueue directly through a SecretStore over the same preferences, then build the
 * service with Robolectric.
 */
package com.bellato.codexcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 2, 3, 4 and 13: connect a node, send a task (offline queue), replies, background service. */
@RunWith(RobolectricTestRunner.class)
public class NodesTest {
    /** Points the app at the node stand-in A and a node B that can't be reached, as saved profiles. */
    static MainActivity withNodes(String base) throws Exception {
        // Binding port 0 gets a free port from the OS, and closing the socket at once leaves that
        // port with nothing listening.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        JSONArray nodes = new JSONArray()
                .put(new JSONObject().put("name", "A").put("base_url", base).put("token", "node-token"))
                .put(new JSONObject().put("name", "B").put("base_url", "https://127.0.0.1:" + closed).put("token", "node-token"));
        // base_url and token hold the active node, and nodes holds the saved profile list. commit
        // writes synchronously, so the values are in place when setup reads them.
        prefs().edit().putString("base_url", base).putString("token", "node-token").putString("nodes", nodes.toString()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The same preferences file the other tests seed before building the activity.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("codex-control", Context.MODE_PRIVATE); }

    static void send(MainActivity activity, String prompt, String node) {
        TestScreens.type(activity, "告诉电脑上的 Codex 要做什么", prompt);
        TestScreens.tap(activity, "发送");
        // The last tap chooses which saved node receives the task.
        TestScreens.tap(activity, node);
    }

    @Test public void connectRefusesPublicHttpAndSavesAWorkingNode() throws Exception {
        String base = Stubs.start("NodeStub");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.tap(activity, "连接电脑");
        TestScreens.type(activity, "电脑名称", "书房电脑");
        TestScreens.type(activity, "电脑地址", "http://8.8.8.8:8443");
        TestScreens.type(activity, "访问令牌", "node-token");
        TestScreens.tap(activity, "连接");
        // A plain http address on a public IP is refused, and the screen shows the text
        // NodeTransportPolicy.customerRequirement returns.
        TestScreens.waitForText(activity, NodeTransportPolicy.customerRequirement());
        // The stub's https address is typed with a trailing slash, yet activeBaseUrl must equal
        // base without it, so the address is normalized when saved.
        TestScreens.type(activity, "电脑地址", base + "/");
        TestScreens.tap(activity, "连接");
        TestScreens.waitFor(() -> base.equals(activity.activeBaseUrl()));
        assertEquals("node-token", activity.activeToken());
        // The saved profiles are a JSON array in the secret store, defaulting to an empty array,
        // and the first one carries the typed name.
        JSONObject saved = new JSONArray(activity.secrets.get("nodes", "[]")).getJSONObject(0);
        assertEquals("书房电脑", saved.getString("name"));
        assertTrue(TestScreens.text(activity).contains("书房电脑"));
    }

    @Test public void homeShowsWhichSavedNodesAnswer() throws Exception {
        MainActivity activity = withNodes(Stubs.start("NodeStub"));
        // Matching the name and status with the line breaks around them ties each status to its
        // own node's row.
        TestScreens.waitForText(activity, "A\n在线\n");
        TestScreens.waitForText(activity, "B\n离线\n");
    }

    @Test public void sendTaskRefusesEmptyPromptAndQueuesWhenUnreachable() throws Exception {
        MainActivity activity = withNodes(Stubs.start("NodeStub"));
        // Sending with an empty prompt shows the write-a-task-first message.
        TestScreens.tap(activity, "发送");
        assertTrue(TestScreens.text(activity).contains("请先写下要做的任务"));
        send(activity, "整理 README", "A");
        TestScreens.waitForText(activity, "任务已发送到 A");
        TestScreens.waitForText(activity, "整理 README");
        send(activity, "跑一遍测试", "B");
        // Sending to the unreachable B ends in the offline-queue notice. The queued entry keeps
        // the API path and a form body holding the URL-encoded prompt.
        TestScreens.waitForText(activity, "离线队列");
        JSONObject queued = new OfflineTaskQueue(activity.secrets).all().getJSONObject(0);
        assertEquals("/api/tasks", queued.getString("path"));
        assertTrue(queued.getString("body").contains("prompt=" + android.net.Uri.encode("跑一遍测试")));
    }

    @Test public void repliesShowMediaAndToggleFeedback() throws Exception {
        MainActivity activity = withNodes(Stubs.start("NodeStub"));
        // Setting the fields directly fixes the model and workspace that the reply detail must
        // echo.
        activity.selectedModel = "gpt-x";
        activity.selectedWorkspace = "/work/repo";
        // The prompt names a relative image file and an absolute video path. The detail must list
        // the image resolved against the workspace, /work/repo/截图.png, with its MIME type, and
        // list the video by its file name.
        send(activity, "把 截图.png 发我 /tmp/demo.mp4", "A");
        TestScreens.waitForText(activity, "已完成");
        TestScreens.tap(activity, "把 截图.png 发我 /tmp/demo.mp4");
        TestScreens.waitForText(activity, "踩");
        String text = TestScreens.text(activity);
        // With a workspace set, the detail shows the model and workspace line and not the
        // computer-path label.
        assertTrue(text, text.contains("模型：gpt-x，工作区：/work/repo") && !text.contains("电脑路径"));
        assertTrue(text, text.contains("图片 截图.png · image/png\n/work/repo/截图.png") && text.contains("视频 demo.mp4 · video/mp4"));
        TestScreens.tap(activity, "赞");
        assertTrue(TestScreens.text(activity).contains("已赞"));
        // Like and dislike exclude each other: tapping dislike after like replaces the liked
        // state.
        TestScreens.tap(activity, "踩");
        assertTrue(TestScreens.text(activity).contains("已踩"));
        assertFalse(TestScreens.text(activity).contains("已赞"));
    }

    @Test public void serviceResendsQueueAndNotifiesTaskState() throws Exception {
        String base = Stubs.start("NodeStub");
        // The service reads the active node from these preferences, so they are written before it
        // is created.
        prefs().edit().putString("base_url", base).putString("token", "node-token").commit();
        OfflineTaskQueue queue = new OfflineTaskQueue(new SecretStore(RuntimeEnvironment.getApplication(), prefs()));
        // The body is passed already form-encoded, and the last argument is the title stored with
        // the entry.
        queue.add(base, "node-token", "/api/tasks", "prompt=%E6%95%B4%E7%90%86", "整理");
        ServiceController<NotificationPollService> service = Robolectric.buildService(NotificationPollService.class).create();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<String> titles = new ArrayList<>();
        // Polls the notification manager's shadow and rebuilds the title list each round until a
        // task-completed notification appears. By then the resend notice must also have been shown
        // and the queue emptied.
        TestScreens.waitFor(() -> {
            titles.clear();
            for (Notification shown : shadowOf(manager).getAllNotifications()) titles.add(shown.extras.getString(Notification.EXTRA_TITLE));
            return titles.contains("任务已完成");
        });
        assertTrue(titles.toString(), titles.contains("离线任务已续传"));
        assertEquals(0, queue.all().length());
        service.destroy();
    }

    @Test public void serviceKeepsATaskQueuedWhileItResends() throws Exception {
        OfflineTaskQueue queue = new OfflineTaskQueue(new SecretStore(RuntimeEnvironment.getApplication(), prefs()));
        try (ServerSocket node = new ServerSocket(0)) {
            // The bare ServerSocket acts as the node, accepting the connection without answering.
            // The 20 s accept timeout keeps the test from hanging if the service never connects.
            node.setSoTimeout(20000);
            String base = "https://127.0.0.1:" + node.getLocalPort();
            queue.add(base, "node-token", "/api/tasks", "prompt=a", "a");
            ServiceController<NotificationPollService> service = Robolectric.buildService(NotificationPollService.class).create();
            // While the resend is connected the app queues another task; then the node drops the resend.
            try (Socket resend = node.accept()) { queue.add(base, "node-token", "/api/tasks", "prompt=b", "b"); }
            // attempts reaching 1 shows the failed resend was counted while the entry stayed
            // queued. The next two checks show that task b, added during the resend, was not lost.
            TestScreens.waitFor(() -> queue.all().optJSONObject(0).optInt("attempts") == 1);
            assertEquals(2, queue.all().length());
            assertEquals("b", queue.all().getJSONObject(1).getString("title"));
            service.destroy();
        }
    }
}
