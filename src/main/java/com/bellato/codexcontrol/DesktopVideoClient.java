/*
 * Pulls an H.264 stream over one HTTP GET and decodes it onto a Surface, reporting progress
 * through Listener callbacks. The worker thread connects, retrying a 401 once with the token in
 * the query string. It then reads newline-ended JSON lines until a ready message gives the frame
 * size, waits for a surface, builds the decoder, and reads 5-byte-headed packets that are fed to
 * the decoder or handled as reconfigure, notice or heartbeat messages. A second thread wakes every
 * 60 ms to pull decoded output and log counters. Output draining and decoder teardown both run
 * under drainLock, so the two threads never touch the codec's output side while it is being
 * released.
 */
package com.bellato.codexcontrol;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 订阅远端电脑的实时视频通道，把 H.264 流解码到画面层的 Surface 上。
 *
 * <p>双层结构：一个工作线程负责收流+送解码，另一个“排空线程”每 60ms 把解码输出吐到 Surface。
 * 送包可能阻塞较久，排空独立出来后，即便送包卡住，解码输出仍然会被取走。</p>
 *
 * <p>线程模型：{@link #start()} 启一个工作线程 + 一个排空守护线程；{@link #stop()} 中断两者、断开连接。
 * {@link #setSurface} 可被任意线程调用，等待中的工作线程会被它唤醒。</p>
 */
final class DesktopVideoClient {

    private static final String TAG = "CodexDesktopVideo";

    /** 解码的码流类型：H.264。 */
    private static final String MIME = "video/avc";
    /** 4 字节起始码；送进 MediaCodec 的参数集要带着它。 */
    private static final byte[] START_CODE = {0, 0, 0, 1};
    /** 单个包的长度上限，防止被坏包撑爆内存。 */
    private static final int MAX_PACKET = 32 * 1024 * 1024;
    /** 连接与握手阶段的读超时。 */
    private static final int RESPONSE_TIMEOUT_MS = 60_000;
    /** 流式阶段的 socket 读超时。 */
    private static final int STREAM_IDLE_TIMEOUT_MS = 30_000;
    /** 等画面层把 Surface 准备好的最长时间。 */
    private static final long SURFACE_WAIT_MS = 6_000;

    /**
     * Guards the surface handoff: setSurface and stop notify on it, and awaitSurface waits on it
     * in 200 ms slices.
     */
    private final Object surfaceLock = new Object();
    // 送包线程和排空线程共用同一解码器，dequeue/release 与解码器的重建、释放必须串行。
    private final Object drainLock = new Object();
    /**
     * The token is appended to this as a query parameter only on the 401 retry.
     */
    private final String url;
    private final String token;
    private final String deviceId;
    private final String deviceName;
    /** 是否优先软件解码；本机找不到软解码器时仍走硬解。 */
    private final boolean softwareDecode;
    private final Listener listener;

    /**
     * Cleared first by stop(); both loops and every failure report check it, so a stopped client
     * exits without calling onFailed.
     */
    private volatile boolean running;
    /**
     * Kept after the threads end so the next start() can join them.
     */
    private volatile Thread thread;
    private volatile Thread drainTicker;
    /**
     * Published by run() so stop() can disconnect it and unblock a read; cleared in run()'s
     * finally.
     */
    private volatile HttpURLConnection connection;

    private volatile Surface surface;
    /**
     * Null before the handshake configures it, between a release and a successful reconfigure, and
     * after teardown; feed and drain do nothing while it is null.
     */
    private volatile MediaCodec codec;
    /**
     * Used only to space presentation timestamps; set from the handshake or reconfigure fps and
     * kept at least 1.
     */
    private int fpsHint = 30;
    /**
     * Not reset on reconfigure, so timestamps keep increasing across decoder rebuilds.
     */
    private int frameIndex;
    /** 解码器吐出的输出缓冲数（含配置缓冲）。 */
    private int outputFrames;
    /**
     * Set by the first rendered output and cleared on reconfigure; other threads read it through
     * hasRenderedFirstFrame.
     */
    private volatile boolean reportedFrame;
    /**
     * Makes the no-output warning in drainLoop fire at most once per client.
     */
    private boolean noOutputWarned;
    /**
     * Only drainLoop reads and writes this, for its log throttle.
     */
    private long lastCountLogAt;
    /** 收到的视频包数，诊断日志用。 */
    private int videoPackets;
    private int heartbeatPackets;
    /** 客户端创建时刻，用来只在前段勤打计数。 */
    private final long startedAt = System.currentTimeMillis();
    /** 是否收到过关键帧。 */
    private boolean keyFrameSeen;

    /**
     * Every callback is made on the worker thread, not on the thread that called start().
     */
    interface Listener {
        /** 解码器已就绪；画面就要出来了。width/height 是流的原始像素尺寸。 */
        void onStreamReady(int width, int height, int fps, String encoder, String capture);
        /** 远端光标开关。 */
        void onRemoteCursor(boolean enabled);
        /** 非致命提示。 */
        void onNotice(String text);
        /** 收到一个纯心跳包——通道活着，但画面没动。 */
        void onHeartbeat();
        /** 通道失败。 */
        void onFailed(String reason);
    }

    /**
     * 找本机一个不走硬件加速的 H.264 解码器。
     *
     * <p>返回 null 表示没有可用的软解码器，调用方就走默认解码器。</p>
     */
    private static String softwareDecoderName() {
        // Takes the first decoder, in MediaCodecList order, that lists video/avc
        // (case-insensitive) and is not hardware-accelerated.
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (MIME.equalsIgnoreCase(type) && !info.isHardwareAccelerated()) {
                        return info.getName();
                    }
                }
            }
        } catch (Exception ignored) {
            // 枚举失败就当没有，不能因为探测不到软解码器把整条通道炸掉。
        }
        return null;
    }

    DesktopVideoClient(String url, String token, String deviceId, String deviceName,
                       boolean softwareDecode, Listener listener) {
        this.url = url;
        // Null token, device id and name become empty strings, so later code tests length rather
        // than null and never sends an empty header.
        this.token = token == null ? "" : token;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.deviceName = deviceName == null ? "" : deviceName;
        this.softwareDecode = softwareDecode;
        this.listener = listener;
    }

    /** 默认不强制软件解码。 */
    DesktopVideoClient(String url, String token, String deviceId, String deviceName, Listener listener) {
        this(url, token, deviceId, deviceName, false, listener);
    }

    /** 是否已有画面真正上屏。 */
    boolean hasRenderedFirstFrame() {
        // A reconfigure resets this to false until the new decoder renders.
        return reportedFrame;
    }

    /** 画面层的表面就绪/销毁时调用，会唤醒等待表面的工作线程。 */
    void setSurface(Surface next) {
        synchronized (surfaceLock) {
            surface = next;
            // A null surface also wakes awaitSurface, which then loops and keeps waiting until the
            // deadline.
            surfaceLock.notifyAll();
        }
    }

    void start() {
        // This only guards against a second start while running. After stop(), start() waits for
        // the stopped threads to end, so they can't take the new run for theirs and release its
        // decoder and connection, then creates fresh threads.
        if (running) {
            return;
        }
        try {
            // These joins have no timeout: start() blocks until the old threads finish after
            // stop's disconnect and interrupts.
            if (thread != null) thread.join();
            if (drainTicker != null) drainTicker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interrupted while joining: restore the flag and leave the client stopped rather than
            // start alongside old threads.
            return;
        }
        // Set before either thread starts, since both loops exit as soon as they see it false.
        running = true;
        Thread worker = new Thread(this::run, "codex-desktop-video");
        worker.setDaemon(true);
        thread = worker;

        // 独立的时钟线程：不关心送包/收包进行到哪一步，只负责到点把解码输出排空。
        Thread ticker = new Thread(this::drainLoop, "codex-desktop-drain");
        ticker.setDaemon(true);
        drainTicker = ticker;
        // The ticker starts first; it finds codec null and only logs counters until the worker has
        // configured a decoder.
        ticker.start();
        worker.start();
    }

    /** 独立吐帧循环：不论主循环卡在接收、送包还是重建哪一步，解码输出都照样被取走。 */
    private void drainLoop() {
        while (running) {
            try {
                // An interrupt from stop() ends the loop here even before running is seen false.
                Thread.sleep(60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // drain(0) takes drainLock, so this never overlaps the worker's own drain or a decoder
            // release.
            drain(0);
            // 收到了视频包，解码器却一个输出都没有：只警告一次。
            if (!noOutputWarned && videoPackets > 0 && outputFrames == 0
                    && System.currentTimeMillis() - startedAt > 3000) {
                noOutputWarned = true;
                Log.w(TAG, "已收到 " + videoPackets + " 个视频包，解码器却一个输出都没有（URL="
                        + url + "）");
            }
            // 前 60 秒定期打一行状态，分得清「没收到包」和「解码器不吐帧」；前 12 秒每 2 秒一次，之后每 5 秒。
            long now = System.currentTimeMillis();
            // Example: a tick at 13 s with the last log at 11 s waits, since the interval is now 5
            // s; the next line comes at 16 s or the first tick after.
            long interval = now - startedAt < 12_000 ? 2_000 : 5_000;
            if (now - startedAt < 60_000 && now - lastCountLogAt >= interval) {
                lastCountLogAt = now;
                Log.i(TAG, "收包统计：视频包=" + videoPackets
                        + " 输出帧=" + outputFrames
                        + " 心跳=" + heartbeatPackets
                        + " 累计=" + (now - startedAt) + "ms"
                        + " 表面=" + describeSurface());
            }
        }
    }

    void stop() {
        // 先定住「不再运行」：下面 disconnect 会让工作线程的读取抛异常，
        // 异常分支靠它判断「是自己停的 → 不该汇报失败」。
        running = false;
        // Wakes a worker waiting in awaitSurface so it sees running false and returns.
        synchronized (surfaceLock) {
            surfaceLock.notifyAll();
        }
        HttpURLConnection current = connection;
        if (current != null) {
            try {
                // Disconnecting closes the socket, which makes a blocked readFully or readLine in
                // the worker throw.
                current.disconnect();
            } catch (Exception ignored) {
                // 只求断开，不在意结果。
            }
        }
        Thread worker = thread;
        if (worker != null) {
            // Interrupts cut short surface waits and the ticker's sleep; the worker still releases
            // the decoder in run()'s finally.
            worker.interrupt();
        }
        Thread ticker = drainTicker;
        if (ticker != null) {
            ticker.interrupt();
        }
    }

    private void run() {
        HttpURLConnection conn = null;
        try {
            // First attempt sends the token and device fields as headers.
            conn = open(false);
            this.connection = conn;
            // Sends the request and reads the status under the 8 s connect and 60 s read timeouts.
            int code = conn.getResponseCode();
            // 带请求头鉴权被拒（401）时，改用 query 参数带 token 重连一次。
            if (code == 401 && token.length() > 0) {
                conn.disconnect();
                // The retry puts the token in the URL and sends no X-Codex headers, so device id
                // and name are not sent on this path.
                conn = open(true);
                this.connection = conn;
                code = conn.getResponseCode();
            }
            // Any non-2xx status, including a second 401, fails with the server's detail or error
            // text when the error body is JSON.
            if (code < 200 || code >= 300) {
                fail("视频通道返回 HTTP " + code + describe(conn));
                return;
            }
            String contentType = conn.getContentType();
            // The content type only has to contain the substring video, case-insensitively.
            if (contentType == null || !contentType.toLowerCase().contains("video")) {
                fail("视频通道返回的不是视频流（" + contentType + "）");
                return;
            }

            // One buffered stream serves both the JSON lines and the binary packets, so bytes
            // buffered past the handshake stay available to packetLoop.
            InputStream buffered = new BufferedInputStream(conn.getInputStream(), 128 * 1024);
            try {
                // From here each read may idle 30 s before timing out, which surfaces as an
                // exception and a failure.
                conn.setReadTimeout(STREAM_IDLE_TIMEOUT_MS);
            } catch (Exception ignored) {
                // 改不了超时就沿用握手阶段的读超时。
            }
            // handshake has already reported its own failure when it returns false.
            if (!handshake(buffered, conn)) {
                return;
            }
            // packetLoop returns normally only after stop or a bad length; every other end is an
            // exception.
            packetLoop(new DataInputStream(buffered));
        } catch (EOFException eof) {
            // 服务端关闭了连接。
            if (running) {
                fail("视频通道已断开");
            }
        } catch (Exception ex) {
            // stop() 里的 disconnect 会把读取打断成这条路径，是预期行为，不是失败。
            if (running) {
                fail(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            }
        } finally {
            // Runs on every exit path, including stop; releaseCodec takes drainLock so the drain
            // thread is never inside the decoder while it is released.
            releaseCodec();
            connection = null;
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                    // 只求断开，不在意结果。
                }
            }
        }
    }

    // ── 连接 ──────────────────────────────────────────────────────────────

    private HttpURLConnection open(boolean includeQueryToken) throws IOException {
        String target = url;
        if (includeQueryToken && token.length() > 0) {
            // A url with no ? gets ?token= plus the token; one that already has a query gets
            // &token= instead. The token is appended as is.
            target = url + (url.contains("?") ? "&" : "?") + "token=" + token;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setRequestMethod("GET");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // Connect may take 8 s; the 60 s read timeout covers the status line and handshake lines
        // until run() shortens it.
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(RESPONSE_TIMEOUT_MS);
        conn.setRequestProperty("Accept", "application/vnd.codex.video, */*");
        // Header auth and the query token are exclusive: headers are sent only when the token is
        // not in the URL.
        if (!includeQueryToken) {
            if (token.length() > 0) {
                conn.setRequestProperty("X-Codex-Token", token);
            }
            if (deviceId.length() > 0) {
                conn.setRequestProperty("X-Codex-Device-Id", deviceId);
            }
            if (deviceName.length() > 0) {
                conn.setRequestProperty("X-Codex-Device-Name", deviceName);
            }
        }
        return conn;
    }

    /** 读 JSON 头 + 配好解码器。notice 先发出去，真正的 ready 留给配置用。 */
    private boolean handshake(InputStream buffered, HttpURLConnection conn) throws Exception {
        JSONObject ready = null;
        // Loops until one message qualifies as ready: event ready, an sps field, or a positive
        // width; messages with none of these are skipped silently.
        while (ready == null) {
            if (!running) {
                return false;
            }
            // readLine returns null only when the stream ends before any byte of a new line.
            String line = readLine(buffered);
            if (line == null) {
                fail("视频通道在握手前就关闭了" + describe(conn));
                return false;
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            // A line that is not a JSON object throws here, which ends the run through run()'s
            // generic failure path.
            JSONObject message = new JSONObject(line);
            String event = message.optString("event", "");
            if ("notice".equals(event)) {
                listener.onNotice(message.optString("text", ""));
                continue;
            }
            if ("ready".equals(event) || message.has("sps") || message.optInt("width", 0) > 0) {
                ready = message;
            }
        }

        int width = ready.optInt("width", 0);
        int height = ready.optInt("height", 0);
        // A message accepted for its sps alone can still lack a size, and then fails here.
        if (width <= 0 || height <= 0) {
            fail("视频通道握手没有给出画面尺寸");
            return false;
        }
        // An explicit fps of 0 becomes 1 and a missing one 30; only timestamp spacing uses this
        // value.
        fpsHint = Math.max(1, ready.optInt("fps", 30));

        // Blocks up to 6 s for setSurface; null means timed out, stopped or interrupted.
        Surface out = awaitSurface();
        if (out == null) {
            fail("画面层还没准备好，先回退");
            return false;
        }
        // Missing or unreadable sps/pps leave csd unset, and the decoder must then find parameter
        // sets inside the key frames.
        configure(width, height, ready.optString("sps", ""), ready.optString("pps", ""), out);
        // The listener gets the raw fps field, not the clamped fpsHint, so a 0 stays 0 here.
        listener.onStreamReady(width, height, ready.optInt("fps", 30),
                ready.optString("encoder", ""), ready.optString("capture", ""));
        // The cursor flag defaults to enabled when the ready message omits it.
        listener.onRemoteCursor(ready.optBoolean("cursor", true));
        return true;
    }

    // ── 收送包 ────────────────────────────────────────────────────────────

    private void packetLoop(DataInputStream in) throws Exception {
        // Each packet is a 5-byte header, flags then a big-endian 32-bit length, followed by that
        // many payload bytes.
        byte[] header = new byte[5];
        while (running) {
            // Blocks until all five bytes arrive and throws EOFException if the stream ends first.
            in.readFully(header);
            int flags = header[0] & 0xFF;
            // Example: header bytes 01 00 00 10 00 give flags 0x01, a key frame, and length 4096.
            int length = ((header[1] & 0xFF) << 24)
                    | ((header[2] & 0xFF) << 16)
                    | ((header[3] & 0xFF) << 8)
                    | (header[4] & 0xFF);
            // A first length byte of 0x80 or more makes the int negative, hence both bounds; 32
            // MiB is the most accepted.
            if (length < 0 || length > MAX_PACKET) {
                fail("视频包长度异常：" + length);
                return;
            }
            // Zero-length payloads are allowed; an empty video packet is counted but feed skips
            // it.
            byte[] payload = new byte[length];
            if (length > 0) {
                in.readFully(payload);
            }

            // Bits are tested in priority order: 0x08 reconfigure, 0x04 notice, 0x02 heartbeat; a
            // packet with none of these is video, and only then does 0x01 mark a key frame, so
            // 0x09 is a reconfigure.
            if ((flags & 0x08) != 0) {
                reconfigure(payload);
            } else if ((flags & 0x04) != 0) {
                listener.onNotice(new String(payload, StandardCharsets.UTF_8));
            } else if ((flags & 0x02) != 0) {
                // 心跳：画面没动，但通道是活的。
                heartbeatPackets++;
                listener.onHeartbeat();
            } else {
                if (videoPackets == 0) {
                    Log.i(TAG, "首个视频包 flags=0x" + Integer.toHexString(flags)
                            + " 长度=" + length + ((flags & 0x01) != 0 ? "（关键帧）" : "（不是关键帧）"));
                }
                videoPackets++;
                boolean keyFrame = (flags & 0x01) != 0;
                if (keyFrame) {
                    keyFrameSeen = true;
                }

                // feed may block up to 2 s waiting for an input buffer while the drain thread
                // keeps releasing output.
                feed(payload, keyFrame);
                // 送完立刻等一下输出，别等下一个包来了再吐。
                drain(15_000);
                // Skips the drain(0) below, since drain(15_000) just ran.
                continue;
            }
            // 非视频包不带画面，仍借这会儿机会吐一次输出。
            drain(0);
        }
    }

    /** 把压缩帧塞进解码器。2 秒内拿不到空闲输入缓冲就放弃这一帧。 */
    private void feed(byte[] payload, boolean keyFrame) {
        MediaCodec current = codec;
        // A null codec, as after a failed reconfigure, or an empty payload drops the packet.
        if (current == null || payload.length == 0) {
            return;
        }
        // If this 2 s budget runs out, or stop clears running, the frame is dropped without a log
        // line.
        long deadline = System.currentTimeMillis() + 2_000;
        while (running && System.currentTimeMillis() < deadline) {
            try {
                // Each try waits at most 20 ms, so running and the deadline are rechecked at least
                // that often, plus drain time.
                int index = current.dequeueInputBuffer(20_000);
                if (index < 0) {
                    // 暂无空闲输入缓冲：先排空输出腾出位置，再重试。
                    drain(0);
                    continue;
                }
                ByteBuffer inputBuffer = current.getInputBuffer(index);
                if (inputBuffer == null) {
                    return;
                }
                inputBuffer.clear();
                if (payload.length > inputBuffer.capacity()) {
                    Log.w(TAG, "丢帧：包比输入缓冲还大 " + payload.length);
                    // Queueing an empty buffer hands the claimed input slot back to the codec so
                    // its index is not lost.
                    current.queueInputBuffer(index, 0, 0, 0, 0);
                    return;
                }
                inputBuffer.put(payload);
                // Microseconds: at 30 fps the first frame gets 33333 and the thirtieth 1000000.
                long pts = (++frameIndex) * 1_000_000L / Math.max(1, fpsHint);
                current.queueInputBuffer(index, 0, payload.length, pts,
                        keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                return;
            } catch (IllegalStateException ex) {
                // 解码器已失败/已销毁，把原因打出来。
                Log.w(TAG, "送帧失败", ex);
                return;
            }
        }
    }

    /** 取一批已解好的画面。{@code initialWaitUs}=15ms 是等首帧出图，=0 只做例行排空。 */
    private void drain(long initialWaitUs) {
        // Callers are the drain thread every 60 ms, the worker after each packet, and feed while
        // it waits for input buffers.
        synchronized (drainLock) {
            drainLocked(initialWaitUs);
        }
    }

    private void drainLocked(long initialWaitUs) {
        // releaseCodec nulls this field under the same lock, so the codec is not released while
        // this loop uses it.
        MediaCodec current = codec;
        if (current == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long wait = initialWaitUs;
        while (true) {
            int out;
            try {
                // An IllegalStateException means the codec is stopped or in error, so there is
                // nothing to drain.
                out = current.dequeueOutputBuffer(info, wait);
            } catch (IllegalStateException ignored) {
                return;
            }
            // 只有第一次用调用方给的等待，后面立刻踏空就走。
            wait = 0;
            if (out >= 0) {
                // 配置缓冲（CODEC_CONFIG）不是画面，只归还、不上屏。
                boolean render = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
                // Post-increment logs outputs 1 to 3, config buffers included, and counts every
                // output for the no-output warning.
                if (outputFrames++ < 3) {
                    Log.i(TAG, "解码输出 #" + outputFrames + " size=" + info.size
                            + " flags=0x" + Integer.toHexString(info.flags)
                            + (render ? " 上屏" : " 配置缓冲"));
                }
                try {
                    // true sends the buffer to the surface given at configure; false only returns
                    // it to the codec.
                    current.releaseOutputBuffer(out, render);
                } catch (IllegalStateException ex) {
                    return;
                }
                // Only a rendered buffer marks the first frame, so a config buffer never sets
                // reportedFrame.
                if (render && !reportedFrame) {
                    reportedFrame = true;
                    Log.i(TAG, "首帧已上屏（" + info.size + " 字节）");
                }
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                try {
                    MediaFormat fmt = current.getOutputFormat();
                    Log.i(TAG, "解码输出格式 width=" + fmt.getInteger(MediaFormat.KEY_WIDTH)
                            + " height=" + fmt.getInteger(MediaFormat.KEY_HEIGHT)
                            + " crop=" + describeCrop(fmt)
                            + " 表面=" + describeSurface());
                } catch (Exception ignored) {
                    // 格式读不出来不影响出图。
                }
            } else {
                // Any other negative result, such as INFO_TRY_AGAIN_LATER, ends this pass.
                return;
            }
        }
    }

    // ── 诊断 ──────────────────────────────────────────────────────────────

    /** 输出格式里的裁剪区，格式化成 [左,上,右,下]=宽x高；没有裁剪信息时返回「无」。 */
    private static String describeCrop(MediaFormat fmt) {
        try {
            if (!fmt.containsKey("crop-left")) {
                return "无";
            }
            int left = fmt.getInteger("crop-left");
            int top = fmt.getInteger("crop-top");
            // crop-right and crop-bottom are inclusive, hence the +1: values 0,0,1919,1079 print
            // [0,0,1920,1080]=1920x1080.
            int right = fmt.getInteger("crop-right") + 1;
            int bottom = fmt.getInteger("crop-bottom") + 1;
            return "[" + left + "," + top + "," + right + "," + bottom + "]="
                    + (right - left) + "x" + (bottom - top);
        } catch (Exception ex) {
            return "读取失败(" + ex.getMessage() + ")";
        }
    }

    /** 当前表面的状态：无 / 有效 / 已失效。 */
    private String describeSurface() {
        Surface s = surface;
        if (s == null) {
            return "无";
        }
        return s.isValid() ? "有效" : "已失效";
    }

    // ── 接续刷新 ────────────────────────────────────────────────────────────

    /** 流中途的重配置包：按新尺寸/参数集重建解码器。 */
    private void reconfigure(byte[] payload) {
        try {
            // The payload is UTF-8 JSON with the same fields as the handshake's ready message.
            JSONObject next = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            int width = next.optInt("width", 0);
            int height = next.optInt("height", 0);
            // Without a size or a surface, the current decoder is kept and the packet ignored.
            if (width <= 0 || height <= 0) {
                return;
            }
            Surface output = surface;
            if (output == null) {
                return;
            }
            // A missing fps keeps the previous hint.
            fpsHint = Math.max(1, next.optInt("fps", fpsHint));
            // The old decoder goes first; until configure succeeds codec stays null and feed drops
            // video packets.
            releaseCodec();
            // Cleared so hasRenderedFirstFrame reports false until the new decoder renders.
            reportedFrame = false;
            configure(width, height, next.optString("sps", ""), next.optString("pps", ""), output);
            listener.onStreamReady(width, height, next.optInt("fps", fpsHint),
                    next.optString("encoder", ""), next.optString("capture", ""));
            listener.onRemoteCursor(next.optBoolean("cursor", true));
        } catch (Exception ex) {
            // Failures here are logged only, never reported to the listener, and packet reading
            // continues.
            Log.w(TAG, "重配置失败", ex);
        }
    }

    // ── 解码器 ────────────────────────────────────────────────────────────

    private void configure(int width, int height, String spsBase64, String ppsBase64,
                           Surface output) throws IOException {
        byte[] sps = annexParam(spsBase64);
        byte[] pps = annexParam(ppsBase64);
        // KEY_LOW_LATENCY exists from API level 30, so older devices never set it.
        boolean lowLatency = Build.VERSION.SDK_INT >= 30;

        // 解码器的目标尺寸向上取到 16 对齐。
        int codedW = (width + 15) / 16 * 16;
        int codedH = (height + 15) / 16 * 16;

        // At most two passes: one with low latency, then, on IllegalStateException, one without
        // it; a failure with low latency already off is rethrown.
        while (true) {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, codedW, codedH);
            // csd-0/csd-1 是 Android 解码器要的参数集键。
            if (sps != null) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            }
            if (pps != null) {
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            }
            if (lowLatency) {
                try {
                    format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                } catch (Exception ignored) {
                    // 设不上就不设。
                }
            }
            MediaCodec current = null;
            try {
                // softwareDecode 时优先用软解码器；本机没有就退回默认解码器。
                String swName = softwareDecode ? softwareDecoderName() : null;
                current = swName != null
                        ? MediaCodec.createByCodecName(swName)
                        : MediaCodec.createDecoderByType(MIME);
                current.configure(format, output, null, 0);
                current.start();
                // Published only after start succeeds, so drain and feed never see a half-built
                // codec.
                codec = current;
                Log.i(TAG, "解码器已创建 " + width + "x" + height
                        + (sps == null ? "（无 SPS，靠关键帧内联）" : "（含 SPS/PPS）")
                        + (lowLatency ? "·低延迟" : "·已关低延迟")
                        + (swName != null ? "·软件解码 " + swName : "·硬件优先"));
                return;
            } catch (IllegalStateException ex) {
                releaseQuietly(current);
                if (!lowLatency) {
                    // From handshake this reaches run()'s failure path; from reconfigure it is
                    // only logged.
                    throw ex;
                }
                Log.w(TAG, "该机型解码器不吃低延迟，摘掉后重试：" + ex.getMessage());
                lowLatency = false;
            }
        }
    }

    private void releaseQuietly(MediaCodec broken) {
        if (broken == null) {
            return;
        }
        try {
            broken.release();
        } catch (Exception ignored) {
            // 失败的半成品拆不干净也无所谓。
        }
    }

    private void releaseCodec() {
        // Same lock as drain, so the drain thread cannot dequeue from the codec while it is
        // stopped and released.
        synchronized (drainLock) {
            MediaCodec current = codec;
            // Cleared first so any later reader sees null instead of a released codec.
            codec = null;
            if (current == null) {
                return;
            }
            try {
                current.stop();
            } catch (Exception ignored) {
                // stop 失败不影响 release。
            }
            try {
                current.release();
            } catch (Exception ignored) {
                // 释放失败也不再处理。
            }
        }
    }

    private Surface awaitSurface() {
        // Each wait is capped at 200 ms so running and the deadline are rechecked even without a
        // notify.
        long deadline = System.currentTimeMillis() + SURFACE_WAIT_MS;
        synchronized (surfaceLock) {
            while (surface == null && running) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    surfaceLock.wait(Math.min(left, 200));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // A surface already set is returned even when the loop ended because of stop, so
            // non-null does not prove the client is still running.
            return surface;
        }
    }

    // ── 工具 ──────────────────────────────────────────────────────────────

    private void fail(String reason) {
        Log.w(TAG, "通道失败：" + reason);
        // After stop the reason is still logged but the listener is not called.
        if (running) {
            listener.onFailed(reason);
        }
    }

    /** 取错误响应体里的 detail（没有就取 error），拼成「：说明」；取不到返回空串。 */
    private String describe(HttpURLConnection conn) {
        try {
            InputStream errorStream = conn.getErrorStream();
            // No error body means an empty suffix.
            if (errorStream == null) {
                return "";
            }
            String body = readAll(errorStream);
            errorStream.close();
            if (body.length() == 0) {
                return "";
            }
            // Example: a body with error busy and no detail yields ：busy.
            JSONObject json = new JSONObject(body);
            String detail = json.optString("detail", "");
            if (detail.length() <= 0) {
                detail = json.optString("error", "");
            }
            return detail.length() > 0 ? "：" + detail : "";
        } catch (Exception ignored) {
            // Any read or parse failure gives an empty suffix so the HTTP status message still
            // goes out.
            return "";
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The whole body is decoded as UTF-8 at once, so multibyte characters split across reads
        // stay intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 自己按字节读行：握手行后面紧跟二进制包，不能被 BufferedReader 的缓冲多吞掉。 */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        boolean any = false;
        int b;
        // Single-byte reads are cheap here because the caller passes the 128 KiB
        // BufferedInputStream.
        while ((b = in.read()) != -1) {
            any = true;
            if (b == '\n') {
                break;
            }
            // Every CR is dropped, not only one just before LF.
            if (b != '\r') {
                out.write(b);
            }
            // A line over 256 KiB throws, which fails the run.
            if (out.size() > 256 * 1024) {
                throw new IOException("握手行过长");
            }
        }
        // A final line without LF is still returned; null only when no byte was read.
        return any ? new String(out.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    /**
     * 把 base64 参数集规整成带起始码的形式。
     *
     * <p>已经带着起始码就原样返回，不重复补。</p>
     */
    private static byte[] annexParam(String base64) {
        // Blank input yields null, and configure then sets no csd.
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, caught below, giving null.
            byte[] raw = Base64.decode(base64, Base64.DEFAULT);
            if (raw.length == 0) {
                return null;
            }
            if (raw.length >= 4 && raw[0] == 0 && raw[1] == 0 && raw[2] == 0 && raw[3] == 1) {
                return raw;
            }
            // 起始码也可能是 3 字节形式，别把它当成没有。
            if (raw.length >= 3 && raw[0] == 0 && raw[1] == 0 && raw[2] == 1) {
                return raw;
            }
            // Example: a 10-byte raw set becomes 14 bytes, the four start-code bytes followed by
            // the raw bytes unchanged.
            byte[] framed = new byte[START_CODE.length + raw.length];
            System.arraycopy(START_CODE, 0, framed, 0, START_CODE.length);
            System.arraycopy(raw, 0, framed, START_CODE.length, raw.length);
            return framed;
        } catch (Exception ex) {
            Log.w(TAG, "参数集解析失败", ex);
            return null;
        }
    }
}
