package com.bellato.codexcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.codexcontrol.ui.PilotTokens;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/** The e-commerce image studio page, opened from the home screen. */
final class EcomStudioPage {
    /** Images asked of the API in one request; a larger count runs as several batches. */
    private static final int PER_BATCH = 4;
    static final int REQUEST_IMAGES = 4101;

    final MainActivity activity;
    /** The request being composed; the vision and template tools fill it too. */
    final EcomStudioPrompt.Draft draft = new EcomStudioPrompt.Draft();
    final EcomStudioStore store;
    private String tabId = EcomStudioOptions.TABS.get(0).id;
    /** The roles chosen for a platform suite, in EcomStudioSuite.ROLES ids. */
    private final List<String> suiteRoles = new ArrayList<>(Arrays.asList("white", "main"));
    /** The line under the generate button: progress, the last result or the last error. */
    private String status = "";
    /** The record the running generation or suite fills; null when idle. */
    private EcomStudioStore.Record running;
    /** The batch sizes of the running generation and the image models tried, best first. */
    private List<Integer> batches = new ArrayList<>();
    private List<String> models = new ArrayList<>();

    EcomStudioPage(MainActivity activity) {
        this.activity = activity;
        store = new EcomStudioStore(activity, activity.prefs, activity.secrets);
        EcomStudioClient.ApiKey key = store.binding();
        EcomStudioClient.apiKey = key == null ? "" : key.key;
    }

    void show() {
        activity.studioPage = this;
        render();
    }

    /** Builds the whole page from draft and the store; the tools call it after changing draft. */
    void render() {
        LinearLayout page = activity.vertical();
        int pad = activity.dp(PilotTokens.SPACE_L);
        page.setPadding(pad, pad, pad, pad);
        LinearLayout top = activity.horizontal();
        top.addView(activity.button("‹ 返回", activity::renderHome));
        top.addView(activity.widgets.text("  电商工作室", PilotTokens.TEXT_DISPLAY, true));
        page.addView(top);
        renderKey(page);
        List<String> tabs = new ArrayList<>();
        int selected = 0;
        for (EcomStudioOptions.Tab tab : EcomStudioOptions.TABS) {
            if (tab.id.equals(tabId)) selected = tabs.size();
            tabs.add(tab.name);
        }
        chips(page, "", tabs, selected, i -> selectTab(EcomStudioOptions.TABS.get(i)));
        EcomStudioOptions.Tab tab = EcomStudioOptions.tabById(tabId);
        page.addView(activity.widgets.muted(tab.subtitle, PilotTokens.TEXT_CAPTION));
        if ("tools".equals(tab.id)) renderVisionTools(page);
        renderDraft(page, tab);
        renderTemplates(page);
        renderHistory(page);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(PilotTokens.PAGE);
        scroll.addView(page);
        activity.setContentView(scroll);
    }

    /** A tab's presets go into the draft: ratio, mode (with its default count) and prompt. */
    private void selectTab(EcomStudioOptions.Tab tab) {
        tabId = tab.id;
        if (tab.presetAspectRatio != null) draft.aspectRatio = tab.presetAspectRatio;
        if (tab.presetMode != null) setMode(tab.presetMode);
        if (tab.presetPrompt != null) draft.prompt = tab.presetPrompt;
        render();
    }

    private void setMode(String mode) {
        draft.mode = mode;
        draft.count = EcomStudioOptions.defaultCountForMode(mode);
    }

