package com.bellato.codexcontrol;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** The e-commerce image studio page, opened from the home screen. */
final class EcomStudioPage {
    final MainActivity activity;
    /** The request being composed; the vision and template tools fill it too. */
    final EcomStudioPrompt.Draft draft = new EcomStudioPrompt.Draft();

    EcomStudioPage(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
    }

    // ---- generation (issue 9) ----
    void _lambda$runGeneration$191$com_bellato_codexcontrol_EcomStudioPage(int index, int total, List models, boolean flag, int attempt, String modelId, EcomStudioPrompt.Draft draft) {
    }

    // ---- suites (issue 9) ----
    void _lambda$runSuitePlans$195$com_bellato_codexcontrol_EcomStudioPage(int suiteIndex, List plans, int from, int to) {
    }

    // ---- viewer (issue 9) ----
    void _lambda$showImageViewer$197$com_bellato_codexcontrol_EcomStudioPage(int[] counter, int position, List images, ImageView view, TextView titleView, TextView subtitleView, TextView captionView, List allItems, View clicked) {
    }

    void _lambda$showImageViewer$199$com_bellato_codexcontrol_EcomStudioPage(int[] counter, List images, ImageView view, TextView titleView, TextView subtitleView, TextView captionView, List allItems) {
    }

    // ---- vision helpers, AI tools tab, templates (issue 10) ----
    void renderVisionTools(LinearLayout parent) {
    }

    void renderTemplates(LinearLayout parent) {
    }
}
