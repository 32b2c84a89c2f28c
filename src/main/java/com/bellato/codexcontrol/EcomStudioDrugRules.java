/*
 * Builds the text prompt for generating compliant drug product images from two inputs, a drug kind
 * id and a target platform id, using only fixed rule strings and no mutable state. buildDrugPrompt
 * resolves both ids through lookups that fall back to a default entry, refuses the Xiaohongshu
 * plus prescription pairing, and otherwise joins four rule texts in a fixed order. normalizeKindId
 * maps a free-text recognition answer onto a kind id. describeGuess uses it to word a status line.
 * drugScene wraps the default prompt as a Scene.
 */
package com.bellato.codexcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 药品图合规规则库(纯规则，不碰 Android API)。
 *
 * 由「药品类型 + 目标平台」两个字段拼出出图提示词。
 */
final class EcomStudioDrugRules {
    static final String DRUG_SCENE_ID = "drug-image";
    /**
     * Both defaults name existing ids; even if they did not, the lookup fallbacks would land on
     * the same rx and generic entries.
     */
    static final String DRUG_SCENE_DEFAULT_KIND = "rx";
    static final String DRUG_SCENE_DEFAULT_PLATFORM = "generic";

    /** 小红书 + 处方药组合的拒绝文案。 */
    static final String BLOCKED_XIAOHONGSHU_RX =
            "小红书上发不了处方药图：处方药不得在大众传播媒介发布广告，且平台新规下买手不得分享推广药品。"
                    + "要发这一条请改用 OTC 药品，或把处方药图放到药房平台的合规专区。";

    /** 通用画面要求。 */
    static final String FRAME_RULE =
            "画面要求：单一主体、居中等比、构图干净，只画一张完整画面，不做拼图、分屏、加边框或叠促销贴纸；"
                    + "不摆无关道具，不出现人手、宠物与杂乱背景；光线均匀，包装不上反光、不变形、不偏色。";

    /**
     * Appended to the end of every kind text except KIND_RX, since the prescription text demands
     * the opposite, masking.
     */
    static final String NO_MASK_RULE =
            "这张图一律不打码：包装上的文字与图案按原样清晰呈现，不做遮挡、不加涂抹。";

    /**
     * buildDrugPrompt appends this last to every prompt it returns, so it applies regardless of
     * kind or platform.
     */
    static final String FORBIDDEN_RULE =
            "一律不得出现：治愈率、有效率、临床数据、患者证言或用药前后对比；"
                    + "医生、药师、患者形象；与其他药品、医疗器械的功效或安全性比较；"
                    + "「根治」「特效」「无副作用」「包治百病」一类表述；任何价格、折扣、买赠或「买药赠药」信息；"
                    + "生产日期、批号、有效期与二维码。";

    /** 各平台的出图规则。 */
    static final String RULE_TAOBAO =
            "按淘宝天猫（阿里健康）药品图规范出图：正方形实物拍摄，做图边长不低于 800×800；"
                    + "首图是药品外包装标签正面全貌、能看清醒目的药品名称，处方药首图必须为纯白底；"
                    + "主图位置不得出现说明书页；除右下角店铺 Logo 外，画面不得有水印、说明文字、促销字或联系方式。";

    static final String RULE_JD =
            "按京东（京东健康）药品图规范出图：首图必须是纯白背景（RGB 255,255,255），"
                    + "商品满画布居中、约占画面 80%，四边各留约 30px 白边，"
                    + "做图边长不低于 800×800；画面不另加任何文字与品牌 Logo；"
                    + "不得有大面积黑色投影或反射环境物。";

    static final String RULE_PDD =
            "按拼多多药品商品规范出图：主图、轮播图、SKU 图与商品列表图上都不得出现功能主治、适应症、用法用量等文字；"
                    + "处方药的主页面与首页图不得直接公开展示包装、标签。";

    static final String RULE_DOUYIN =
            "按抖音小店药品图规范出图：正方形，做图边长不低于 600×600；首图是包装正面，品牌、药品名称与处方药／OTC 标识清晰可见；"
                    + "后续图是包装背面或侧面全貌，批准文号、规格、生产企业名称与地址清晰可见；"
                    + "OTC 主图上的功效文字不超过 16 个字，文字总面积不超过画面的四分之一，禁止大字报；"
                    + "除商家 Logo 外，画面上不得另加水印、说明文字或联系方式。";