    private void renderDraft(LinearLayout page, EcomStudioOptions.Tab tab) {
        List<String> labels = new ArrayList<>();
        for (EcomStudioOptions.Mode mode : EcomStudioOptions.MODES) labels.add(mode.label);
        chips(page, "模式", labels, EcomStudioOptions.MODES.indexOf(EcomStudioOptions.modeByValue(draft.mode)),
                i -> { setMode(EcomStudioOptions.MODES.get(i).value); render(); });
        page.addView(activity.widgets.muted(EcomStudioOptions.modeByValue(draft.mode).description, PilotTokens.TEXT_CAPTION));
        EditText prompt = activity.widgets.automationInput(tab.placeholder, true);
        prompt.setText(draft.prompt);
        prompt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { draft.prompt = s.toString(); }
        });
        page.addView(prompt);
        renderImages(page);
        labels = new ArrayList<>();
        int selected = 0;
        for (EcomStudioOptions.Platform platform : EcomStudioOptions.PLATFORMS) {
            if (platform.key.equals(draft.platform)) selected = labels.size();
            labels.add(platform.shortLabel);
        }
        chips(page, "平台", labels, selected, i -> {
            draft.platform = EcomStudioOptions.PLATFORMS.get(i).key;
            draft.aspectRatio = EcomStudioOptions.PLATFORMS.get(i).recommendedAspect;
            render();
        });
        labels = new ArrayList<>();
        for (EcomStudioOptions.Aspect aspect : EcomStudioOptions.ASPECTS) labels.add(aspect.label);
        chips(page, "画幅", labels, EcomStudioOptions.ASPECTS.indexOf(EcomStudioOptions.aspectByKey(draft.aspectRatio)),
                i -> { draft.aspectRatio = EcomStudioOptions.ASPECTS.get(i).key; render(); });
        chips(page, "风格", EcomStudioOptions.STYLES, EcomStudioOptions.STYLES.indexOf(draft.style),
                i -> { draft.style = EcomStudioOptions.STYLES.get(i); render(); });
        chips(page, "画内文字", EcomStudioOptions.LANGUAGES, EcomStudioOptions.LANGUAGES.indexOf(draft.language),
                i -> { draft.language = EcomStudioOptions.LANGUAGES.get(i); render(); });
        List<Integer> counts = EcomStudioOptions.countsForMode(draft.mode);
        labels = new ArrayList<>();
        for (int count : counts) labels.add(count + " 张");
        boolean suite = EcomStudioOptions.MODE_PLATFORM_SUITE.equals(draft.mode);
        chips(page, suite ? "每种张数" : "张数", labels, counts.indexOf(draft.count), i -> { draft.count = counts.get(i); render(); });
        int total = draft.count;
        if (suite) {
            labels = new ArrayList<>();
            for (EcomStudioSuite.Role role : EcomStudioSuite.ROLES) labels.add((suiteRoles.contains(role.id) ? "✓ " : "") + role.name);
            chips(page, "整套包含", labels, -1, i -> {
                String id = EcomStudioSuite.ROLES.get(i).id;
                if (!suiteRoles.remove(id)) suiteRoles.add(id);
                render();
            });
            List<EcomStudioSuite.Plan> plans = plans();
            total = EcomStudioSuite.totalOfPlans(plans);
            page.addView(activity.widgets.muted("将出：" + EcomStudioSuite.summaryOfPlans(plans), PilotTokens.TEXT_LABEL));
        }
        page.addView(activity.widgets.muted(price(total), PilotTokens.TEXT_LABEL));
        page.addView(activity.button(suite ? "整套出图" : "开始生成", this::generate));
        if (!status.isEmpty()) page.addView(activity.widgets.text(status, PilotTokens.TEXT_BODY, false));
    }

    /** A labelled row of choices; selected is the index shown as chosen (-1 for none). */
    private void chips(LinearLayout parent, String label, List<String> labels, int selected, IntConsumer pick) {
        if (!label.isEmpty()) parent.addView(activity.widgets.sectionLabel(label));
        LinearLayout row = activity.horizontal();
        for (int i = 0; i < labels.size(); i++) {
            TextView chip = activity.widgets.segment(labels.get(i), i == selected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, activity.dp(40));
            params.rightMargin = activity.dp(PilotTokens.SPACE_S);
            chip.setPadding(activity.dp(PilotTokens.SPACE_M), 0, activity.dp(PilotTokens.SPACE_M), 0);
            int index = i;
            chip.setOnClickListener(v -> pick.accept(index));
            row.addView(chip, params);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        parent.addView(scroll);
    }

    // ---- generation (issue 9) ----
    void _lambda$runGeneration$191$com_bellato_codexcontrol_EcomStudioPage(int index, int total, List models, boolean flag, int attempt, String modelId, EcomStudioPrompt.Draft draft) {
    }

    private void generate() {
    }

    private List<EcomStudioSuite.Plan> plans() {
        return EcomStudioSuite.buildPlans(draft.platform, suiteRoles, role -> draft.count, draft.prompt);
    }

    private String price(int count) {
        return "";
    }

    private void renderKey(LinearLayout page) {
    }

    private void renderImages(LinearLayout page) {
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ---- suites (issue 9) ----
    void _lambda$runSuitePlans$195$com_bellato_codexcontrol_EcomStudioPage(int suiteIndex, List plans, int from, int to) {
    }

    // ---- viewer (issue 9) ----
    private void renderHistory(LinearLayout page) {
    }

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
