package com.bellato.codexcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudioVisionRulesTest {
    @Test public void extractJsonFindsTheObjectInFencesAndProse() {
        assertEquals(1, EcomStudioVision.extractJson("说明\n```JSON\n{\"a\":1}\n```\n完").optInt("a"));
        assertEquals(2, EcomStudioVision.extractJson("Here: {\"a\":2} done").optInt("a"));
        assertNull(EcomStudioVision.extractJson("[1, 2]"));
        assertNull(EcomStudioVision.extractJson("```json```"));
        assertNull(EcomStudioVision.extractJson("  "));
    }

    @Test public void pickVisionModelRanksHintsThenVisionNames() {
        assertEquals("gpt-4o-mini", EcomStudioVision.pickVisionModel(Arrays.asList("qwen-vl-max", " gpt-4o-mini ")));
        assertEquals("gemini-pro-vision", EcomStudioVision.pickVisionModel(Arrays.asList("gemini-pro", "gemini-pro-vision")));
        assertEquals("llava-v", EcomStudioVision.pickVisionModel(Arrays.asList("text-a", "llava-v", "other-vl")));
        assertEquals("text-a", EcomStudioVision.pickVisionModel(Arrays.asList(" ", "text-a", "text-b")));
        assertEquals("", EcomStudioVision.pickVisionModel(null));
    }

    @Test public void normalizeKindIdReadsOtcBeforeRx() {
        assertEquals("otc-a", EcomStudioDrugRules.normalizeKindId("甲类非处方药"));
        assertEquals("otc-b", EcomStudioDrugRules.normalizeKindId(" OTC-B "));
        assertEquals("rx", EcomStudioDrugRules.normalizeKindId("处方药"));
        assertEquals("health", EcomStudioDrugRules.normalizeKindId("小蓝帽保健食品"));
        assertEquals("", EcomStudioDrugRules.normalizeKindId("unknown"));
        // Non-prescription with no class named is not taken for rx.
        assertEquals("", EcomStudioDrugRules.normalizeKindId("非处方药"));
        assertEquals("", EcomStudioDrugRules.normalizeKindId("OTC"));
        assertEquals("识别为 乙类 OTC（绿标）：绿标", EcomStudioDrugRules.describeGuess("otc-b", "绿标"));
        assertEquals("没认出来，自己选一下类型", EcomStudioDrugRules.describeGuess("", ""));
    }

    @Test public void templatesCacheSurvivesANewInstanceAndAFailedRefresh() throws Exception {
        System.setProperty("codex.vendor_url", Stubs.start("RelayStub"));
        EcomStudioTemplates templates = new EcomStudioTemplates(RuntimeEnvironment.getApplication());
        assertTrue(templates.items().isEmpty());
        templates.refresh(QiliuAccountClient.signIn("me@example.com", "secret").accessToken);
        assertEquals(2, templates.items().size());
        EcomStudioTemplates cached = new EcomStudioTemplates(RuntimeEnvironment.getApplication());
        assertEquals(templates.items().get(1).prompt, cached.items().get(1).prompt);
        assertEquals(templates.updatedAt(), cached.updatedAt());
        try {
            cached.refresh("");
            throw new AssertionError("refresh without a token passed");
        } catch (IllegalStateException refused) {
            assertEquals(2, cached.items().size());
        }
        assertEquals(1, EcomStudioTemplates.parse(new JSONObject(
                "{\"items\":[{\"key\":\"a\"},\"x\",{\"key\":\"b\",\"cover_path\":\"/b.png\",\"tags\":[\" \",\"新\"]}]}")).size());
    }
}