    static final String RULE_KUAISHOU =
            "按快手药品图规范出图：首图是药品外包装正面，另一张留给说明书的关键信息页；"
                    + "画面中不得出现模特手持药品、用药前后对比、患者案例或治愈率内容；"
                    + "不得出现「秘方」「宫廷御药」「无副作用」一类表述。";

    static final String RULE_MEITUAN =
            "按美团买药图片规范出图：主图背景为纯白色、清晰完整，能看清药品名称、批准文号、生产企业与注意事项；"
                    + "图片中的二维码与生产日期必须打码；处方药在处方审核前不得出现说明书内容，也不得出现功能主治、适应症、用法用量等信息。";

    static final String RULE_ELEME =
            "按饿了么买药图片规范出图：主图背景干净、纯白优先；处方药的包装、标签与说明书一律做模糊处理，"
                    + "可呈现「处方药依法规不展示包装」的提示样式，不露出可辨认的包装文字；OTC 按原样清晰呈现，不加遮挡。";

    static final String RULE_XIAOHONGSHU =
            "按小红书药品内容规范出图：这类图只能用于商家官方账号或店铺自播的合规介绍，达人与买手不得在笔记、直播中分享或推广药品；"
                    + "画面不得出现医护人员、医疗机构或专家形象的推荐与证明。";

    /** 通用规则：放在平台列表末位，也是找不到平台时的兜底。 */
    static final String RULE_GENERIC =
            "按药品网络销售的通用图片规范出图：主图背景干净、处方药首图用纯白底；"
                    + "药品名称、规格、批准文号与生产企业清晰可读；除店铺 Logo 外不加水印、价格、促销字样或二维码；"
                    + "图片不含生产日期、批号与有效期。";

    /**
     * 药品类型自带的落图要求。
     *
     * 分水岭是画面允不允许出现功能主治、适应症、用法用量这些文字（处方药
     * 不允许，其余类型一律不打码）。
     */
    static final String KIND_HEALTH =
            "以参考图中的商品包装为主体，出一张保健食品的商品图：包装上的「小蓝帽」保健食品标志与注册号／备案号必须清晰、完整；"
                    + "画面中不得出现疾病预防或治疗功能的表述，不得使用医疗用语或与药品相混淆的用语，不得出现「替代药物治疗」「按疗程服用见效」一类说法。"
                    + NO_MASK_RULE;

    static final String KIND_OTC_A =
            "以参考图中的药品外包装为主体，出一张甲类非处方药（OTC）的商品图："
                    + "包装右上角的椭圆形红色 OTC 标识必须清晰、完整、颜色准确；包装上的药品名称、规格、批准文号、生产企业与注意事项按原样清晰呈现；"
                    + "包装上的功效类文字不得超出说明书范围，不得加印说明书以外的功效说法。"
                    + NO_MASK_RULE;

    static final String KIND_OTC_B =
            "以参考图中的药品外包装为主体，出一张乙类非处方药（OTC）的商品图："
                    + "包装右上角的椭圆形绿色 OTC 标识必须清晰、完整、颜色准确；包装上的药品名称、规格、批准文号、生产企业与注意事项按原样清晰呈现；"
                    + "包装上的功效类文字不得超出说明书范围，不得加印说明书以外的功效说法。"
                    + NO_MASK_RULE;

    /** 处方药：涉及功效、适应症、用法用量的文字区域必须遮挡到看不出内容。 */
    static final String KIND_RX =
            "以参考图中的药品外包装为主体，出一张处方药（Rx）的商品图："
                    + "包装上只保留药品通用名称、商品名称、规格与生产企业标识清晰可读；"
                    + "包装上涉及【功能主治 / 适应症 / 用法用量 / 药理作用 / 不良反应】的文字区域，"
                    + "必须用模糊、马赛克或磨砂遮挡处理，处理到看不出内容；"
                    + "画面任何位置都不得出现可辨认的功效、疗效、适应症或用法用量文字。";

