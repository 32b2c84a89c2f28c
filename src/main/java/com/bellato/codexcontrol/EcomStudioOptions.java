/*
 * Holds fixed option catalogs for an e-commerce image studio (tabs, aspect sizes, sales platforms,
 * styles, languages, image counts, generation modes, tool scenes and tools) as unmodifiable lists
 * of small immutable holders. Lookup helpers scan these lists by key and, for tabs, aspects and
 * modes, fall back to a fixed default entry so stale or unknown keys still yield an option;
 * platform lookup returns null instead. Tabs carry aspect keys and mode values as plain strings
 * matching entries in ASPECTS and MODES. preferImageModels reorders model names so image-capable
 * ones come first.
 */
package com.bellato.codexcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class EcomStudioOptions {
    private EcomStudioOptions() {}

    /**
     * One top-level tab; a null presetAspectRatio, presetMode or presetPrompt means the tab
     * presets nothing for that setting, e.g. main-image presets only the 1:1 aspect and tools
     * presets nothing. badge is empty except for "new" on the replicate tab.
     */
    static final class Tab {
        final String id; final String name; final String subtitle; final String badge; final String placeholder;
        final String presetAspectRatio; final String presetMode; final String presetPrompt;
        Tab(String id, String name, String subtitle, String badge, String placeholder,
            String presetAspectRatio, String presetMode, String presetPrompt) {
            this.id = id; this.name = name; this.subtitle = subtitle; this.badge = badge;
            this.placeholder = placeholder; this.presetAspectRatio = presetAspectRatio;
            this.presetMode = presetMode; this.presetPrompt = presetPrompt;
        }
    }

    /**
     * width and height follow the ratio in key with a 1024 short side, the long side truncated:
     * 3:4 gives 1024 * 4 / 3 = 1365.33, stored as 1365, and 9:16 gives 1024 * 16 / 9 = 1820.44,
     * stored as 1820.
     */
    static final class Aspect {
        final String key; final String label; final int width; final int height;
        Aspect(String key, String label, int width, int height) { this.key = key; this.label = label; this.width = width; this.height = height; }
    }

    /**
     * recommendedAspect is a key from ASPECTS, so aspectByKey turns it into a size.
     */
    static final class Platform {
        final String key; final String label; final String shortLabel; final String recommendedAspect;
        Platform(String key, String label, String shortLabel, String recommendedAspect) {
            this.key = key; this.label = label; this.shortLabel = shortLabel; this.recommendedAspect = recommendedAspect;
        }
    }

    private static final String DETAIL_PROMPT =
            "参考图中商品的详情页分节图：围绕这件商品分别出「核心卖点 / 材质工艺 / 使用场景 / 规格参数 / 品质背书」几节画面，"
                    + "竖版构图、上方留标题、下方留说明的位置，一张只画一个完整画面、不要拼图或分屏；严格保持商品的形状、颜色、材质与关键细节不变，"
                    + "整套统一光线与色调，画面干净，可直接铺进详情页。";

    private static final String POSTER_PROMPT =
            "一张电商活动海报：以参考图中的商品为视觉主体，主标题、活动信息与商品分出清楚的主次，"
                    + "版面留白充足、不堆砌元素、不糊背景；商品严格保持原样，只重做背景、光影与氛围。";

    private static final String REPLICATE_PROMPT =
            "照参考图的构图、视角、光影与色调出一张同款商品图：严格保留商品的形状、颜色、材质与关键细节，"
                    + "去掉原图的品牌标识、水印与促销文字，重新排布背景与光效，得到一张干净、可直接上架的主图。";

    private static final String BATCH_EDIT_PROMPT =
            "把图里的【要改的地方】改成【想要的样子】；没提到的地方保持不变。";

    /**
     * Order matters: tabById returns index 0, main-image, for any unmatched id.
     */
    static final List<Tab> TABS = Collections.unmodifiableList(Arrays.asList(
            new Tab("main-image", "主图", "突出产品主体", "", "例：316 不锈钢保温杯 500ml，哑光白，24 小时保温", "1:1", null, null),
            new Tab("detail-image", "详情图", "多角度展示", "", "例：这件保温杯的材质、工艺与使用场景", "2:3", "suite", DETAIL_PROMPT),
            new Tab("poster", "海报", "整张出图", "", "例：双十一全场 5 折，暖色调，突出礼盒", "3:4", "custom", POSTER_PROMPT),
            new Tab("replicate", "复刻同行", "照图重做", "new", "可选：还想调整的地方，例：背景换成木桌", "1:1", "custom", REPLICATE_PROMPT),
            new Tab("batch-edit", "批量改图", "一次多张", "", "例：把背景换成纯白，去掉右下角水印", null, "custom", BATCH_EDIT_PROMPT),
            new Tab("tools", "AI工具", "更多玩法", "", "例：去掉这张图的水印", null, null, null)));

    /**
     * Index 0, the 1:1 entry, is what aspectByKey returns on a miss.
     */
    static final List<Aspect> ASPECTS = Collections.unmodifiableList(Arrays.asList(
            new Aspect("1:1", "1:1 商品主图", 1024, 1024),
            new Aspect("2:3", "2:3 电商商品长图", 1024, 1536),
            new Aspect("3:2", "3:2 店铺首页横幅", 1536, 1024),
            new Aspect("3:4", "3:4 视频/笔记封面", 1024, 1365),
            new Aspect("4:3", "4:3 品牌/活动专题页", 1365, 1024),
            new Aspect("9:16", "9:16 竖屏短视频", 1024, 1820),
            new Aspect("16:9", "16:9 横屏短视频", 1820, 1024)));

    /**
     * No default entry here; platformByKey returns null on a miss.
     */
    static final List<Platform> PLATFORMS = Collections.unmodifiableList(Arrays.asList(
            new Platform("taobao", "淘宝天猫", "淘宝", "1:1"),
            new Platform("douyin", "抖音小店", "抖音", "3:4"),
            new Platform("pdd", "拼多多", "拼多多", "1:1"),
            new Platform("jd", "京东", "京东", "1:1"),
            new Platform("1688", "1688", "1688", "1:1"),
            new Platform("amazon", "Amazon", "亚马逊", "1:1"),
            new Platform("shopee", "Shopee", "Shopee", "1:1"),
            new Platform("tiktok", "TikTok Shop", "TK Shop", "9:16"),
            new Platform("lazada", "Lazada", "Lazada", "1:1"),
            new Platform("temu", "Temu", "Temu", "1:1"),
            new Platform("ozon", "Ozon", "Ozon", "3:4"),
            new Platform("wildberries", "Wildberries", "野莓", "3:4")));

    static final List<String> STYLES = Collections.unmodifiableList(Arrays.asList(
            "纯白底简约风", "场景化代入风", "功能展示细节风", "INS风", "新国风", "粗暴营销风", "创意风"));

    static final List<String> LANGUAGES = Collections.unmodifiableList(Arrays.asList(
            "简体中文", "繁体中文", "英语", "日语", "韩语", "泰语", "越南语", "印尼语", "马来语",
            "俄语", "西班牙语", "葡萄牙语", "法语", "德语", "阿拉伯语"));

    /**
     * Holds the count choices for every mode other than "suite", whose default of 1 is the first
     * entry.
     */
    static final List<Integer> COUNTS = Collections.unmodifiableList(Arrays.asList(1, 2, 4, 6, 8, 10));

    // Count choices for the "suite" mode, whose default is 9.
    static final List<Integer> SUITE_COUNTS = Collections.unmodifiableList(Arrays.asList(1, 6, 7, 8, 9, 10));

    /**
     * Only the exact value "suite" selects SUITE_COUNTS; "platform-suite", unknown values and null
     * all get COUNTS, since "suite".equals(null) is false.
     */
    static List<Integer> countsForMode(String mode) { return "suite".equals(mode) ? SUITE_COUNTS : COUNTS; }
    static int defaultCountForMode(String mode) { return "suite".equals(mode) ? 9 : 1; }

    static final int MAX_COUNT = 30;
    /**
     * Shared by the MODES entry below, so callers can compare a mode value against this constant.
     */
    static final String MODE_PLATFORM_SUITE = "platform-suite";

    static final class Mode {
        final String value; final String label; final String description;
        Mode(String value, String label, String description) {
            this.value = value; this.label = label; this.description = description;
        }
    }

    /**
     * modeByValue falls back to index 1, "custom", not the first entry, so reordering this list
     * changes the default mode.
     */
    static final List<Mode> MODES = Collections.unmodifiableList(Arrays.asList(
            new Mode("suite", "套图模式", "上传参考图，智能生成专业主图套图"),
            new Mode("custom", "自定义生图", "上传参考图+提示词，自由控制生成效果"),
            new Mode(MODE_PLATFORM_SUITE, "整套出图", "按平台规格一次出齐：白底图 / 主图 / 轮播图 / SKU 图 / 详情图")));

    /**
     * A null or unknown key such as "5:4" matches nothing, because equals(null) is false, and
     * yields the 1:1 entry.
     */
    static Aspect aspectByKey(String key) {
        for (Aspect aspect : ASPECTS) if (aspect.key.equals(key)) return aspect;
        return ASPECTS.get(0);
    }

    static Mode modeByValue(String value) {
        for (Mode mode : MODES) if (mode.value.equals(value)) return mode;
        return MODES.get(1);
    }

    static Platform platformByKey(String key) {
        for (Platform platform : PLATFORMS) if (platform.key.equals(key)) return platform;
        return null;
    }

    /**
     * Gives an empty string for unknown or null keys, so display code needs no null check.
     */
    static String platformLabel(String key) {
        Platform platform = platformByKey(key);
        return platform == null ? "" : platform.label;
    }

    static Tab tabById(String id) {
        for (Tab tab : TABS) if (tab.id.equals(id)) return tab;
        return TABS.get(0);
    }

    // Substring hints for image-capable models; an earlier hint ranks a model higher.
    static final List<String> IMAGE_MODEL_HINTS = Collections.unmodifiableList(
            Arrays.asList("image", "dall", "flux", "seedream", "qwen-image", "sd", "midjourney", "gpt-image"));

    /**
     * Returns a new sorted list and leaves the input untouched. Models sort by hint rank, then by
     * their position in the input, so equal ranks keep their input order. Example: ["gpt-4o",
     * "flux-dev", "my-image"] ranks as MAX_VALUE, 2 and 0 and comes out as my-image, flux-dev,
     * gpt-4o. A null element ranks last rather than throwing, because imageRank reads it as
     * "null".
     */
    static List<String> preferImageModels(List<String> models) {
        ArrayList<String> copy = new ArrayList<>(models);
        Collections.sort(copy, (left, right) -> {
            int l = imageRank(left), r = imageRank(right);
            if (l != r) return Integer.compare(l, r);
            return Integer.compare(models.indexOf(left), models.indexOf(right));
        });
        return copy;
    }

    /**
     * Lowercases with Locale.ROOT so the match does not depend on the device locale, then returns
     * the index of the first hint found, so a name matching several hints takes the lowest index.
     * No match gives Integer.MAX_VALUE, which the caller compares with Integer.compare, so nothing
     * overflows.
     */
    private static int imageRank(String model) {
        String lower = String.valueOf(model).toLowerCase(Locale.ROOT);
        for (int i = 0; i < IMAGE_MODEL_HINTS.size(); i++) {
            if (lower.contains(IMAGE_MODEL_HINTS.get(i))) return i;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * needsMultipleImages is true only for the face-swap and dress-up scenes, whose prompts refer
     * to image 1 and image 2.
     */
    static final class Scene {
        final String id; final String name; final String prompt;
        final boolean needsMultipleImages; final boolean locksInput;
        Scene(String id, String name, String prompt, boolean needsMultipleImages, boolean locksInput) {
            this.id = id; this.name = name; this.prompt = prompt;
            this.needsMultipleImages = needsMultipleImages; this.locksInput = locksInput;
        }
    }

    /**
     * The last entry comes from EcomStudioDrugRules.drugScene(), which runs once when this class
     * initialises.
     */
    static final List<Scene> SCENES = Collections.unmodifiableList(Arrays.asList(
            new Scene("replace-bg", "更换背景", "给图片中的产品换个背景", false, true),
            new Scene("translate-image", "批量译图", "将图片中的文字翻译为：【英语】", false, false),
            new Scene("edit-text", "文字修改", "将图片中的文字更改为：【请输入修改后的文字】", false, false),
            new Scene("swap-face", "模特换脸", "将图片1的模特人脸换为图片2", true, true),
            new Scene("dress-up", "模特换衣", "将图片1的【衣服】换到图片2中【模特的身上】", true, true),
            new Scene("optimize-main", "主图优化", "将产品主图进行优化，生成一张场景化的商品图", false, true),
            new Scene("scene-shot", "场景图", "图片中的产品是：【毛毯】，根据产品特性，生成符合产品的场景展示图", false, false),
            new Scene("fission", "图像裂变", "请根据产品特点，更换与产品契合的背景图", false, true),
            new Scene("cutout", "批量抠图", "识别图中的核心产品，生成产品白底图", false, true),
            new Scene("erase", "AI消除", "消除图片中的【巧克力】", false, false),
            new Scene("recolor", "服装换色", "将图片中的【蓝色连衣裙】变成【紫色连衣裙】", false, false),
            new Scene("discount", "折扣营销", "将产品变为营销活动图，活动内容如下：【全场8折】", false, false),
            EcomStudioDrugRules.drugScene()));

    static final class Tool {
        final String name;
        Tool(String name) { this.name = name; }
    }

    /**
     * Tools are names only; Tool carries no behaviour or settings.
     */
    static final List<Tool> TOOLS = Collections.unmodifiableList(Arrays.asList(
            new Tool("图片去水印"), new Tool("视频去字幕"), new Tool("画质提升"), new Tool("视频裁剪"),
            new Tool("视频修剪"), new Tool("视频合并"), new Tool("封面修改"), new Tool("图片加水印"),
            new Tool("图片裁剪"), new Tool("模特图去AI感"), new Tool("高清修复"), new Tool("高清放大"),
            new Tool("更多工具")));
}
