/*
 * Holds the draft state of an e-commerce image studio and turns it into the final prompt text,
 * plus helpers for output sizes, batching and user-facing error messages. A Draft collects the
 * user's choices and RefImage attachments. composePrompt reads the Draft, asks EcomStudioOptions
 * for labels and aspect entries, and appends requirement sections in a fixed order. The other
 * static helpers are independent of each other. Error handling checks for a dropped connection
 * before it looks at any status code.
 */
package com.bellato.codexcontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// 电商工作台的草稿结构与 prompt 拼装逻辑，纯 JDK 实现、无 Android 依赖。
final class EcomStudioPrompt {

    // 整套模式下自由描述留空时使用的默认 prompt。
    static final String SUITE_PROMPT = "以参考图中的商品为主体，输出一整套可直接上架的电商主图："
            + "严格保持商品的形状、颜色、材质与关键细节不变；"
            + "整套里只有一张是纯白底首图，其余各张必须换到不同的真实场景与构图 —— "
            + "浅色渐变或极简布景的主图、真实生活化使用场景的竖版图、突出材质与工艺的局部特写、"
            + "带道具与氛围的环境图；整套统一光线与色调、彼此成系列，"
            + "但背景与构图必须彼此不同，除白底首图外不要出现纯白背景。";

    /**
     * Shared by errorText and failureText whenever isConnectionAbort matches, so both paths show
     * the same advice.
     */
    static final String ABORT_TEXT =
            "网络在等图的时候断了。上游可能已经出完并扣费，先去「生成记录」看看，没有再重试。";

    private EcomStudioPrompt() {}

    /**
     * Any origin other than "model", including null, makes the image count as a product image in
     * hasProductImage.
     */
    static final class RefImage {
        final byte[] bytes;
        final String name;
        final String origin; // "model" 表示人物参考图

        RefImage(byte[] bytes, String name, String origin) {
            this.bytes = bytes;
            this.name = name;
            this.origin = origin;
        }
    }

    static final class ModelRef {
        final String id;
        final String source;
        final String name;

        ModelRef(String id, String source, String name) {
            this.id = id;
            this.source = source;
            this.name = name;
        }
    }

    /**
     * A mutable draft. Style and language default to the first entries of the EcomStudioOptions
     * lists, and composePrompt leaves out the language line while it still holds that first entry.
     */
    static final class Draft {
        String prompt = "";
        String platform = "taobao";
        String aspectRatio = "1:1";
        String style = EcomStudioOptions.STYLES.get(0);
        String language = EcomStudioOptions.LANGUAGES.get(0);
        String mode = "custom";
        String model = "";
        int count = 1;
        final List<RefImage> images = new ArrayList<>();
        ModelRef modelRef;
    }

    // 至少一张商品图（非模特）
    static boolean hasProductImage(Draft st) {
        // An empty image list returns false, and so does a list holding only model images.
        for (RefImage img : st.images) {
            if (!"model".equals(img.origin)) return true;
        }
        return false;
    }

    // 拼最终 prompt：自由描述（整套留空则用 SUITE_PROMPT）+「出图要求」小节
    // （平台/画幅/风格/文字语言）+ 可选「参考图要求」+ 可选「人物参考」小节。
    static String composePrompt(Draft st) {
        String desc = st.prompt == null ? "" : st.prompt.trim();
        // Only suite mode falls back to SUITE_PROMPT. In custom mode a blank description leaves
        // the builder empty, so the result starts directly with the line breaks of the first
        // section.
        if (desc.isEmpty() && "suite".equals(st.mode)) {
            desc = SUITE_PROMPT;
        }
        StringBuilder sb = new StringBuilder(desc);
        List<String> reqs = new ArrayList<>();
        String plat = EcomStudioOptions.platformLabel(st.platform);
        if (!plat.isEmpty()) reqs.add("目标平台：" + plat);
        EcomStudioOptions.Aspect asp = EcomStudioOptions.aspectByKey(st.aspectRatio);
        if (asp != null) reqs.add("画面比例：" + asp.label);
        if (st.style != null && !st.style.isEmpty()) reqs.add("整体风格：" + st.style);
        if (st.language != null && !st.language.isEmpty()
                && !st.language.equals(EcomStudioOptions.LANGUAGES.get(0))) {
            reqs.add("画内文字语言：" + st.language);
        }
        if (!reqs.isEmpty()) {
            // For example, a platform and a style entry give "【出图要求】目标平台：X；整体风格：Y。", with the
            // items joined by the full-width semicolon.
            sb.append("\n\n【出图要求】").append(join(reqs, "；")).append("。");
        }
        // Added whenever any image is attached, even if every image is a model reference.
        if (!st.images.isEmpty()) {
            sb.append("\n【参考图要求】严格保留参考图中商品的形状、颜色、材质与关键细节，"
                    + "只按上述要求重做背景、光影、构图与氛围；不要改变商品本身。");
        }
        // 人物参考：仅当带了模特图才出这段
        boolean hasModel = false;
        for (RefImage img : st.images) {
            if ("model".equals(img.origin)) {
                hasModel = true;
                break;
            }
        }
        if (hasModel) {
            // positionOfFirstModel is zero-based, so 1 is added for a human count. A model image
            // at index 2 prints "第 3 张". hasModel guarantees the index is not -1 here.
            sb.append("\n【人物参考】第 ").append(positionOfFirstModel(st) + 1)
                    .append(" 张图是人物形象参考：画面中的人物须与该参考图保持一致的面部特征、"
                    + "发型与整体气质；其余参考图仍按【参考图要求】处理（只改背景/光影/构图，不动商品）。");
        }
        return sb.toString();
    }

