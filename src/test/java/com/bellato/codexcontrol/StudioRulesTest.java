/*
 * Pins the studio's pure rules: prompt composition, batch splitting and size tiers, error wording,
 * price estimates, suite plans per platform and EcomStudioStore persistence. Most tests call
 * static helpers on plain drafts and groups. The store test uses Robolectric's application
 * context, its own preferences file and a SecretStore over it, then builds new store instances to
 * check what was persisted.
 */
package com.bellato.codexcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prompt, pricing, suite and store rules the studio's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StudioRulesTest {
    /**
     * A one-byte image whose origin alone decides how the prompt treats it.
     */
    static EcomStudioPrompt.RefImage image(String origin) {
        return new EcomStudioPrompt.RefImage(new byte[]{1}, "x", origin);
    }

    @Test public void promptNamesTheModelImageAndOmitsDefaults() {
        EcomStudioPrompt.Draft draft = new EcomStudioPrompt.Draft();
        assertFalse(EcomStudioPrompt.hasProductImage(draft));
        draft.images.add(image("model"));
        // An image of origin model does not count as a product image, while an upload or a null
        // origin does.
        assertFalse(EcomStudioPrompt.hasProductImage(draft));
        draft.images.add(0, image("upload"));
        draft.images.add(0, image(null));
        assertTrue(EcomStudioPrompt.hasProductImage(draft));
        String prompt = EcomStudioPrompt.composePrompt(draft);
        // With the default draft, the prompt opens with two newlines and then the requirements
        // block naming the default platform, ratio and style.
        assertTrue(prompt.startsWith("\n\n【出图要求】目标平台：淘宝天猫；画面比例：1:1 商品主图；整体风格：纯白底简约风。"));
        assertTrue(prompt.contains("【参考图要求】"));
        // The two inserts at the front push the model image to index 2, so the prompt calls it the
        // third image.
        assertTrue(prompt.contains("【人物参考】第 3 张图是人物形象参考"));
        draft.mode = "suite";
        draft.language = "英语";
        draft.platform = "nowhere";
        prompt = EcomStudioPrompt.composePrompt(draft);
        // In suite mode the prompt starts with SUITE_PROMPT. An unknown platform drops the
        // platform clause, so the block opens at the ratio, and a chosen language adds an in-image
        // text language line.
        assertTrue(prompt.startsWith(EcomStudioPrompt.SUITE_PROMPT + "\n\n【出图要求】画面比例"));
        assertTrue(prompt.contains("画内文字语言：英语"));
    }

    @Test public void batchesSizesAndErrors() {
        // 5 in batches of 2 gives 2, 2, 1; a batch size of 0 gives one per batch; a negative total
        // gives none.
        assertEquals(Arrays.asList(2, 2, 1), EcomStudioPrompt.splitBatches(5, 2));
        assertEquals(Arrays.asList(1, 1), EcomStudioPrompt.splitBatches(2, 0));
        assertTrue(EcomStudioPrompt.splitBatches(-1, 4).isEmpty());
        // The larger side sets the tier: 1024 stays 1k, a side of 1025 gives 2k and a side of 2049
        // gives 4k, whichever side it is.
        assertEquals("1k", EcomStudioPrompt.tierForSize(1024, 1024));
        assertEquals("2k", EcomStudioPrompt.tierForSize(1025, 10));
        assertEquals("4k", EcomStudioPrompt.tierForSize(10, 2049));
        // toModelTierSize brings a side of 1001, or of 1820, to 1536.
        assertEquals(1536, EcomStudioPrompt.toModelTierSize(1000, 1001)[1]);
        assertEquals(1536, EcomStudioPrompt.toModelTierSize(1820, 1024)[0]);
        // 400 passes the server text through trimmed, 402 becomes the top-up message, and a
        // connection reset under 500 maps to ABORT_TEXT.
        assertEquals("model x is wrong", EcomStudioPrompt.errorText(400, " model x is wrong "));
        assertEquals("额度不足，请先充值", EcomStudioPrompt.errorText(402, "quota"));
        assertEquals(EcomStudioPrompt.ABORT_TEXT, EcomStudioPrompt.errorText(500, "Connection reset by peer"));
        assertEquals("出图失败：boom", EcomStudioPrompt.failureText(new RuntimeException("boom")));
        // A null cause gives the generic retry message.
        assertEquals("出图失败，请重试", EcomStudioPrompt.failureText(null));
    }

    @Test public void pricesByModelThenTierWithTheRightRate() {
        EcomStudioClient.Group group = new EcomStudioClient.Group();
        group.imagePrice1k = 0.04;
        group.imagePrice2k = 0.08;
        group.rateMultiplier = 1.5;
        group.imageRateMultiplier = 2.0;
        group.imageModelPrices.add(new EcomStudioClient.ImageModelPrice(Collections.singletonList("img*"), 0.5));
        group.imageModelPrices.add(new EcomStudioClient.ImageModelPrice(Collections.singletonList("IMG-2"), 0.3));
        // img-2 matches both patterns and gets the IMG-2 price of 0.3, while img-3 matches only
        // img* and gets 0.5, so matching ignores case and * is a wildcard.
        assertEquals(0.3, EcomStudioPricing.flatPriceFor(group, "img-2"), 1e-9);
        assertEquals(0.5, EcomStudioPricing.flatPriceFor(group, "img-3"), 1e-9);
        // flux matches no pattern, and 1024x1536 falls in the 2k tier. 0.08 times rateMultiplier
        // 1.5 is 0.12 each, so 3 images cost 0.36.
        EcomStudioPricing.Estimate estimate = EcomStudioPricing.estimate(group, null, "flux", 1024, 1536, 3);
        assertTrue(estimate.reliable);
        assertEquals(0.36, estimate.totalCny, 1e-9);
        // unitForTier scales the tier price by the multiplier passed in, here 1.0.
        assertEquals(0.08, EcomStudioPricing.unitForTier(group, 1.0, "2k"), 1e-9);
        group.imageRateIndependent = true;
        // Once imageRateIndependent is set, img-9 matches img* at 0.5, and 0.5 times
        // imageRateMultiplier 2.0 gives 1.0.
        assertEquals(1.0, EcomStudioPricing.unitForModel(group, 1.0, "img-9", "1k"), 1e-9);
        // The group has no 4k price, so the estimate is unreliable and totals one
        // FALLBACK_UNIT_CNY even with a count of 0.
        estimate = EcomStudioPricing.estimate(group, null, "x", 3000, 4000, 0);
        assertFalse(estimate.reliable);
        assertEquals(EcomStudioPricing.FALLBACK_UNIT_CNY, estimate.totalCny, 1e-9);
        // At least two decimals are shown, and a third only when needed: 0.09, 0.125, 1.50.
        assertEquals("0.09", EcomStudioPricing.formatCny(0.09));
        assertEquals("0.125", EcomStudioPricing.formatCny(0.125));
        assertEquals("1.50", EcomStudioPricing.formatCny(1.5));
    }

    @Test public void suitePlansFollowRolesAndPlatformCaps() {
        // The unknown role nope is dropped, main appears once, and plans come out ordered white,
        // main, carousel. A count of 0 from the function gives 1, 5 and 5, which makes 11.
        List<EcomStudioSuite.Plan> plans = EcomStudioSuite.buildPlans("taobao",
                Arrays.asList("carousel", "nope", "main", "white", "main"), role -> 0, " 保温杯 ");
        assertEquals("白底图 1 · 主图 5 · 轮播图 5", EcomStudioSuite.summaryOfPlans(plans));
        assertEquals(11, EcomStudioSuite.totalOfPlans(plans));
        // The trimmed product name is put in front of the main plan's prompt.
        assertTrue(plans.get(1).prompt.startsWith("商品主体：保温杯\n"));
        // For this platform id the carousel uses 3:4.
        assertEquals("3:4", plans.get(2).aspectRatio);
        // Asking for 12 of each is capped per platform, so detail gets 10. With an empty product
        // name the detail prompt is the role's prompt unchanged.
        plans = EcomStudioSuite.buildPlans("pdd", Arrays.asList("carousel", "detail"), role -> 12, "");
        assertEquals("1:1", plans.get(0).aspectRatio);
        assertEquals(10, plans.get(1).count);
        assertEquals(EcomStudioSuite.roleById("detail").prompt, plans.get(1).prompt);
        // For this platform id a request for 9 detail images is capped at 7.
        assertEquals(7, EcomStudioSuite.clampCount("amazon", "detail", 9));
    }

    @Test public void storeKeepsBindingAndRepairsAndOrdersRecords() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("studio-rules", Context.MODE_PRIVATE);
        SecretStore secrets = new SecretStore(context, prefs);
        EcomStudioStore store = new EcomStudioStore(context, prefs, secrets);
        store.saveBinding(new EcomStudioClient.ApiKey(7, "sk-1", "k", "active", 3, new EcomStudioClient.Group()), "u9");
        assertEquals("sk-1", store.binding().key);
        assertEquals(3, store.binding().groupId);
        assertEquals("u9", store.bindingOwner());
        // Once the key is removed from the secret store, binding() returns null.
        secrets.remove("ecom_studio_api_key");
        assertNull(store.binding());

        EcomStudioPrompt.Draft draft = new EcomStudioPrompt.Draft();
        // Two records begin expecting 2 images each, and the one named empty never gets a batch.
        EcomStudioStore.Record empty = store.begin("p", "raw", "m", 2, draft);
        EcomStudioStore.Record half = store.begin("p", "raw", "m", 2, draft);
        // The empty byte array is not saved, so only one path comes back.
        assertEquals(1, store.addBatch(half.id, Arrays.asList(new byte[]{1}, new byte[0]), -3).size());
        // An unknown record id saves nothing.
        assertTrue(store.addBatch("missing", Collections.singletonList(new byte[]{1}), 1).isEmpty());
        // The next image of half is stored as 1.png, numbered on from the one already saved.
        assertTrue(store.addBatch(half.id, Collections.singletonList(new byte[]{2}), 1).get(0).endsWith("/1.png"));
        // saveEdit makes a new record derived from half. Empty bytes make no record and return
        // null.
        EcomStudioStore.Record edit = store.saveEdit(half.id, new byte[]{3});
        assertNull(store.saveEdit(half.id, new byte[0]));

        List<EcomStudioStore.Record> reloaded = new EcomStudioStore(context, prefs, secrets).records();
        // A new store reads the records back newest first: the edit, then half, then empty.
        assertEquals(Arrays.asList(edit.id, half.id, empty.id), Arrays.asList(reloaded.get(0).id, reloaded.get(1).id, reloaded.get(2).id));
        // The edit keeps half as its source and half's raw prompt.
        assertEquals(half.id, reloaded.get(0).sourceId);
        assertEquals("raw", reloaded.get(0).rawPrompt);
        assertEquals("done", reloaded.get(1).status);
        assertEquals(1, reloaded.get(1).attempted);
        // empty, which never got an image, reloads as failed with the interrupted-generation
        // message.
        assertEquals("failed", reloaded.get(2).status);
        assertEquals("生成被中断了，请重新发起", reloaded.get(2).error);
        // Deleting half leaves the edit made from it, so 2 records remain.
        store.delete(half.id);
        assertEquals(2, new EcomStudioStore(context, prefs, secrets).records().size());
    }
}
