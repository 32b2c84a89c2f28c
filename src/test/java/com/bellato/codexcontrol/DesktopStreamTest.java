/*
 * Tests the remote desktop screen against a node stub, and DesktopVideoClient against a local
 * HttpServer made for each run. The screen tests write the base URL and token into the shared
 * preferences and SecretStore before building the activity. They then walk from video to typed
 * input, display options and the web-page fallback. The client tests build a reply from handshake
 * lines plus framed packets with channel, start a client on a real Surface through run, and
 * compare the ordered events Events recorded; requests keeps what each request carried, so the
 * token retry can be checked.
 */
package com.bellato.codexcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DesktopStreamTest {
    /**
     * The address and token are written before the activity is built, so it opens on this node.
     */
    @Test public void pageStreamsTakesInputAndFallsBackToTheWebPage() throws Exception {
        String node = Stubs.start("NodeStub");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("codex-control", 0);
        prefs.edit().putString("base_url", node).commit();
        new SecretStore(app, prefs).put("token", "node-token");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.tap(activity, "远程桌面");
        // The first wait sees the stream's size; the second sees the line saying how the 1280×720
        // picture is shown on the phone.
        TestScreens.waitForText(activity, "1280×720 · ");
        TestScreens.waitForText(activity, "电脑画面 1280×720 显示为");

        TestScreens.type(activity, "输入要发到电脑的文字", "你好 desktop");
        TestScreens.tap(activity, "发送");
        TestScreens.waitForText(activity, "电脑已收到文字「你好 desktop」");
        // Reads what the computer side recorded as input, with the same bearer token, proving the
        // text got past the screen.
        assertTrue(get(node + "/api/desktop/input").contains("你好 desktop"));
        TestScreens.waitForText(activity, "电脑提示：收到文字「你好 desktop」");

        // Turning software decoding on restarts the stream, which then reports 640×360, and flips
        // the button label.
        TestScreens.tap(activity, "软件解码：关");
        TestScreens.waitForText(activity, "640×360 · ");
        assertTrue(TestScreens.text(activity).contains("软件解码：开"));
        TestScreens.tap(activity, "放大");
        assertTrue(TestScreens.text(activity).contains("缩放 150%"));
        // Full screen hides the send controls; the function-key menu brings back a key row with
        // F10 and the send button.
        TestScreens.tap(activity, "全屏");
        assertFalse(TestScreens.text(activity).contains("发送"));
        menu(activity, "功能键");
        assertTrue(TestScreens.text(activity).contains("F10\n") && TestScreens.text(activity).contains("发送"));
        menu(activity, "常用键");

        // After Ctrl, Alt and Delete the video channel drops and the screen falls back to the web
        // page, which becomes visible and loads the node's desktop page path.
        TestScreens.tap(activity, "Ctrl");
        TestScreens.tap(activity, "Alt");
        TestScreens.tap(activity, "Delete");
        TestScreens.waitForText(activity, "视频不可用（视频通道已断开），已改用网页");
        WebView web = webView(TestScreens.top(activity));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(node + "/api/desktop/page", shadowOf(web).getLastLoadedUrl());
        // The mode button now offers to switch back to video.
        TestScreens.tap(activity, "网页模式");
        assertTrue(TestScreens.text(activity).contains("视频模式"));
    }

    /**
     * The stored address is one NodeTransportPolicy refuses: the screen shows its requirement
     * text, and choosing web mode keeps the WebView hidden with nothing loaded.
     */
    @Test public void aRefusedAddressOpensNoWebPage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("codex-control", 0).edit().putString("base_url", "http://8.8.8.8:8443").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.tap(activity, "远程桌面");
        TestScreens.waitForText(activity, NodeTransportPolicy.customerRequirement() + "\n");
        TestScreens.tap(activity, "网页模式");
        WebView web = webView(TestScreens.top(activity));
        assertEquals(View.GONE, web.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Opens the menu and clicks the item titled item through the popup's click listener; a title
     * with no match clicks nothing. idle lets the result reach the screen.
     */
    private static void menu(MainActivity activity, String item) {
        TestScreens.tap(activity, "菜单");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (item.contentEquals(popup.getMenu().getItem(i).getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        }
        TestScreens.idle();
    }

    /**
     * Depth-first search for the first WebView under view; null when there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sends the same bearer token the test stored for the node.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer node-token");
        return new String(MainActivity.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    // ---- DesktopVideoClient's handshake and packet rules, against a local channel ----

    /** What the client reported, in order. */
    static final class Events implements DesktopVideoClient.Listener {
        /**
         * Copy-on-write, so the client's thread can add while the test thread reads.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        @Override public void onStreamReady(int width, int height, int fps, String encoder, String capture) { seen.add("ready " + width + "x" + height + " " + fps + " " + encoder); }
        @Override public void onRemoteCursor(boolean enabled) { seen.add("cursor " + enabled); }
        @Override public void onNotice(String text) { seen.add("notice " + text); }
        @Override public void onHeartbeat() { seen.add("heartbeat"); }
        @Override public void onFailed(String reason) { seen.add("failed " + reason); }
    }

    /**
     * Each entry holds the path and query, the token header and the device header as the server
     * saw them; it is filled on the server's threads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();

    /** Runs a client against a channel that answers code, type and body (401 to a token sent as a header), until it fails. */
    private List<String> run(int code, String type, byte[] body) throws Exception {
        // Port 0 takes a free port. A request carrying the token header always gets 401; any other
        // gets code with content type type, and an empty body is sent as no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String token = x.getRequestHeaders().getFirst("X-Codex-Token");
            requests.add(x.getRequestURI() + " " + token + " " + x.getRequestHeaders().getFirst("X-Codex-Device-Id"));
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(token != null ? 401 : code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        Events events = new Events();
        // Token secret and device phone-1 go in the first request; the URL already has a query, so
        // the retried token is appended with &.
        DesktopVideoClient client = new DesktopVideoClient("http://127.0.0.1:" + server.getAddress().getPort() + "/video?s=1", "secret", "phone-1", "Phone", events);
        Surface surface = new Surface(new SurfaceTexture(false));
        client.setSurface(surface);
        client.start();
        // Polls up to 200 times at 50 ms, about 10 seconds, for a failure before stopping.
        for (int i = 0; i < 200 && events.seen.stream().noneMatch(e -> e.startsWith("failed")); i++) Thread.sleep(50);
        client.stop();
        server.stop(0);
        surface.release();
        return events.seen;
    }

    /**
     * Writes lines as text, then packets given as pairs of flag and payload. Each packet gets a
     * flag byte and a four-byte big-endian length before its payload.
     */
    private static byte[] channel(String lines, Object... packets) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(lines.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < packets.length; i += 2) {
            byte[] payload = ((String) packets[i + 1]).getBytes(StandardCharsets.UTF_8);
            // Flag 0x80 builds a broken header: its length is 0x80000000, read as a signed int it
            // is −2147483648, and no payload follows, since no payload has that length.
            int length = packets[i].equals(0x80) ? 0x80000000 : payload.length;
            out.write(new byte[] {(byte) (int) packets[i], (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
            if (length == payload.length) out.write(payload);
        }
        return out.toByteArray();
    }

    /**
     * The notice line ends in CR LF and is followed by a blank line and an unknown event, neither
     * of which is reported. A line with width and height but no event counts as ready and is
     * followed by cursor true. In the packets only the highest flag bit shows in the expected
     * events: 0x0E reports a new stream and its cursor, 0x06 a notice, 0x03 a heartbeat and 0x01
     * nothing; the 0x80 header ends the run.
     */
    @Test public void handshakeFindsReadyAndPacketFlagsGoInPriorityOrder() throws Exception {
        byte[] body = channel("{\"event\":\"notice\",\"text\":\"hi\"}\r\n\n{\"event\":\"other\"}\n{\"width\":640,\"height\":360,\"fps\":0,\"encoder\":\"x\"}\n",
                0x0E, "{\"width\":320,\"height\":200,\"fps\":10,\"cursor\":false}", 0x06, "n2", 0x03, "", 0x01, "\0\0\0\1\u0065", 0x80, "");
        assertEquals(List.of("notice hi", "ready 640x360 0 x", "cursor true", "ready 320x200 10 ", "cursor false", "notice n2", "heartbeat",
                "failed 视频包长度异常：-2147483648"), run(200, "application/vnd.codex.video", body));
        // The token went first as a header with the device, then, refused, once as a query without them.
        assertEquals(List.of("/video?s=1 secret phone-1", "/video?s=1&token=secret null null"), requests);
    }

    @Test public void channelErrorsAreReported() throws Exception {
        // Every case first meets a 401, since the token goes as a header, and gets the listed
        // reply on the retry. A 403 reports its JSON detail, and a JSON 200 is not a stream. A
        // ready event with only a width lacks a size, and blank lines followed by the end of the
        // body close before the handshake.
        assertEquals(List.of("failed 视频通道返回 HTTP 403：busy"), run(403, "application/json", "{\"detail\":\"busy\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("failed 视频通道返回的不是视频流（application/json）"), run(200, "application/json", "{}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("notice a", "failed 视频通道握手没有给出画面尺寸"), run(200, "video/x", channel("{\"event\":\"notice\",\"text\":\"a\"}\n{\"event\":\"ready\",\"width\":4}\n")));
        assertEquals(List.of("failed 视频通道在握手前就关闭了"), run(200, "video/x", channel("\n\n")));
    }

    /**
     * Two channels must be served at once, hence the cached thread pool; opened numbers each
     * channel in order of arrival.
     */
    @Test public void aStartRightAfterStopRunsWithoutTheStoppedRunFailingIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        AtomicInteger opened = new AtomicInteger();
        server.createContext("/", x -> {
            int channel = opened.incrementAndGet();
            x.getResponseHeaders().set("Content-Type", "video/x");
            // A response length of 0 means chunked, so the body stays open while heartbeats
            // follow.
            x.sendResponseHeaders(200, 0);
            try {
                x.getResponseBody().write(channel("{\"width\":64,\"height\":48}\n"));
                // A channel beats until a newer one opens.
                for (int i = 0; i < 100 && opened.get() == channel; i++, Thread.sleep(100)) {
                    x.getResponseBody().write(channel("", 0x02, ""));
                    x.getResponseBody().flush();
                }
            } catch (Exception closed) {
            }
            x.close();
        });
        server.start();
        Events events = new Events();
        DesktopVideoClient client = new DesktopVideoClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", "", "", "", events);
        Surface surface = new Surface(new SurfaceTexture(false));
        client.setSurface(surface);
        client.start();
        // Stops and starts again at once, then waits for the second ready. The half-second sleep
        // gives the stopped run's channel time to report a failure, which must not appear.
        TestScreens.waitFor(() -> events.seen.contains("heartbeat"));
        client.stop();
        client.start();
        TestScreens.waitFor(() -> events.seen.stream().filter(e -> e.startsWith("ready")).count() == 2);
        Thread.sleep(500);
        client.stop();
        server.stop(0);
        surface.release();
        assertTrue(events.seen.toString(), events.seen.stream().noneMatch(e -> e.startsWith("failed")));
    }
}
