/*
 * Sends product photos to an OpenAI-style chat-completion endpoint and turns the model's reply
 * into one of four results: product insights, a reverse-engineered image prompt, a competitor
 * style breakdown, or a drug packaging class. Each analysis method pairs a fixed Chinese
 * instruction with a JSON-mode flag and a token cap, and passes them to visionChat. JSON replies
 * then go through extractJson and pick, so a missing field or an unparseable reply falls back to a
 * default instead of throwing; network errors from the client still propagate. pickVisionModel
 * runs separately and chooses which model name to pass in. The nested result types only hold final
 * fields.
 */
package com.bellato.codexcontrol;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EcomStudioVision {
    /**
     * The keys requested here must match the pick calls in analyzeProduct; renaming one on either
     * side makes that field silently fall back to "未识别" or the raw reply.
     */
    private static final String PRODUCT_PROMPT =
            "你是资深电商视觉总监。用户给你一张或多张商品实拍图，\n" +
                    "你必须只依据图里能看到的东西作答，看不清就写\"未识别\"，不要编造品牌名与功效。\n\n" +
                    "输出一个 JSON 对象，字段如下（全部为字符串，sellingPoints 为字符串数组）：\n" +
                    "{\n" +
                    "  \"productName\": \"商品名称，具体到品类，如『便携式按摩仪』\",\n" +
                    "  \"category\": \"所属类目，如『个护小家电』\",\n" +
                    "  \"material\": \"可见材质或成分，如『ABS 塑料 + 硅胶』\",\n" +
                    "  \"color\": \"商品主色，如『雾霾蓝』\",\n" +
                    "  \"scene\": \"最适合的拍摄与使用场景，如『办公室工位，夜间加班』\",\n" +
                    "  \"sellingPoints\": [\"卖点1\", \"卖点2\", \"卖点3\"],\n" +
                    "  \"suggestedPrompt\": \"一段可直接用于 AI 出图的中文提示词，覆盖主体、材质、场景、光线、色调、构图与画质，100-200 字，不要分点不要引号\",\n" +
                    "  \"imageAdvice\": \"一句话建议这张图最适合做成什么电商图型\"\n" +
                    "}";

    /**
     * Asks for a single prose paragraph rather than JSON, which is why reversePrompt sends it with
     * jsonMode false and returns the reply without parsing.
     */
    private static final String REVERSE_PROMPT =
            "仔细观察这张图，反推出一段可以直接用于 AI 出图的中文提示词。\n" +
                    "必须覆盖：主体与材质、场景与道具、机位与焦段、光线方向与质感、色调倾向、整体风格与画质。\n" +
                    "只输出这一段落，不要分点、不要标题、不要引号、不要解释。";

    /**
     * Keys must match the pick calls in analyzeCompetitor; the instruction tells the model to
     * leave out brand names, logos and copy text.
     */
    private static final String COMPETITOR_PROMPT =
            "你是电商视觉分析师。拆解这张同行商品图，只分析**拍摄与设计语言**，\n" +
                    "不要提及对方的品牌名、商标或具体文案内容。\n\n" +
                    "输出一个 JSON 对象，字段全部为字符串：\n" +
                    "{\n" +
                    "  \"composition\": \"构图方式，如『主体居中，上下各留 20% 呼吸位』\",\n" +
                    "  \"camera\": \"机位与焦段感觉，如『平视微俯，等效 50mm，浅景深』\",\n" +
                    "  \"lighting\": \"光线方向与质感，如『右上方柔光箱主光，左侧补光，底部自然投影』\",\n" +
                    "  \"colorTone\": \"色调倾向，如『低饱和暖米色，高光偏奶油』\",\n" +
                    "  \"background\": \"背景材质与颜色\",\n" +
                    "  \"props\": \"道具与装饰元素及其位置\",\n" +
                    "  \"layout\": \"版面结构，如『上三分之二图，下三分之一色块放文案』\",\n" +
                    "  \"stylePrompt\": \"把以上视觉语言压缩成一段可直接用于出图的中文风格提示词，60-120 字\",\n" +
                    "  \"hook\": \"一句话指出这张图最抓人的视觉手法\"\n" +
                    "}";

    /**
     * The listed kindId values are only a request to the model; classifyDrug still passes whatever
     * comes back through EcomStudioDrugRules.normalizeKindId.
     */
    private static final String DRUG_KIND_PROMPT =
            "你是药品包装审核员。只依据图里看得到的东西判断这是哪一类，看不清就说明看不清，不要猜。\n" +
                    "判断依据（按这个顺序找）：\n" +
                    "1. 包装右上角有椭圆形的 OTC 标识：绿色的是乙类非处方药，红色的是甲类非处方药；\n" +
                    "2. 没有 OTC 标识，但包装上有「Rx」「处方药」「凭处方销售」「凭处方购买」这类字样的是处方药；\n" +
                    "3. 有「小蓝帽」保健食品标志或「国食健字」批准文号的是保健食品；\n" +
                    "4. 三者都不是，或者图里看不出包装，就是判断不了。\n\n" +
                    "输出一个 JSON 对象，字段全部为字符串：\n" +
                    "{\n" +
                    "  \"kindId\": \"只能是 rx / otc-a / otc-b / health / unknown 之一\",\n" +
                    "  \"evidence\": \"一句话说明你看到的标识，如『包装右上角有绿色椭圆形 OTC 标识』\"\n" +
                    "}";

    /**
     * Every request built by visionChat uses this temperature.
     */
    private static final double TEMPERATURE = 0.2;
    /**
     * Token cap for product and competitor analysis; reversePrompt uses 900 and classifyDrug uses
     * 500 instead.
     */
    private static final int MAX_TOKENS = 1400;
    /**
     * visionChat silently drops images past this count.
     */
    private static final int MAX_IMAGES = 4;
    /**
     * Passed to chatCompletion as the read timeout, in milliseconds (120 seconds).
     */
    private static final int READ_TIMEOUT_MS = 120000;

    /** 已知常见视觉模型名片段，按优先级排，越靠前越优先 */
    private static final String[] VISION_MODEL_HINTS = {
            "gpt-5", "gpt-4.1", "gpt-4o", "gemini", "claude-3", "claude-4",
            "qwen-vl", "qwen2.5-vl", "glm-4v", "internvl", "doubao", "step-1v"
    };

    private EcomStudioVision() { }

    /**
     * 从模型列表里挑一个最像视觉模型的。
     * 按 VISION_MODEL_HINTS 的顺序取最靠前命中的；同级时名字像视觉模型的优先；都不命中取第一个。
     */
    static String pickVisionModel(List<String> models) {
        // Nulls and blank names are dropped and the rest trimmed, so the returned name is trimmed;
        // a null or all-blank list yields "".
        List<String> candidates = new ArrayList<>();
        if (models != null) {
            for (String modelName : models) {
                if (modelName != null && !modelName.trim().isEmpty()) candidates.add(modelName.trim());
            }
        }
        if (candidates.isEmpty()) return "";
        // Worked case: for ["llama-3", "qwen2.5-vl-72b", "gpt-4o-mini"], llama-3 matches no hint
        // and keeps the initial index 0. qwen2.5-vl-72b matches hint 7 and takes over. gpt-4o-mini
        // matches hint 2 and wins. With no hint matches at all, the first vision-looking name
        // wins, otherwise the first entry.
        int bestIndex = 0;
        int bestRank = Integer.MAX_VALUE;
        boolean bestIsVision = false;
        for (int i = 0; i < candidates.size(); i++) {
            String normalized = candidates.get(i).toLowerCase(Locale.ROOT);
            int rank = Integer.MAX_VALUE;
            // The break keeps the earliest hint the name contains, so a lower index always beats
            // any later hint.
            for (int h = 0; h < VISION_MODEL_HINTS.length; h++) {
                if (normalized.contains(VISION_MODEL_HINTS[h])) {
                    rank = h;
                    break;
                }
            }
            boolean isVision = looksVisionModel(normalized);
            // 优先级：(1) 命中视觉提示词得分 (2) 视觉模型优于文本模型 (3) 列表里靠前
            if (rank < bestRank || (rank == bestRank && !bestIsVision && isVision)) {
                bestIndex = i;
                bestRank = rank;
                bestIsVision = isVision;
            }
        }
        return candidates.get(bestIndex);
    }

    /**
     * Expects an already lowercased name; "-vl" or "vision" may appear anywhere, while the -v, _v
     * and /v forms must end the name, e.g. "foo-vision-pro" matches but "glm-4v" does not.
     */
    private static boolean looksVisionModel(String lowerName) {
        return lowerName.contains("-vl")
                || lowerName.contains("vision")
                || lowerName.endsWith("-v")
                || lowerName.endsWith("_v")
                || lowerName.endsWith("/v");
    }

    /** 识别商品卖点：返回结构化结果，包含原始文本兜底。 */
    static ProductInsight analyzeProduct(String baseUrl, String model,
                                         List<EcomStudioPrompt.RefImage> images) throws Exception {
        // object is null when the reply cannot be parsed, and then every field below takes its
        // fallback.
        String raw = visionChat(baseUrl, model, PRODUCT_PROMPT, images, true, MAX_TOKENS);
        JSONObject object = extractJson(raw);
        // Blank entries are dropped, so the list is empty when the array is missing, empty or all
        // blank.
        List<String> sellingPoints = new ArrayList<>();
        if (object != null) {
            JSONArray array = object.optJSONArray("sellingPoints");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String value = array.optString(i, "").trim();
                    if (!value.isEmpty()) sellingPoints.add(value);
                }
            }
        }
        // suggestedPrompt falls back to the raw reply so an unparsed answer still reaches the
        // user; imageAdvice falls back to empty.
        return new ProductInsight(
                pick(object, "productName", "未识别"),
                pick(object, "category", "未识别"),
                pick(object, "material", "未识别"),
                pick(object, "color", "未识别"),
                pick(object, "scene", "未识别"),
                sellingPoints,
                pick(object, "suggestedPrompt", raw),
                pick(object, "imageAdvice", "")
        );
    }

    /** 给定一张图，反推出一段可直接用于出图的中文提示词（主体/材质/场景/光线/色调）。 */
    static String reversePrompt(String baseUrl, String model,
                                List<EcomStudioPrompt.RefImage> images, String notes) throws Exception {
        // Non-blank notes are appended on a new line after the label "额外要求"; blank or null notes
        // add nothing.
        String extra = notes == null || notes.trim().isEmpty() ? "" : "\n额外要求：" + notes.trim();
        return visionChat(baseUrl, model, REVERSE_PROMPT + extra, images, false, 900);
    }

    /** 拆同行图：只拆视觉语言（构图/机位/光线/色调/背景/道具/版面），给出可复用提示词与套路。 */
    static CompetitorBreakdown analyzeCompetitor(String baseUrl, String model,
                                                 List<EcomStudioPrompt.RefImage> images) throws Exception {
        // Same flow as analyzeProduct: stylePrompt falls back to the raw reply and every other
        // field to empty.
        String raw = visionChat(baseUrl, model, COMPETITOR_PROMPT, images, true, MAX_TOKENS);
        JSONObject object = extractJson(raw);
        return new CompetitorBreakdown(
                pick(object, "composition", ""),
                pick(object, "camera", ""),
                pick(object, "lighting", ""),
                pick(object, "colorTone", ""),
                pick(object, "background", ""),
                pick(object, "props", ""),
                pick(object, "layout", ""),
                pick(object, "stylePrompt", raw),
                pick(object, "hook", "")
        );
    }

    /** 把同行拆解转成出图提示词：只复用拍摄语言，不复制对方品牌与文案。 */
    static String breakdownPrompt(CompetitorBreakdown breakdown) {
        // appendLine skips blank fields, so an all-empty breakdown produces only the opening and
        // closing sentences; stylePrompt and hook are never included here.
        StringBuilder builder = new StringBuilder();
        builder.append("照下面这套拍摄语言，把我的商品重新拍一遍：");
        appendLine(builder, "构图", breakdown.composition);
        appendLine(builder, "机位", breakdown.camera);
        appendLine(builder, "光线", breakdown.lighting);
        appendLine(builder, "色调", breakdown.colorTone);
        appendLine(builder, "背景", breakdown.background);
        appendLine(builder, "道具", breakdown.props);
        appendLine(builder, "版面", breakdown.layout);
        builder.append("\n只复用拍摄语言，不要复制对方的品牌与文案。");
        return builder.toString();
    }

    /**
     * Each non-blank value goes on its own line, joined to its label by a full-width colon and
     * trimmed.
     */
    private static void appendLine(StringBuilder builder, String label, String value) {
        if (value == null || value.trim().isEmpty()) return;
        builder.append('\n').append(label).append('：').append(value.trim());
    }

    /** 只依据包装上看得到的标识，把这张图判定成药品分类之一。 */
    static DrugKindGuess classifyDrug(String baseUrl, String model,
                                      List<EcomStudioPrompt.RefImage> images) throws Exception {
        // Smaller token cap, since the reply has only two short fields.
        String raw = visionChat(baseUrl, model, DRUG_KIND_PROMPT, images, true, 500);
        JSONObject object = extractJson(raw);
        // kindId 先按药品规则归一化。
        String kindId = EcomStudioDrugRules.normalizeKindId(pick(object, "kindId", ""));
        String evidence = pick(object, "evidence", "");
        // Also accepts a "reason" key in case the model names the field that way.
        if (evidence.isEmpty()) evidence = pick(object, "reason", "");
        // 模型回复解析不出来时，拿原文兜底给一句展示，别让用户看到空串。
        if (kindId.isEmpty() && evidence.isEmpty()) evidence = raw == null ? "" : raw.trim();
        return new DrugKindGuess(kindId, evidence);
    }

    private static String visionChat(String baseUrl, String model, String prompt,
                                     List<EcomStudioPrompt.RefImage> images,
                                     boolean jsonMode, int maxTokens) throws Exception {
        // The text instruction is placed first, followed by the images, in the content-array form
        // of a multimodal user message.
        JSONArray content = new JSONArray();
        JSONObject textPart = new JSONObject();
        textPart.put("type", "text");
        textPart.put("text", prompt);
        content.put(textPart);

        if (images != null) {
            int count = 0;
            // Each image is inlined as a base64 data URL, with a MIME type sniffed by mimeOf; a
            // null list sends the text part alone.
            for (EcomStudioPrompt.RefImage image : images) {
                if (count >= MAX_IMAGES) break;
                JSONObject part = new JSONObject();
                part.put("type", "image_url");
                JSONObject imageUrl = new JSONObject();
                imageUrl.put("url", "data:" + mimeOf(image.bytes) + ";base64,"
                        + Base64.encodeToString(image.bytes, Base64.NO_WRAP));
                imageUrl.put("detail", "high");
                part.put("image_url", imageUrl);
                content.put(part);
                count++;
            }
        }

        JSONArray messages = new JSONArray();
        // JSON mode adds both a system instruction and response_format json_object, so both the
        // prompt and the API setting ask for a bare JSON object.
        if (jsonMode) {
            JSONObject systemMsg = new JSONObject();
            systemMsg.put("role", "system");
            systemMsg.put("content", "你只输出一个合法的 JSON 对象，不要输出任何解释、前后缀或 Markdown 围栏。");
            messages.put(systemMsg);
        }
        JSONObject userMsg = new JSONObject();
        userMsg.put("role", "user");
        userMsg.put("content", content);
        messages.put(userMsg);

        JSONObject payload = new JSONObject();
        payload.put("model", model);
        payload.put("messages", messages);
        payload.put("max_tokens", maxTokens);
        payload.put("temperature", TEMPERATURE);
        if (jsonMode) {
            JSONObject format = new JSONObject();
            format.put("type", "json_object");
            payload.put("response_format", format);
        }
        // The reply text is returned as chatCompletion gives it, and its exceptions propagate to
        // the analysis methods.
        return EcomStudioClient.chatCompletion(baseUrl, payload, READ_TIMEOUT_MS);
    }

    /**
     * Sniffs leading signature bytes. Inputs shorter than 4 bytes, and any unrecognized signature,
     * are labelled image/png. The webp check reads bytes 8 to 11 and so needs at least 12 bytes.
     */
    static String mimeOf(byte[] bytes) {
        if (bytes == null || bytes.length < 4) return "image/png";
        if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return "image/jpeg";
        if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) return "image/png";
        if (bytes.length >= 12 && bytes[8] == 0x57 && bytes[9] == 0x45 && bytes[10] == 0x42 && bytes[11] == 0x50) return "image/webp";
        if (bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46) return "image/gif";
        return "image/png";
    }

    /** 从模型可能包裹 Markdown 围栏的输出里抽出 JSON。失败返回 null。 */
    static JSONObject extractJson(String raw) {
        // Builds up to three candidates in order: the whole text, the body of the first fence, and
        // the slice from the first '{' to the last '}'. The first one that parses wins.
        if (raw == null) return null;
        String text = raw.trim();
        if (text.isEmpty()) return null;
        List<String> candidates = new ArrayList<>();
        candidates.add(text);
        // 剥离 ``` 围栏
        int fenceStart = text.indexOf("```");
        if (fenceStart >= 0) {
            int bodyStart = fenceStart + 3;
            // Skips a case-insensitive "json" tag right after the opening fence; regionMatches
            // returns false when the text ends too soon.
            if (text.regionMatches(true, bodyStart, "json", 0, 4)) bodyStart += 4;
            int fenceEnd = text.indexOf("```", bodyStart);
            // An unterminated fence adds no candidate, leaving the brace slice as the fallback.
            if (fenceEnd > bodyStart) candidates.add(text.substring(bodyStart, fenceEnd).trim());
        }
        // 取首个 { 到末个 }
        int first = text.indexOf('{');
        int last = text.lastIndexOf('}');
        // Handles prose around the object, e.g. "Result: {\"a\":1} done" yields "{\"a\":1}".
        if (first >= 0 && last > first) candidates.add(text.substring(first, last + 1));

        for (String candidate : candidates) {
            // A fence with only whitespace inside trims to empty and is skipped.
            if (candidate.isEmpty()) continue;
            try {
                return new JSONObject(candidate);
            } catch (JSONException ignored) {
            }
        }
        // Also null when the reply is a top-level JSON array, because only objects are tried.
        return null;
    }

    /**
     * A missing key, a blank value or the literal string "null" gives the fallback, and a null
     * fallback becomes "". Values are trimmed, and non-string values arrive in their string form
     * via optString.
     */
    private static String pick(JSONObject object, String key, String fallback) {
        if (object == null) return fallback == null ? "" : fallback;
        String value = object.optString(key, "").trim();
        return value.isEmpty() || "null".equals(value) ? (fallback == null ? "" : fallback) : value;
    }

    /**
     * Holds the product analysis; sellingPoints is stored as the list passed in, without a copy.
     */
    static final class ProductInsight {
        final String productName;
        final String category;
        final String material;
        final String color;
        final String scene;
        final List<String> sellingPoints;
        final String suggestedPrompt;
        final String imageAdvice;

        ProductInsight(String productName, String category, String material, String color,
                       String scene, List<String> sellingPoints, String suggestedPrompt,
                       String imageAdvice) {
            this.productName = productName;
            this.category = category;
            this.material = material;
            this.color = color;
            this.scene = scene;
            this.sellingPoints = sellingPoints;
            this.suggestedPrompt = suggestedPrompt;
            this.imageAdvice = imageAdvice;
        }
    }

    /** 同行商品图的视觉语言拆解（只拆拍摄语言，不碰品牌与文案）。 */
    static final class CompetitorBreakdown {
        final String composition;   // 构图
        final String camera;        // 机位/焦段/景深
        final String lighting;      // 光线方向与质感
        final String colorTone;     // 色调
        final String background;    // 背景
        final String props;         // 道具与装饰
        final String layout;        // 版面结构
        final String stylePrompt;   // 可迁移到我的商品的中文风格提示词
        final String hook;          // 最抓人的视觉手法一句话

        CompetitorBreakdown(String composition, String camera, String lighting, String colorTone,
                            String background, String props, String layout, String stylePrompt,
                            String hook) {
            this.composition = composition;
            this.camera = camera;
            this.lighting = lighting;
            this.colorTone = colorTone;
            this.background = background;
            this.props = props;
            this.layout = layout;
            this.stylePrompt = stylePrompt;
            this.hook = hook;
        }
    }

    /** 视觉模型对药品分类的判断：认不出时 kindId 为空，证据单独留着。 */
    static final class DrugKindGuess {
        final String kindId;
        final String evidence;

        /**
         * Nulls are coerced to "", so isUnknown and callers can read both fields without null
         * checks.
         */
        DrugKindGuess(String kindId, String evidence) {
            this.kindId = kindId == null ? "" : kindId;
            this.evidence = evidence == null ? "" : evidence;
        }

        /**
         * Unknown means kindId was empty after normalization in classifyDrug.
         */
        boolean isUnknown() {
            return kindId.isEmpty();
        }
    }
}