    /**
     * Every member is static, so instances are never needed.
     */
    private EcomStudioDrugRules() {
    }

    /**
     * id is what the lookups match and normalizeKindId returns; name is shown in describeGuess;
     * base opens every prompt built for this kind.
     */
    static final class DrugKind {
        final String id;
        final String name;
        final String base;

        DrugKind(String id, String name, String base) {
            this.id = id;
            this.name = name;
            this.base = base;
        }
    }

    /**
     * aspect is a ratio string; every platform uses 1:1 except Xiaohongshu, which uses 3:4. rule
     * is placed second in the built prompt.
     */
    static final class DrugPlatform {
        final String id;
        final String name;
        final String aspect;
        /** 对应的上架侧平台 ID，没有对应平台时为 null。 */
        final String mapsToPlatform;
        final String rule;

        DrugPlatform(String id, String name, String aspect, String mapsToPlatform, String rule) {
            this.id = id;
            this.name = name;
            this.aspect = aspect;
            this.mapsToPlatform = mapsToPlatform;
            this.rule = rule;
        }
    }

    /**
     * Order matters: entry 0 (rx) is the fallback in drugKindById, so a null or unknown kind id
     * yields the prescription rules.
     */
    static final List<DrugKind> DRUG_KINDS = Collections.unmodifiableList(Arrays.asList(
            new DrugKind("rx", "处方药 Rx", KIND_RX),
            new DrugKind("otc-a", "甲类 OTC（红标）", KIND_OTC_A),
            new DrugKind("otc-b", "乙类 OTC（绿标）", KIND_OTC_B),
            new DrugKind("health", "保健食品", KIND_HEALTH)
    ));

    /**
     * The last entry is the fallback in drugPlatformById, so generic must stay at the end when
     * platforms are added.
     */
    static final List<DrugPlatform> DRUG_PLATFORMS = Collections.unmodifiableList(Arrays.asList(
            new DrugPlatform("taobao", "淘宝天猫", "1:1", "taobao", RULE_TAOBAO),
            new DrugPlatform("jd", "京东", "1:1", "jd", RULE_JD),
            new DrugPlatform("pdd", "拼多多", "1:1", "pdd", RULE_PDD),
            new DrugPlatform("douyin", "抖音小店", "1:1", "douyin", RULE_DOUYIN),
            new DrugPlatform("kuaishou", "快手", "1:1", null, RULE_KUAISHOU),
            new DrugPlatform("meituan", "美团买药", "1:1", null, RULE_MEITUAN),
            new DrugPlatform("eleme", "饿了么买药", "1:1", null, RULE_ELEME),
            new DrugPlatform("xiaohongshu", "小红书", "3:4", null, RULE_XIAOHONGSHU),
            new DrugPlatform("generic", "通用", "1:1", null, RULE_GENERIC)
    ));

    /**
     * kind.id.equals(null) is false, so null never matches and falls through; for example "otc"
     * (not a listed id) returns the rx kind.
     */
    static DrugKind drugKindById(String id) {
        for (DrugKind kind : DRUG_KINDS) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return DRUG_KINDS.get(0);
    }

    /**
     * Unmatched ids such as "tmall" or null return the generic platform rather than failing.
     */
    static DrugPlatform drugPlatformById(String id) {
        for (DrugPlatform platform : DRUG_PLATFORMS) {
            if (platform.id.equals(id)) {
                return platform;
            }
        }
        return DRUG_PLATFORMS.get(DRUG_PLATFORMS.size() - 1);
    }

    /**
     * The constructor takes prompt first and blocked second, the reverse of the field
     * declarations.
     */
    static final class DrugPrompt {
        /** 非空表示这个组合不能发，此时没有提示词。 */
        final String blocked;
        final String prompt;

        DrugPrompt(String prompt, String blocked) {
            this.prompt = prompt;
            this.blocked = blocked;
        }

        /**
         * An empty string counts as allowed; buildDrugPrompt passes "" for every permitted
         * pairing.
         */
        boolean isBlocked() {
            return blocked != null && !blocked.isEmpty();
        }
    }

