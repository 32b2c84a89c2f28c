/*
 * Defines a fixed catalog of five e-commerce image roles, each with an id, display name, default
 * aspect ratio and generation prompt. It turns a platform, a set of chosen role ids and per-role
 * requested counts into a list of generation plans. buildPlans walks the catalog, asks the
 * CountSource for each chosen role's count and clamps it to the platform cap from capFor. It pins
 * the product description in front of the role prompt and picks the platform-adjusted aspect
 * ratio. summaryOfPlans and totalOfPlans then report on the finished list. Everything is static
 * and immutable, so no call order matters.
 */
package com.bellato.codexcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class EcomStudioSuite {

    /**
     * Used when a request is zero or negative, and never allowed to exceed the role's cap.
     */
    static final int DEFAULT_COUNT = 6;
    /**
     * Cap for every platform and role pair without a tighter rule, including unknown or null
     * platforms.
     */
    static final int MAX_COUNT = 10;

    /**
     * Catalog order decides plan order in buildPlans, and index 0 (the "white" role) is the
     * roleById fallback.
     */
    static final List<Role> ROLES = Collections.unmodifiableList(Arrays.asList(
            new Role("white", "白底图", "1:1",
                    "电商白底商品图：背景为纯白 RGB(255,255,255)，不得有渐变、阴影与环境色；商品主体居中、四周留白均衡、主体占比 70%~85%；不出现水印、二维码、联系方式与促销文字，可直接上传平台。"),
            new Role("main", "主图", "1:1",
                    "电商商品主图：以商品为视觉主体、主体完整不裁切；背景为与商品调性相符的浅色渐变或极简布景（如浅灰、米白、莫兰迪色块、极简几何台面），有明确的背景色与层次，不要纯白背景、不要空白的白色影棚；侧逆光打出方向明确的柔和投影，让商品脱离背景、有立体感；材质与细节真实还原，色彩准确无偏色；不加水印、不拼接多图。"),
            new Role("carousel", "轮播图", "3:4",
                    "竖版电商轮播图：把商品放进**真实的使用场景**里拍摄（如桌面、台面、家居、办公、户外等与商品调性相符的环境），场景内有可辨认的虚化背景道具与环境光，明确不要纯白背景、不要影棚白底；商品占据画面下半部约 2/3，上方留出有环境内容的视觉引导空间；商品形状、颜色、材质与细节保持不变。"),
            new Role("sku", "SKU 图", "1:1",
                    "SKU 规格图：只展示当前规格/颜色的单件商品，正视图；背景为纯白 RGB(255,255,255)，不得有渐变、阴影与环境色；同一批各规格的机位、留白与光照完全一致，便于在商详里并排对比；不出现其它规格的实物。"),
            new Role("detail", "详情图", "2:3",
                    "电商详情页分节图：竖版构图，一张只画一个完整画面，不要拼图或分屏；这张图要**讲清商品的一个具体卖点**，用镜头语言交代清楚，不要纯白背景；同一批图分别呈现不同的卖点、彼此不重复，轮换这几个方向：整体外观、材质与工艺特写、真实使用场景、规格尺寸对比、品质与包装细节；画面上方留标题、下方留说明的位置；严格保持商品的形状、颜色、材质与关键细节不变，整套统一光线与色调。")));

    private EcomStudioSuite() {
    }

    /**
     * Linear search; a null id also falls through to the first role, because role.id.equals(null)
     * is false.
     */
    static Role roleById(String id) {
        for (Role role : ROLES) {
            if (role.id.equals(id)) return role;
        }
        // 未知 id 回落到第一个角色
        return ROLES.get(0);
    }

    /**
     * "white" is checked first, so it is capped at 1 on every platform. Examples: taobao main 5,
     * taobao detail 10, jd main 9, douyin sku 10, amazon detail 7, pdd anything else 10.
     * Constant-first equals keeps null arguments safe.
     */
    static int capFor(String platform, String roleId) {
        if ("white".equals(roleId)) return 1;
        if ("taobao".equals(platform)) return ("main".equals(roleId) || "carousel".equals(roleId)) ? 5 : MAX_COUNT;
        if ("jd".equals(platform) || "douyin".equals(platform)) {
            return "main".equals(roleId) ? 9 : MAX_COUNT;
        }
        if ("amazon".equals(platform)) {
            if ("main".equals(roleId) || "carousel".equals(roleId)) return 8;
            if ("detail".equals(roleId)) return 7;
            return MAX_COUNT;
        }
        return MAX_COUNT;
    }

    static String aspectFor(String platform, String roleId) {
        // pdd carousel is the only override; every other case uses the role's own ratio, and an
        // unknown role id gets the first role's.
        if ("carousel".equals(roleId) && "pdd".equals(platform)) return "1:1";
        return roleById(roleId).aspectRatio;
    }

    static int defaultCountFor(String platform, String roleId) {
        // Examples: white gives min(6, 1) = 1, taobao main gives min(6, 5) = 5, and most other
        // pairs give 6.
        return Math.min(DEFAULT_COUNT, capFor(platform, roleId));
    }

    static int clampCount(String platform, String roleId, int requested) {
        int cap = capFor(platform, roleId);
        // Non-positive requests become the default. Examples: taobao carousel with 0 gives 5, with
        // 12 gives 5, and amazon detail with 3 gives 3.
        int safe = requested <= 0 ? Math.min(DEFAULT_COUNT, cap) : requested;
        return Math.min(safe, cap);
    }

    static String summaryOfPlans(List<Plan> plans) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plans.size(); i++) {
            // Joins "name count" pairs with " · ", so two plans read "nameA 1 · nameB 5"; an empty
            // list yields "".
            if (i > 0) sb.append(" · ");
            sb.append(plans.get(i).roleName).append(' ').append(plans.get(i).count);
        }
        return sb.toString();
    }

    static int totalOfPlans(List<Plan> plans) {
        int sum = 0;
        // Plain int sum; an empty list gives 0.
        for (Plan p : plans) sum += p.count;
        return sum;
    }

    /**
     * 用户描述的是整批图要画的**唯一**商品，把它明确钉在角色模板前面；
     * 描述为空时直接使用角色模板。
     */
    static String composeRolePrompt(Role role, String product) {
        // A null description is treated the same as a blank one.
        String p = product == null ? "" : product.trim();
        if (p.isEmpty()) return role.prompt;
        return "商品主体：" + p + "\n"
                + "（以上是本次要画的唯一商品，含它自己的卖点、材质与规格；整套图画的都必须是它，"
                + "不要换成别的商品，也不要凭空添加没提到的第二个主商品）\n"
                + role.prompt;
    }

    static List<Plan> buildPlans(String platform, List<String> roleIds, CountSource source, String product) {
        List<Plan> plans = new ArrayList<>();
        // Iterating ROLES rather than roleIds means output follows catalog order, a duplicate id
        // still yields one plan, and unknown ids are ignored; roleIds must be non-null.
        for (Role role : ROLES) {
            if (!roleIds.contains(role.id)) continue;
            // The source is asked once per selected role, and its answer is clamped before use.
            int count = clampCount(platform, role.id, source.countFor(role.id));
            if (count <= 0) continue;
            plans.add(new Plan(role.id, role.name, composeRolePrompt(role, product),
                    aspectFor(platform, role.id), count));
        }
        return plans;
    }

    /**
     * Supplies the requested count per role id; a value of zero or below asks for the default.
     */
    interface CountSource {
        int countFor(String roleId);
    }

    static final class Role {
        final String id;
        final String name;
        final String aspectRatio;
        final String prompt;

        Role(String id, String name, String aspectRatio, String prompt) {
            this.id = id;
            this.name = name;
            this.aspectRatio = aspectRatio;
            this.prompt = prompt;
        }
    }

    /**
     * A single batch: its prompt already carries the product, its ratio is platform-adjusted and
     * its count is clamped.
     */
    static final class Plan {
        final String roleId;
        final String roleName;
        final String prompt;
        final String aspectRatio;
        final int count;

        Plan(String roleId, String roleName, String prompt, String aspectRatio, int count) {
            this.roleId = roleId;
            this.roleName = roleName;
            this.prompt = prompt;
            this.aspectRatio = aspectRatio;
            this.count = count;
        }
    }
}