    /**
     * Returns -1 when no image has origin "model". composePrompt only calls it after confirming
     * that one exists.
     */
    private static int positionOfFirstModel(Draft st) {
        for (int i = 0; i < st.images.size(); i++) {
            if ("model".equals(st.images.get(i).origin)) return i;
        }
        return -1;
    }

    // 按方向套到 1024/1536 档：正方形 1024×1024，竖版 1024×1536，横版 1536×1024。
    static int[] toModelTierSize(int w, int h) {
        // Only the orientation matters, not the magnitude. 800×1200 becomes 1024×1536, 3000×500
        // becomes 1536×1024, and any square becomes 1024×1024.
        boolean tall = h > w;
        if (w == h) return new int[]{1024, 1024};
        return tall ? new int[]{1024, 1536} : new int[]{1536, 1024};
    }

    // 按长边判档：1k/2k/4k。
    static String tierForSize(int w, int h) {
        // The tier depends only on the longer side. 1024×1536 gives "2k", and 2049×10 gives "4k".
        int longSide = Math.max(w, h);
        if (longSide <= 1024) return "1k";
        if (longSide <= 2048) return "2k";
        return "4k";
    }

    // 把 total 张拆成每批至多 perBatch 张的切片；total≤0 返回空列表。
    static List<Integer> splitBatches(int total, int perBatch) {
        // A negative total is treated as zero, and a perBatch of zero or less is clamped to 1 so
        // the loop always ends. A total of 7 with perBatch 3 gives [3, 3, 1].
        int remaining = Math.max(total, 0);
        int cap = Math.max(perBatch, 1);
        List<Integer> out = new ArrayList<>();
        while (remaining > 0) {
            int take = Math.min(cap, remaining);
            out.add(take);
            remaining -= take;
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * The abort check runs before any status check, so a dropped connection wins even on 4xx or
     * 5xx. Only a 400 status, or a status without its own branch, passes the raw message through.
     */
    static String errorText(int status, String rawMessage) {
        String raw = rawMessage == null ? "" : rawMessage.trim();
        // 网络中途断开：上游可能已出完并扣费，单独提示去「生成记录」核对。
        if (isConnectionAbort(raw)) return ABORT_TEXT;
        if (status == 401 || status == 403) return "密钥无效或已停用，请到「我的」页面换一把";
        if (status == 402) return "额度不足，请先充值";
        if (status == 429) return "请求太频繁，稍等几秒再试";
        if (status == 400) return raw.isEmpty()
                ? "参数不被该模型接受，换一个模型或尺寸试试" : raw;
        if (status >= 500) return "上游暂时异常，稍后重试；若持续失败请在群里反馈";
        return raw.isEmpty() ? "出图失败，请重试" : raw;
    }

    static String failureText(Throwable error) {
        // A null error or a null message both give the generic text.
        String raw = error == null || error.getMessage() == null
                ? "" : error.getMessage().trim();
        if (isConnectionAbort(raw)) return ABORT_TEXT;
        return raw.isEmpty() ? "出图失败，请重试" : "出图失败：" + raw;
    }

    // 长连接中途断开时常见的报错文案，语义都是等图时连接断了；
    // 此时给专门话术导去「生成记录」。
    static boolean isConnectionAbort(String raw) {
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        // Locale.ROOT keeps lowercasing the same on every device locale before the substring
        // checks.
        String low = raw.toLowerCase(Locale.ROOT);
        return low.contains("software caused connection abort")
                || low.contains("connection reset")
                || low.contains("connection abort")
                || low.contains("broken pipe")
                || low.contains("econnaborted")
                || low.contains("econnreset")
                || low.contains("epipe")
                || low.contains("connection closed")
                || low.contains("unexpected end of stream")
                || low.contains("stream was reset")
                || low.contains("socket closed");
    }

    private static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    // 参考图文件名：source-N.png（N 从 1 开始）
    static String sourceFileName(int index) {
        // Takes a zero-based index, so index 0 gives "source-1.png".
        return "source-" + (index + 1) + ".png";
    }
}