    static DrugPrompt buildDrugPrompt(String kindId, String platformId) {
        DrugKind kind = drugKindById(kindId);
        DrugPlatform platform = drugPlatformById(platformId);
        // The check runs on the resolved entries, so a null kind id with platform "xiaohongshu"
        // falls back to rx and is blocked too.
        if ("xiaohongshu".equals(platform.id) && "rx".equals(kind.id)) {
            return new DrugPrompt("", BLOCKED_XIAOHONGSHU_RX);
        }
        // Pieces are joined without separators because each already ends with a full stop; for
        // "otc-b" and "jd" the result is KIND_OTC_B, RULE_JD, FRAME_RULE, FORBIDDEN_RULE in that
        // order.
        String prompt = kind.base + platform.rule + FRAME_RULE + FORBIDDEN_RULE;
        return new DrugPrompt(prompt, "");
    }

    /** 场景默认提示词：处方药 + 通用平台。 */
    static String drugSceneDefaultPrompt() {
        // rx on the generic platform is not the blocked pairing, so the prompt here is never
        // empty.
        DrugPrompt prompt = buildDrugPrompt(DRUG_SCENE_DEFAULT_KIND, DRUG_SCENE_DEFAULT_PLATFORM);
        return prompt.prompt;
    }

    /** 药品图场景定义。 */
    static EcomStudioOptions.Scene drugScene() {
        // The scene carries DRUG_SCENE_ID and the rx-on-generic prompt computed when this is
        // called.
        return new EcomStudioOptions.Scene(
                DRUG_SCENE_ID, "药品图制作", drugSceneDefaultPrompt(), false, false);
    }

    /**
     * Builds a new list on each call, in DRUG_KINDS order, so callers may change it without
     * touching the table.
     */
    static List<String> kindIds() {
        List<String> ids = new ArrayList<>();
        for (DrugKind kind : DRUG_KINDS) {
            ids.add(kind.id);
        }
        return ids;
    }

    /**
     * 把识别返回的一行文字映射到药品类型 ID，映射不上返回空串。
     */
    static String normalizeKindId(String answer) {
        if (answer == null) {
            return "";
        }
        // Lowercasing with Locale.ROOT lets "OTC-A" or "Rx" match; Chinese characters are
        // unaffected.
        String lowered = answer.trim().toLowerCase(Locale.ROOT);
        if (lowered.isEmpty()) {
            return "";
        }
        // Class-specific OTC checks run first, then the bare OTC check, and only then "处方",
        // because "非处方" contains "处方"; "非处方药" therefore returns "" instead of rx.
        if (lowered.contains("otc-a") || lowered.contains("otca")
                || lowered.contains("甲类") || lowered.contains("红标")) {
            return "otc-a";
        }
        if (lowered.contains("otc-b") || lowered.contains("otcb")
                || lowered.contains("乙类") || lowered.contains("绿标")) {
            return "otc-b";
        }
        // A non-prescription answer that names neither class is not recognised, not rx.
        if (lowered.contains("非处方") || lowered.contains("otc")) {
            return "";
        }
        // Reached only when no OTC wording appeared; "处方药" or "Rx" both map to rx here.
        if (lowered.equals("rx") || lowered.contains("rx") || lowered.contains("处方")) {
            return "rx";
        }
        // Health is checked last, so "保健品 OTC" returns "" from the earlier OTC branch.
        if (lowered.contains("health") || lowered.contains("保健") || lowered.contains("蓝帽")) {
            return "health";
        }
        return "";
    }

    /** 识别结果的状态文案。 */
    static String describeGuess(String kindId, String brief) {
        // kindId goes through normalizeKindId even if it is already an id, which works because
        // "rx", "otc-a", "otc-b" and "health" each map to themselves.
        String text = brief == null ? "" : brief.trim();
        String normalized = normalizeKindId(kindId);
        if (normalized.isEmpty()) {
            // With brief "包装反光" and an unrecognised kind the result is "没认出来：包装反光".
            return text.isEmpty() ? "没认出来，自己选一下类型" : "没认出来：" + text;
        }
        // normalized is always a listed id here, so the lookup never falls back.
        String name = drugKindById(normalized).name;
        return text.isEmpty() ? "识别为 " + name : "识别为 " + name + "：" + text;
    }
}
