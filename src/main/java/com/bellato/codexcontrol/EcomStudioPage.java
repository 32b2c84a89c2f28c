package com.bellato.codexcontrol;

import android.app.Dialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.codexcontrol.ui.PilotTokens;
import com.bellato.codexcontrol.ui.PilotWidgets;

import java.util.ArrayList;
import java.util.Arrays;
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
    private TextView visionStatus, templateStatus;
    private EditText reverseNotes;
    private String drugKind = EcomStudioDrugRules.DRUG_SCENE_DEFAULT_KIND, drugPlatform = EcomStudioDrugRules.DRUG_SCENE_DEFAULT_PLATFORM;
    private EcomStudioTemplates templates;

    /** The AI tools tab: scenes that fill the prompt, the tool list, and the vision helpers over the reference images. */
    void renderVisionTools(LinearLayout parent) {
        PilotWidgets widgets = activity.widgets;
        parent.addView(widgets.sectionLabel("AI 场景"));
        List<String> names = new ArrayList<>();
        for (EcomStudioOptions.Scene scene : EcomStudioOptions.SCENES) names.add(scene.name);
        grid(parent, names, index -> takePrompt(EcomStudioOptions.SCENES.get(index).prompt, "已填入「" + names.get(index) + "」的提示词"));
        parent.addView(widgets.sectionLabel("更多工具"));
        List<String> tools = new ArrayList<>();
        for (EcomStudioOptions.Tool tool : EcomStudioOptions.TOOLS) tools.add(tool.name);
        grid(parent, tools, null);
        parent.addView(widgets.sectionLabel("看图助手（用已添加的参考图）"));
        reverseNotes = widgets.automationInput("反推补充要求（可选）", false);
        parent.addView(reverseNotes);
        grid(parent, Arrays.asList("商品洞察", "反推提示词", "拆解同行图", "识别药品类型"), this::runVisionTool);
        parent.addView(widgets.drawerRow("药品图按类型与平台的规则出图", "药品类型", () -> chooseDrug(true)));
        parent.addView(widgets.drawerRow("药品图的投放平台", "药品平台", () -> chooseDrug(false)));
        visionStatus = widgets.muted("", PilotTokens.TEXT_LABEL);
        parent.addView(visionStatus);
    }

    /** Rows of three buttons; pick gets the tapped index, or the labels only show when it is null. */
    private void grid(LinearLayout parent, List<String> labels, java.util.function.IntConsumer pick) {
        LinearLayout row = null;
        for (int i = 0; i < labels.size(); i++) {
            if (i % 3 == 0) parent.addView(row = activity.horizontal());
            int index = i;
            Button button = activity.button(labels.get(i), () -> { if (pick != null) pick.accept(index); });
            button.setEnabled(pick != null);
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

    private interface VisionCall { Runnable run(String baseUrl, String model, List<EcomStudioPrompt.RefImage> images) throws Exception; }

    private void runVisionTool(int index) {
        String notes = reverseNotes.getText().toString();
        VisionCall[] calls = {
                (base, model, images) -> {
                    EcomStudioVision.ProductInsight insight = EcomStudioVision.analyzeProduct(base, model, images);
                    return () -> showVisionResult("商品洞察", insight.suggestedPrompt, "商品：" + insight.productName,
                            "类目：" + insight.category, "材质：" + insight.material, "颜色：" + insight.color, "场景：" + insight.scene,
                            "卖点：" + String.join("；", insight.sellingPoints), "建议：" + insight.imageAdvice);
                },
                (base, model, images) -> {
                    String prompt = EcomStudioVision.reversePrompt(base, model, images, notes);
                    return () -> showVisionResult("反推提示词", prompt);
                },
                (base, model, images) -> {
                    EcomStudioVision.CompetitorBreakdown breakdown = EcomStudioVision.analyzeCompetitor(base, model, images);
                    return () -> showVisionResult("拆解同行图", EcomStudioVision.breakdownPrompt(breakdown), "亮点：" + breakdown.hook,
                            "风格：" + breakdown.stylePrompt);
                },
                (base, model, images) -> {
                    EcomStudioVision.DrugKindGuess guess = EcomStudioVision.classifyDrug(base, model, images);
                    return () -> {
                        if (!guess.isUnknown()) drugKind = guess.kindId;
                        applyDrugPrompt(EcomStudioDrugRules.describeGuess(guess.kindId, guess.evidence));
                    };
                }};
        String[] labels = {"商品洞察", "反推提示词", "拆解同行图", "识别药品类型"};
        if (draft.images.isEmpty()) {
            visionStatus.setText("先添加参考图，再用「" + labels[index] + "」");
            return;
        }
        List<EcomStudioPrompt.RefImage> images = new ArrayList<>(draft.images);
        visionStatus.setText("正在" + labels[index] + "…");
        activity.io.execute(() -> {
            try {
                String base = EcomStudioClient.baseUrl();
                Runnable show = calls[index].run(base, EcomStudioVision.pickVisionModel(EcomStudioClient.models(base)), images);
                activity.main.post(show);
            } catch (Exception error) {
                activity.main.post(() -> visionStatus.setText(labels[index] + "失败：" + error.getMessage()));
            }
        });
    }

    /** A sheet with the result's lines and its prompt, which one tap takes into the draft. */
    private void showVisionResult(String title, String prompt, String... lines) {
        LinearLayout body = activity.vertical();
        for (String line : lines) if (!line.endsWith("：")) body.addView(activity.widgets.text(line, PilotTokens.TEXT_BODY, false));
        body.addView(activity.widgets.sheetSection("提示词"));
        body.addView(activity.widgets.text(prompt, PilotTokens.TEXT_BODY, false));
        Dialog[] dialog = new Dialog[1];
        body.addView(activity.button("用这段提示词", () -> {
            dialog[0].dismiss();
            takePrompt(prompt, "已填入「" + title + "」的提示词");
        }));
        dialog[0] = activity.sheet(title, body);
        visionStatus.setText(title + "完成");
    }

    private void takePrompt(String prompt, String done) {
        draft.prompt = prompt;
        visionStatus.setText(done);
    }

    private void chooseDrug(boolean kinds) {
        LinearLayout body = activity.vertical();
        Dialog[] dialog = new Dialog[1];
        if (kinds) for (EcomStudioDrugRules.DrugKind kind : EcomStudioDrugRules.DRUG_KINDS) {
            body.addView(activity.widgets.sheetChoice(kind.name, "", kind.id.equals(drugKind), () -> {
                dialog[0].dismiss();
                drugKind = kind.id;
                applyDrugPrompt(kind.name);
            }));
        }
        else for (EcomStudioDrugRules.DrugPlatform platform : EcomStudioDrugRules.DRUG_PLATFORMS) {
            body.addView(activity.widgets.sheetChoice(platform.name, platform.aspect, platform.id.equals(drugPlatform), () -> {
                dialog[0].dismiss();
                drugPlatform = platform.id;
                applyDrugPrompt(platform.name);
            }));
        }
        dialog[0] = activity.sheet(kinds ? "药品类型" : "药品平台", body);
    }

    /** The drug scene's prompt for the chosen kind and platform, with the platform's ratio; a blocked pair only says why. */
    private void applyDrugPrompt(String lead) {
        EcomStudioDrugRules.DrugPrompt prompt = EcomStudioDrugRules.buildDrugPrompt(drugKind, drugPlatform);
        EcomStudioDrugRules.DrugPlatform platform = EcomStudioDrugRules.drugPlatformById(drugPlatform);
        if (prompt.isBlocked()) {
            visionStatus.setText(lead + "\n" + prompt.blocked);
            return;
        }
        draft.aspectRatio = platform.aspect;
        if (platform.mapsToPlatform != null) draft.platform = platform.mapsToPlatform;
        takePrompt(prompt.prompt, lead + "\n已按「" + EcomStudioDrugRules.drugKindById(drugKind).name + " · " + platform.name + "」填入药品图提示词");
    }

    /** The template list: cached items at once, refreshed with the account's access token; one tap fills prompt and ratio. */
    void renderTemplates(LinearLayout parent) {
        if (templates == null) templates = new EcomStudioTemplates(activity.getApplicationContext());
        parent.addView(activity.widgets.sectionLabel("灵感模板"));
        LinearLayout list = activity.vertical();
        parent.addView(list);
        templateStatus = activity.widgets.muted("", PilotTokens.TEXT_LABEL);
        parent.addView(templateStatus);
        parent.addView(activity.button("刷新模板", () -> {
            String token = activity.secrets.get("qiliu_access_token", "");
            templateStatus.setText("正在刷新模板…");
            activity.io.execute(() -> {
                try {
                    templates.refresh(token);
                    activity.main.post(() -> showTemplates(list));
                } catch (Exception error) {
                    activity.main.post(() -> templateStatus.setText("刷新失败：" + error.getMessage()));
                }
            });
        }));
        showTemplates(list);
    }

    private void showTemplates(LinearLayout list) {
        list.removeAllViews();
        for (EcomStudioTemplates.Template template : templates.items()) {
            list.addView(activity.widgets.sheetChoice(template.title, template.aspectRatio + " · " + template.description, false, () -> {
                draft.prompt = template.prompt;
                if (!template.aspectRatio.isEmpty()) draft.aspectRatio = template.aspectRatio;
                templateStatus.setText("已套用模板「" + template.title + "」");
            }));
        }
        templateStatus.setText(templates.updatedAt() == 0 ? "还没有模板，点「刷新模板」拉取"
                : "模板更新于 " + DateFormat.format("MM-dd HH:mm", templates.updatedAt()));
    }
}
