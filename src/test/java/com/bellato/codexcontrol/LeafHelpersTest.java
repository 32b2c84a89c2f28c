/*
 * Robolectric tests of small helpers: SecretStore over the app's preferences,
 * PilotDeviceBinding.canonicalUuid and EcomStudioCrop's frame math. A crop frame is left, top,
 * right and bottom in image pixels.
 */
package com.bellato.codexcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeafHelpersTest {
    /**
     * A value left in the plain preferences is still read through the store. Once a new value is
     * put, the plain entry is gone, and a new store on the same preferences sees the new value and
     * later the removal.
     */
    @Test public void secretStoreKeepsValuesAcrossInstancesAndMovesLegacyOnes() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("codex-control", Context.MODE_PRIVATE);
        prefs.edit().putString("token", "legacy").commit();
        SecretStore store = new SecretStore(context, prefs);
        assertEquals("legacy", store.get("token", ""));
        store.put("token", "fresh");
        store.put("nodes", "[]");
        assertFalse(prefs.contains("token"));
        SecretStore reopened = new SecretStore(context, context.getSharedPreferences("codex-control", Context.MODE_PRIVATE));
        assertEquals("fresh", reopened.get("token", ""));
        reopened.remove("nodes");
        assertEquals("none", new SecretStore(context, prefs).get("nodes", "none"));
    }

    /**
     * Surrounding spaces are trimmed and letters lower-cased; an id one digit short, wrong group
     * lengths or null all give an empty string.
     */
    @Test public void canonicalUuidLowerCasesUuidsAndRefusesTheRest() {
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", PilotDeviceBinding.canonicalUuid(" 0F8FAD5B-D9CB-469F-A165-70867728950E "));
        assertEquals("", PilotDeviceBinding.canonicalUuid("0f8fad5b-d9cb-469f-a165-70867728950"));
        assertEquals("", PilotDeviceBinding.canonicalUuid("1-2-3-4-5"));
        assertEquals("", PilotDeviceBinding.canonicalUuid(null));
    }

    @Test public void cropFrameCentresMovesAndResizesInsideTheImage() {
        assertEquals(0f, EcomStudioCrop.ratioOf("free"), 0f);
        // A ratio is width over height, and 0 means free.
        assertEquals(0.75f, EcomStudioCrop.ratioOf("3:4"), 1e-6f);
        // The editor's reset: the largest centred frame of the ratio, the whole image when free.
        assertArrayEquals(new float[] {0, 100, 800, 700}, EcomStudioCrop.centered(800, 800, EcomStudioCrop.ratioOf("4:3")), 0.01f);
        assertArrayEquals(new float[] {0, 0, 800, 600}, EcomStudioCrop.centered(800, 600, 0), 0f);
        assertTrue(EcomStudioCrop.fits(new float[] {0, 0, 800, 600}, 800, 600));
        // A negative edge does not fit.
        assertFalse(EcomStudioCrop.fits(new float[] {-1, 0, 100, 100}, 800, 600));
        // Neither does a zero width, where left equals right.
        assertFalse(EcomStudioCrop.fits(new float[] {10, 10, 10, 100}, 800, 600));
        // A drag past the edge stops there and keeps the size.
        assertArrayEquals(new float[] {600, 0, 800, 100}, EcomStudioCrop.move(new float[] {100, 50, 300, 150}, 900, -80, 800, 600), 0f);
        // Dragging the bottom-right corner keeps the top-left and the 1:1 ratio, inside the image.
        assertArrayEquals(new float[] {100, 100, 600, 600}, EcomStudioCrop.resize(new float[] {100, 100, 200, 200}, 3, 900, 700, 1f, 800, 600), 0f);
        // The top-left corner dragged free moves alone; a drag across the anchor stops at the smallest side.
        assertArrayEquals(new float[] {50, 20, 200, 200}, EcomStudioCrop.resize(new float[] {100, 100, 200, 200}, 0, 50, 20, 0f, 800, 600), 0f);
        // 32 pixels is the smallest side here: the fixed corner is at 200, so the dragged one
        // stops at 200 − 32 = 168 on both axes.
        assertArrayEquals(new float[] {168, 168, 200, 200}, EcomStudioCrop.resize(new float[] {100, 100, 200, 200}, 0, 400, 400, 0f, 800, 600), 0f);
    }
}
