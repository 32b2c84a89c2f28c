/*
 * Holds a fixed catalogue of studio model presets and the helpers the studio uses to look them up,
 * narrow them by gender and age group, and load their bundled preview images from app assets. Each
 * preset's asset file name comes from its id, so `readAsset` is usually called with
 * `Model.assetPath()`. Lookups scan the same immutable list in declaration order, so results keep
 * catalogue order.
 */
package com.bellato.codexcontrol;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class EcomStudioModels {
    /**
     * Immutable preset record; in every catalogue entry `name` is `vibe`, gender and age joined by
     * " · ", and `gender` and `ageGroup` are the exact strings that `filter` compares against.
     */
    static final class Model {
        final String id;
        final String name;     // "甜美邻家 · 女 · 二十岁出头"
        final String gender;   // "女" / "男"
        final String age;      // "二十岁出头" / "三十岁左右" / "四十岁左右" / "五十岁上下" / "六岁左右" / "九岁上下" / "十三四岁" / "十五六岁"
        final String ageGroup; // "儿童" / "青少年" / "成人"
        final String vibe;     // 短风格标签

        Model(String id, String name, String gender, String age, String ageGroup, String vibe) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.age = age;
            this.ageGroup = ageGroup;
            this.vibe = vibe;
        }

        /**
         * Builds the asset-relative path from the id alone, e.g. id "m07" gives
         * "studio-models/m07.webp".
         */
        String assetPath() {
            return ASSET_DIR + "/" + id + ".webp";
        }
    }

    private static final String ASSET_DIR = "studio-models";

    /**
     * The 32 entries have ids "m01" to "m32", and the list is wrapped as unmodifiable so callers
     * cannot change the shared catalogue.
     */
    static final List<Model> MODELS = Collections.unmodifiableList(Arrays.asList(
            new Model("m01", "清新自然 · 女 · 二十岁出头", "女", "二十岁出头", "成人", "清新自然"),
            new Model("m02", "甜美邻家 · 女 · 二十岁出头", "女", "二十岁出头", "成人", "甜美邻家"),
            new Model("m03", "元气运动 · 女 · 二十岁出头", "女", "二十岁出头", "成人", "元气运动"),
            new Model("m04", "文艺学院风 · 女 · 二十岁出头", "女", "二十岁出头", "成人", "文艺学院风"),
            new Model("m05", "知性干练 · 女 · 三十岁左右", "女", "三十岁左右", "成人", "知性干练"),
            new Model("m06", "温柔亲切 · 女 · 三十岁左右", "女", "三十岁左右", "成人", "温柔亲切"),
            new Model("m07", "都市时尚 · 女 · 三十岁左右", "女", "三十岁左右", "成人", "都市时尚"),
            new Model("m08", "清爽职业 · 女 · 三十岁左右", "女", "三十岁左右", "成人", "清爽职业"),
            new Model("m09", "成熟优雅 · 女 · 四十岁左右", "女", "四十岁左右", "成人", "成熟优雅"),
            new Model("m10", "沉稳大气 · 女 · 四十岁左右", "女", "四十岁左右", "成人", "沉稳大气"),
            new Model("m11", "温婉知性 · 女 · 四十岁左右", "女", "四十岁左右", "成人", "温婉知性"),
            new Model("m12", "平和从容 · 女 · 五十岁上下", "女", "五十岁上下", "成人", "平和从容"),
            new Model("m13", "冷艳高级 · 女 · 二十岁出头", "女", "二十岁出头", "成人", "冷艳高级"),
            new Model("m14", "亲和自然 · 女 · 三十岁左右", "女", "三十岁左右", "成人", "亲和自然"),
            new Model("m15", "端庄商务 · 女 · 四十岁左右", "女", "四十岁左右", "成人", "端庄商务"),
            new Model("m16", "活泼外向 · 女 · 二十岁出头", "女", "二十岁出头", "成人", "活泼外向"),
            new Model("m17", "阳光干净 · 男 · 二十岁出头", "男", "二十岁出头", "成人", "阳光干净"),
            new Model("m18", "清爽少年感 · 男 · 二十岁出头", "男", "二十岁出头", "成人", "清爽少年感"),
            new Model("m19", "商务稳重 · 男 · 三十岁左右", "男", "三十岁左右", "成人", "商务稳重"),
            new Model("m20", "干练专业 · 男 · 三十岁左右", "男", "三十岁左右", "成人", "干练专业"),
            new Model("m21", "成熟沉稳 · 男 · 四十岁左右", "男", "四十岁左右", "成人", "成熟沉稳"),
            new Model("m22", "亲和可靠 · 男 · 四十岁左右", "男", "四十岁左右", "成人", "亲和可靠"),
            new Model("m23", "时尚有型 · 男 · 三十岁左右", "男", "三十岁左右", "成人", "时尚有型"),
            new Model("m24", "儒雅持重 · 男 · 五十岁上下", "男", "五十岁上下", "成人", "儒雅持重"),
            new Model("m25", "甜美可爱 · 女 · 六岁左右", "女", "六岁左右", "儿童", "甜美可爱"),
            new Model("m26", "文静灵动 · 女 · 九岁上下", "女", "九岁上下", "儿童", "文静灵动"),
            new Model("m27", "虎头虎脑 · 男 · 六岁左右", "男", "六岁左右", "儿童", "虎头虎脑"),
            new Model("m28", "阳光活泼 · 男 · 九岁上下", "男", "九岁上下", "儿童", "阳光活泼"),
            new Model("m29", "清新少女 · 女 · 十三四岁", "女", "十三四岁", "青少年", "清新少女"),
            new Model("m30", "青春元气 · 女 · 十五六岁", "女", "十五六岁", "青少年", "青春元气"),
            new Model("m31", "清秀文气 · 男 · 十三四岁", "男", "十三四岁", "青少年", "清秀文气"),
            new Model("m32", "阳光运动 · 男 · 十五六岁", "男", "十五六岁", "青少年", "阳光运动")
    ));

    private EcomStudioModels() {}

    /**
     * Linear scan by exact id; returns null when nothing matches, including for a null id, because
     * `equals(null)` is false.
     */
    static Model byId(String id) {
        for (Model m : MODELS) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    /**
     * A null or empty argument means "no constraint". With both unconstrained, the shared
     * unmodifiable `MODELS` is returned itself; otherwise a new mutable list is built. For
     * example, ("男", "儿童") yields m27 and m28, and ("女", "") yields m01–m16 plus m25, m26, m29 and
     * m30.
     */
    static List<Model> filter(String gender, String ageGroup) {
        boolean anyG = gender == null || gender.isEmpty();
        boolean anyA = ageGroup == null || ageGroup.isEmpty();
        if (anyG && anyA) return MODELS;
        List<Model> out = new ArrayList<>();
        for (Model m : MODELS) {
            if (!anyG && !gender.equals(m.gender)) continue;
            if (!anyA && !ageGroup.equals(m.ageGroup)) continue;
            out.add(m);
        }
        return out;
    }

    /**
     * Returns the whole asset as bytes, or null when the manager or path is missing or when
     * opening or reading throws an IOException.
     */
    static byte[] readAsset(AssetManager am, String path) {
        if (am == null || path == null || path.isEmpty()) return null;
        InputStream in = null;
        try {
            in = am.open(path);
            // `available()` is only a size hint; the floor of 4096 avoids a tiny initial buffer,
            // and the buffer still grows if the asset is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 4096));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the stream on every path, including after a failed read; a failure while
            // closing is ignored so it cannot replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
        }
    }
}
