/*
 * Builds and rebuilds the whole studio screen from a mutable draft and a persistent store. Each
 * chip, sheet or tool edits draft or a page field and then calls render, which replaces the
 * activity's content view. generate checks the draft, snapshots it, and on the io executor fetches
 * the key's models. It then starts either a GenerationTask or a RunSuitePlansTask;
 * runGenerationBatch and runSuitePlan each do one batch and queue the next step as a new task with
 * that step's arguments until the record is finished. Background work reports back through post,
 * visionNote and templateNote, which change page state on the main thread and re-render only while
 * root is attached. The running field doubles as the busy flag that refuses a second generation.
 */
package com.bellato.codexcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.codexcontrol.ui.PilotTokens;
import com.bellato.codexcontrol.ui.PilotWidgets;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

/** The e-commerce image studio page, opened from the home screen. */
final class EcomStudioPage {
    /** Images asked of the API in one request; a larger count runs as several batches. */
    private static final int PER_BATCH = 4;
    /**
     * Request code for the device picker started in renderImages; onActivityResult ignores any
     * other code.
     */
    static final int REQUEST_IMAGES = 4101;

    final MainActivity activity;
    /** The request being composed; the vision and template tools fill it too. */
    final EcomStudioPrompt.Draft draft = new EcomStudioPrompt.Draft();
    final EcomStudioStore store;
    /**
     * Starts on the first tab and changes only in selectTab; render looks the tab up by this id
     * each time.
     */
    private String tabId = EcomStudioOptions.TABS.get(0).id;
    /** The roles chosen for a platform suite, in EcomStudioSuite.ROLES ids. */
    private final List<String> suiteRoles = new ArrayList<>(Arrays.asList("white", "main"));
    /** The line under the generate button: progress, the last result or the last error. */
    private String status = "";
    /** The record the running generation or suite fills; null when idle. */
    private volatile EcomStudioStore.Record running;
    /** The batch sizes of the running generation and the image models tried, best first. */
    private volatile List<Integer> batches = new ArrayList<>();
    /**
     * Replaced as a whole by generate before any batch runs; its first entry is also the model
     * each new record is begun with.
     */
    private volatile List<String> models = new ArrayList<>();
    /** The draft as it was when the running suite started. */
    private volatile EcomStudioPrompt.Draft suiteDraft;
    /** The page's view while it is on screen. */
    private View root;

    EcomStudioPage(MainActivity activity) {
        this.activity = activity;
        // The store is built first so that a binding saved earlier is restored into the shared
        // EcomStudioClient.apiKey; with no binding, apiKey is cleared.
        store = new EcomStudioStore(activity, activity.prefs, activity.secrets);
        EcomStudioClient.ApiKey key = store.binding();
        EcomStudioClient.apiKey = key == null ? "" : key.key;
    }

    void show() {
        // render assigns root, which post, visionNote and templateNote dereference, so show has to
        // run before any of them.
        activity.studioPage = this;
        render();
    }

    /** Builds the whole page from draft and the store; the tools call it after changing draft. */
    void render() {
        LinearLayout page = activity.vertical();
        int pad = activity.dp(PilotTokens.SPACE_L);
        page.setPadding(pad, pad, pad, pad);
        LinearLayout top = activity.horizontal();
        // After leaving through back, background posts still update status but skip rendering,
        // because root is no longer attached.
        top.addView(activity.button("‹ 返回", activity::renderHome));
        top.addView(activity.widgets.text("  电商工作室", PilotTokens.TEXT_DISPLAY, true));
        page.addView(top);
        renderKey(page);
        List<String> tabs = new ArrayList<>();
        int selected = 0;
        for (EcomStudioOptions.Tab tab : EcomStudioOptions.TABS) {
            // selected is an index into the tab names; if tabId matched no tab it stays 0, and the
            // first chip is shown as chosen.
            if (tab.id.equals(tabId)) selected = tabs.size();
            tabs.add(tab.name);
        }
        chips(page, "", tabs, selected, i -> selectTab(EcomStudioOptions.TABS.get(i)));
        EcomStudioOptions.Tab tab = EcomStudioOptions.tabById(tabId);
        page.addView(activity.widgets.muted(tab.subtitle, PilotTokens.TEXT_CAPTION));
        // Only the tools tab shows the scene, vision and drug helpers, above the draft controls
        // that every tab shares.
        if ("tools".equals(tab.id)) renderVisionTools(page);
        renderDraft(page, tab);
        renderTemplates(page);
        renderHistory(page);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(PilotTokens.PAGE);
        scroll.addView(page);
        // Each render builds a fresh view tree and swaps it in, so all state has to live in fields
        // and draft rather than in views such as reverseNotes.
        activity.setContentView(root = scroll);
    }

    /** A tab's presets go into the draft: ratio, mode (with its default count) and prompt. */
    private void selectTab(EcomStudioOptions.Tab tab) {
        tabId = tab.id;
        // Switching tabs clears the chosen scene, which unlocks the prompt and drops the two-image
        // check in generate.
        scene = null;
        // Each preset overrides the draft only when the tab sets it; null leaves the user's
        // current value.
        if (tab.presetAspectRatio != null) draft.aspectRatio = tab.presetAspectRatio;
        if (tab.presetMode != null) setMode(tab.presetMode);
        if (tab.presetPrompt != null) draft.prompt = tab.presetPrompt;
        render();
    }

    private void setMode(String mode) {
        draft.mode = mode;
        // count is reset to the mode's default on every mode change, even when the same mode is
        // picked again.
        draft.count = EcomStudioOptions.defaultCountForMode(mode);
    }

    private void renderDraft(LinearLayout page, EcomStudioOptions.Tab tab) {
        List<String> labels = new ArrayList<>();
        for (EcomStudioOptions.Mode mode : EcomStudioOptions.MODES) labels.add(mode.label);
        // If the looked-up mode is not an element of MODES, indexOf gives -1 and no chip is shown
        // as chosen.
        chips(page, "模式", labels, EcomStudioOptions.MODES.indexOf(EcomStudioOptions.modeByValue(draft.mode)),
                i -> { setMode(EcomStudioOptions.MODES.get(i).value); render(); });
        page.addView(activity.widgets.muted(EcomStudioOptions.modeByValue(draft.mode).description, PilotTokens.TEXT_CAPTION));
        EditText prompt = activity.widgets.automationInput(tab.placeholder, true);
        prompt.setText(draft.prompt);
        // A scene with locksInput disables typing; its prompt is still shown and stays in the
        // draft.
        prompt.setEnabled(scene == null || !scene.locksInput);
        // Edits go straight into draft.prompt without a re-render, so the field keeps focus while
        // the user types.
        prompt.addTextChangedListener(new MainActivity.TextChange(() -> draft.prompt = prompt.getText().toString()));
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
            // Picking a platform also resets the ratio to that platform's recommended one,
            // replacing any earlier ratio choice.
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
        // Outside suite mode, the price and summary use one synthetic plan built from the draft,
        // so a count of 6 becomes a single plan of 6 images.
        List<EcomStudioSuite.Plan> plans = suite ? plans()
                : Arrays.asList(new EcomStudioSuite.Plan("", "", draft.prompt, draft.aspectRatio, draft.count));
        if (suite) {
            labels = new ArrayList<>();
            for (EcomStudioSuite.Role role : EcomStudioSuite.ROLES) labels.add((suiteRoles.contains(role.id) ? "✓ " : "") + role.name);
            chips(page, "整套包含", labels, -1, i -> {
                String id = EcomStudioSuite.ROLES.get(i).id;
                // remove returns false when the role was absent, so one tap toggles: a present
                // role is dropped and an absent one is appended.
                if (!suiteRoles.remove(id)) suiteRoles.add(id);
                render();
            });
            page.addView(activity.widgets.muted("将出：" + EcomStudioSuite.summaryOfPlans(plans), PilotTokens.TEXT_LABEL));
        }
        // The estimate is recomputed on every render from the current plans and the bound key's
        // group.
        page.addView(activity.widgets.muted(price(plans), PilotTokens.TEXT_LABEL));
        page.addView(activity.button(suite ? "生成整套" : "开始生成", this::generate));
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

    // ---- generation ----
    /**
     * One batch of the running generation: index of total batches, with models[attempt] (modelId);
     * a failure moves on to the next model, and produced tells whether an earlier batch gave images.
     */
    void runGenerationBatch(int index, int total, List<String> models, boolean produced, int attempt, String modelId, EcomStudioPrompt.Draft draft) {
        // running is read once into a local, so the rest of this batch uses the same record.
        EcomStudioStore.Record record = running;
        String error = "";
        try {
            // batches.get(index) is this batch's share of the count, taken from the list generate
            // computed.
            List<byte[]> images = request(draft, modelId, batches.get(index));
            record.model = modelId;
            store.addBatch(record.id, images, batches.get(index));
            // produced stays true once any batch has returned an image, so a later failure cannot
            // mark the record failed.
            produced |= !images.isEmpty();
        } catch (Exception failure) {
            // On failure the same batch is retried with the next model as a new task; the batch
            // gives up with an error only when no model is left.
            if (attempt + 1 < models.size()) {
                activity.io.execute(new GenerationTask(this, index, total, models, produced, attempt + 1, models.get(attempt + 1), draft));
                // Returning here leaves the retry task to carry the chain on; this call neither
                // advances nor finishes the record.
                return;
            }
            error = failureMessage(failure);
        }
        if (index + 1 < total) {
            post("正在生成 第 " + (index + 2) + "/" + total + " 批…");
            // The next batch keeps the model that just worked, but after a batch fails on every
            // model it starts again from the first. For example, with models [a, b], if batch 0
            // fails on a and succeeds on b, batch 1 starts with b.
            int next = error.isEmpty() ? attempt : 0;
            activity.io.execute(new GenerationTask(this, index + 1, total, models, produced, next, models.get(next), draft));
            return;
        }
        // Only the last batch's error is passed to finish. The record is done if any batch
        // produced images, and failed otherwise.
        store.finish(record.id, produced ? "done" : "failed", error);
        // Clearing running before the post lets the next tap on generate go through.
        running = null;
        post(produced ? "已生成 " + record.produced() + " 张" + (error.isEmpty() ? "" : "；" + error) : error);
    }

    /** The generate button: a suite in platform-suite mode, else the draft's count in batches. */
    private void generate() {
        // running is set below on the main thread before any background work starts, so a second
        // tap is refused at once.
        if (running != null) {
            toast("正在生成，请稍候");
            return;
        }
        // These checks run in order and stop at the first failure, writing the reason into status
        // and re-rendering.
        if (scene != null && scene.needsMultipleImages && draft.images.size() < 2) {
            status = "「" + scene.name + "」需要至少两张参考图";
            render();
            return;
        }
        if (!EcomStudioPrompt.hasProductImage(draft)) {
            status = "请先添加至少一张商品图";
            render();
            return;
        }
        boolean suite = EcomStudioOptions.MODE_PLATFORM_SUITE.equals(draft.mode);
        List<EcomStudioSuite.Plan> plans = plans();
        if (suite && plans.isEmpty()) {
            status = "请至少选一种图";
            render();
            return;
        }
        // Batches work from this snapshot, so edits made while generation runs do not change what
        // is sent.
        EcomStudioPrompt.Draft snapshot = copy(draft);
        // A placeholder record makes the page busy until the real record is begun in the
        // background.
        running = new EcomStudioStore.Record();
        status = "正在生成…";
        render();
        activity.io.execute(() -> {
            try {
                // Models are fetched anew for each generation with the bound key; an empty list or
                // a failed fetch clears running and shows the message.
                models = EcomStudioOptions.preferImageModels(EcomStudioClient.models(EcomStudioClient.baseUrl()));
                if (models.isEmpty()) throw new IllegalStateException("这把密钥没有可用的模型");
                // The estimate prices the model that generation tries first.
                draft.model = models.get(0);
            } catch (Exception failure) {
                // Resetting running lets the user try again after the failure.
                running = null;
                post(failureMessage(failure));
                return;
            }
            if (suite) {
                // runSuitePlan copies suiteDraft rather than draft, so every plan starts from the
                // state at the time of the tap.
                suiteDraft = snapshot;
                // The first plan runs on this io thread from image 0 to its count. plans cannot be
                // empty here, because the empty suite case returned earlier.
                new RunSuitePlansTask(this, 0, plans, 0, plans.get(0).count).run();
                return;
            }
            // batches must be set before the first task, because runGenerationBatch reads
            // batches.get(index).
            batches = EcomStudioPrompt.splitBatches(snapshot.count, PER_BATCH);
            // The real record replaces the placeholder before any batch, because
            // runGenerationBatch takes its record id from running.
            running = store.begin(EcomStudioPrompt.composePrompt(snapshot), snapshot.prompt, models.get(0), snapshot.count, snapshot);
            new GenerationTask(this, 0, batches.size(), models, false, 0, models.get(0), snapshot).run();
        });
    }

    /** One image request for d: its composed prompt, the model size for its ratio and its images. */
    private List<byte[]> request(EcomStudioPrompt.Draft d, String model, int n) throws Exception {
        // The size is the ratio's aspect mapped to a model tier and sent as "WxH"; the prompt is
        // composed from the whole draft, not just its text.
        int[] size = modelSize(d.aspectRatio);
        return EcomStudioClient.images(EcomStudioClient.baseUrl(), model, EcomStudioPrompt.composePrompt(d),
                size[0] + "x" + size[1], n, d.images);
    }

    /** The model's image size for a ratio key. */
    private static int[] modelSize(String aspectRatio) {
        EcomStudioOptions.Aspect aspect = EcomStudioOptions.aspectByKey(aspectRatio);
        return EcomStudioPrompt.toModelTierSize(aspect.width, aspect.height);
    }

    private static String failureMessage(Exception failure) {
        // ApiError gets status-aware text, and any other exception goes through failureText.
        return failure instanceof EcomStudioClient.ApiError
                ? EcomStudioPrompt.errorText(((EcomStudioClient.ApiError) failure).status, failure.getMessage())
                : EcomStudioPrompt.failureText(failure);
    }

    private static EcomStudioPrompt.Draft copy(EcomStudioPrompt.Draft d) {
        EcomStudioPrompt.Draft c = new EcomStudioPrompt.Draft();
        c.prompt = d.prompt;
        c.platform = d.platform;
        c.aspectRatio = d.aspectRatio;
        c.style = d.style;
        c.language = d.language;
        c.mode = d.mode;
        c.model = d.model;
        c.count = d.count;
        // addAll copies the list but not the RefImage objects, which the copy shares with the
        // draft.
        c.images.addAll(d.images);
        c.modelRef = d.modelRef;
        return c;
    }

    /** Shows text as the status line, and the page again while it is on screen, on the main thread. */
    private void post(String text) {
        activity.main.post(() -> {
            status = text;
            // status is always updated, but the page is rebuilt only while root is attached, so a
            // finished job does not pull the user back from another screen.
            if (root.getParent() != null) render();
        });
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private List<EcomStudioSuite.Plan> plans() {
        // Every role gets the same count, draft.count.
        return EcomStudioSuite.buildPlans(draft.platform, suiteRoles, role -> draft.count, draft.prompt);
    }

    /** The estimate for the plans' images, each at its ratio's model size, with the bound key's group prices. */
    private String price(List<EcomStudioSuite.Plan> plans) {
        EcomStudioClient.ApiKey key = store.binding();
        double total = 0;
        boolean reliable = true;
        for (EcomStudioSuite.Plan plan : plans) {
            int[] size = modelSize(plan.aspectRatio);
            // Width and height are passed as short side then long side, so a portrait size and its
            // landscape twin are priced alike; draft.model is whatever model generate last set, or
            // the draft's own value before that.
            EcomStudioPricing.Estimate estimate = EcomStudioPricing.estimate(key == null ? null : key.group, null, draft.model,
                    Math.min(size[0], size[1]), Math.max(size[0], size[1]), plan.count);
            total += estimate.totalCny;
            // One unreliable plan makes the whole total an approximation, which changes the
            // label's leading word.
            reliable &= estimate.reliable;
        }
        return (reliable ? "预计 ¥" : "约 ¥") + EcomStudioPricing.formatCny(total) + "（共 " + EcomStudioSuite.totalOfPlans(plans) + " 张）";
    }

    /** The bound key, and the account's keys to bind another. */
    private void renderKey(LinearLayout page) {
        EcomStudioClient.ApiKey key = store.binding();
        page.addView(activity.widgets.sectionLabel("密钥"));
        page.addView(activity.widgets.text(key == null ? "未绑定密钥" : "已绑定：" + key.name
                + (key.group == null ? "" : " · " + key.group.name), PilotTokens.TEXT_BODY, false));
        LinearLayout row = activity.horizontal();
        row.addView(activity.button("选择密钥", this::chooseKey));
        // Unbinding clears both the stored binding and the shared apiKey, so later calls go out
        // with an empty bearer.
        if (key != null) row.addView(activity.button("解除绑定", () -> {
            store.clearBinding();
            EcomStudioClient.apiKey = "";
            render();
        }));
        page.addView(row);
    }

    private void chooseKey() {
        activity.io.execute(() -> {
            try {
                // freshAccess runs on the io thread; an empty token means no account is signed in.
                String token = activity.freshAccess();
                if (token.isEmpty()) {
                    post("请先在「账户」登录，再选择密钥");
                    return;
                }
                String[] owner = {""};
                List<EcomStudioClient.ApiKey> keys = EcomStudioClient.keys(EcomStudioClient.baseUrl(), token, owner);
                // The sheet is built on the main thread; keys has already filled owner[0] by this
                // point.
                activity.main.post(() -> showKeys(keys, owner[0]));
            } catch (Exception failure) {
                post(failureMessage(failure));
            }
        });
    }

    private void showKeys(List<EcomStudioClient.ApiKey> keys, String owner) {
        // A binding made under another account is not this account's key.
        if (!store.bindingOwner().isEmpty() && !store.bindingOwner().equals(owner)) store.clearBinding();
        EcomStudioClient.ApiKey bound = store.binding();
        LinearLayout body = activity.vertical();
        Dialog[] dialog = new Dialog[1];
        for (EcomStudioClient.ApiKey key : keys) {
            // Keys longer than 8 characters show their first 6 and last 4 around an ellipsis, so a
            // 20-character key shows 10 of its characters; shorter keys show in full.
            String masked = key.key.length() > 8 ? key.key.substring(0, 6) + "…" + key.key.substring(key.key.length() - 4) : key.key;
            body.addView(activity.widgets.sheetChoice(key.name, (key.group == null ? "" : key.group.name + " · ") + key.status + " · " + masked,
                    bound != null && bound.id == key.id, () -> {
                        store.saveBinding(key, owner);
                        EcomStudioClient.apiKey = key.key;
                        // dialog[0] is set after the loop, before any tap can run; the array lets
                        // the click handler reach the sheet it lives in.
                        dialog[0].dismiss();
                        render();
                    }));
        }
        if (keys.isEmpty()) body.addView(activity.widgets.muted("这个账户还没有密钥", PilotTokens.TEXT_BODY));
        dialog[0] = activity.sheet("选择密钥", body);
    }

    /** The draft's reference images, each removable, and the ways to add one. */
    private void renderImages(LinearLayout page) {
        page.addView(activity.widgets.sectionLabel("参考图"));
        List<String> labels = new ArrayList<>();
        for (EcomStudioPrompt.RefImage image : draft.images) labels.add(("model".equals(image.origin) ? "模特 " : "") + image.name + " ×");
        // Tapping a reference chip removes that image; removing the model image also clears
        // modelRef.
        chips(page, "", labels, -1, i -> {
            if ("model".equals(draft.images.remove(i).origin)) draft.modelRef = null;
            render();
        });
        LinearLayout row = activity.horizontal();
        row.addView(activity.button("添加商品图", () -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(pick, REQUEST_IMAGES);
        }));
        row.addView(activity.button("选择模特", this::chooseModel));
        page.addView(row);
    }

    /** Pictures picked on the device join the draft as product images. */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, a cancelled pick or missing data returns without changing the
        // draft.
        if (requestCode != REQUEST_IMAGES || resultCode != Activity.RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        // Several picks arrive as ClipData and a single one through getData; ClipData is used
        // whenever it is present.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            try {
                // Each image is read on the calling thread; a read failure shows a toast and skips
                // only that image.
                byte[] bytes = MainActivity.readAll(activity.getContentResolver().openInputStream(uri));
                // The name is based on the current list size, so names follow the order in which
                // images were added.
                draft.images.add(new EcomStudioPrompt.RefImage(bytes, EcomStudioPrompt.sourceFileName(draft.images.size()), "upload"));
            } catch (Exception failure) {
                toast("这张图读不出来");
            }
        }
        render();
    }

    /** The built-in models: the chosen one replaces the draft's model image. */
    private void chooseModel() {
        LinearLayout body = activity.vertical();
        Dialog[] dialog = new Dialog[1];
        for (EcomStudioModels.Model model : EcomStudioModels.MODELS) {
            body.addView(activity.widgets.sheetChoice(model.name, model.ageGroup,
                    draft.modelRef != null && draft.modelRef.id.equals(model.id), () -> {
                        byte[] bytes = EcomStudioModels.readAsset(activity.getAssets(), model.assetPath());
                        // A missing asset leaves the sheet open and the draft unchanged.
                        if (bytes == null) return;
                        // Walking backwards lets remove(i) run without skipping entries, so after
                        // the add below the draft holds exactly one model image.
                        for (int i = draft.images.size() - 1; i >= 0; i--) if ("model".equals(draft.images.get(i).origin)) draft.images.remove(i);
                        draft.images.add(new EcomStudioPrompt.RefImage(bytes, model.name, "model"));
                        draft.modelRef = new EcomStudioPrompt.ModelRef(model.id, "builtin", model.name);
                        dialog[0].dismiss();
                        render();
                    }));
        }
        dialog[0] = activity.sheet("选择模特", body);
    }

    // ---- suites ----
    /**
     * Images from..to of plan suiteIndex, one batch a call: each plan is a record of its own, and
     * the summary shows when the last plan ends.
     */
    void runSuitePlan(int suiteIndex, List<EcomStudioSuite.Plan> plans, int from, int to) {
        EcomStudioSuite.Plan plan = plans.get(suiteIndex);
        // Each call starts from a fresh copy of the suite snapshot, with this plan's prompt, ratio
        // and count.
        EcomStudioPrompt.Draft d = copy(suiteDraft);
        d.prompt = plan.prompt;
        d.aspectRatio = plan.aspectRatio;
        d.count = plan.count;
        // from 0 marks the plan's first call; later calls of the same plan add their images to the
        // record begun here through running.
        if (from == 0) running = store.begin(EcomStudioPrompt.composePrompt(d), plan.prompt, models.get(0), plan.count, d);
        // n is this call's batch size. For a count of 6, the first call asks for 4 (PER_BATCH) and
        // the next for 2.
        int n = Math.min(PER_BATCH, to - from);
        String error = "";
        // Models are tried in order until one succeeds; error is cleared on success, so an earlier
        // model's failure is not reported.
        for (String model : models) {
            try {
                List<byte[]> images = request(d, model, n);
                running.model = model;
                store.addBatch(running.id, images, n);
                error = "";
                break;
            } catch (Exception failure) {
                error = failureMessage(failure);
            }
        }
        // A batch that failed on every model ends this plan early: its remaining images are not
        // requested, and the suite moves on to the next plan.
        if (error.isEmpty() && from + n < to) {
            activity.io.execute(new RunSuitePlansTask(this, suiteIndex, plans, from + n, to));
            return;
        }
        // A plan counts as done if any of its batches produced images.
        store.finish(running.id, running.produced() > 0 ? "done" : "failed", error);
        if (suiteIndex + 1 < plans.size()) {
            post("正在出 " + plans.get(suiteIndex + 1).roleName + "…");
            activity.io.execute(new RunSuitePlansTask(this, suiteIndex + 1, plans, 0, plans.get(suiteIndex + 1).count));
            return;
        }
        // Only the last plan's error reaches the summary; errors of earlier plans stay on their
        // own records.
        running = null;
        post("整套完成：" + EcomStudioSuite.summaryOfPlans(plans) + (error.isEmpty() ? "" : "；" + error));
    }

    // ---- history and viewer ----
    /** The records, newest first, with their images; an image opens the viewer on all of them. */
    private void renderHistory(LinearLayout page) {
        List<EcomStudioStore.Record> records = store.records();
        LinearLayout head = activity.horizontal();
        head.addView(activity.widgets.sectionLabel("生成记录"), new LinearLayout.LayoutParams(0, -2, 1));
        if (!records.isEmpty()) head.addView(activity.button("清空记录", () -> {
            store.clearAll();
            render();
        }));
        page.addView(head);
        List<String> images = new ArrayList<>();
        List<EcomStudioStore.Record> items = new ArrayList<>();
        for (EcomStudioStore.Record record : records) {
            // images and items are parallel lists: items.get(i) is the record owning
            // images.get(i), which lets the viewer show each image's settings.
            for (String file : record.files) {
                images.add(file);
                items.add(record);
            }
        }
        // Times show as month-day hour:minute under a fixed locale.
        SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        for (EcomStudioStore.Record record : records) {
            LinearLayout row = activity.horizontal();
            row.addView(activity.widgets.text(title(record), PilotTokens.TEXT_BODY, true), new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(activity.button("删除", () -> {
                store.delete(record.id);
                render();
            }));
            page.addView(row);
            // A running record shows as in progress; others show produced over requested, for
            // example 3/4.
            String state = "running".equals(record.status) ? "生成中" : record.produced() + "/" + record.count + " 张";
            page.addView(activity.widgets.muted(time.format(new Date(record.createdAt)) + " · " + state
                    + (record.error.isEmpty() ? "" : " · " + record.error), PilotTokens.TEXT_CAPTION));
            LinearLayout thumbs = activity.horizontal();
            for (String file : record.files) {
                ImageView thumb = new ImageView(activity);
                // Thumbnails decode at 1/8 of the size on each side; the viewer uses 1/2.
                thumb.setImageBitmap(decode(file, 8));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The number is the file's position in the flattened list across all records,
                // counting from 1.
                thumb.setContentDescription("查看 " + (images.indexOf(file) + 1));
                thumb.setOnClickListener(v -> showImageViewer(images, items, images.indexOf(file)));
                LinearLayout.LayoutParams params = activity.fixedParams(72, 72);
                params.rightMargin = activity.dp(PilotTokens.SPACE_S);
                thumbs.addView(thumb, params);
            }
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.addView(thumbs);
            page.addView(scroll);
        }
    }

    private static String title(EcomStudioStore.Record record) {
        String platform = EcomStudioOptions.platformLabel(record.platform);
        return ("edit".equals(record.mode) ? "编辑稿" : EcomStudioOptions.modeByValue(record.mode).label) + (platform.isEmpty() ? "" : " · " + platform);
    }

    private static Bitmap decode(String file, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // decodeFile returns null for a missing or undecodable file, which leaves the view empty.
        return BitmapFactory.decodeFile(file, options);
    }

    /** One image of images at a time, with its record of items; steps, edit and delete. */
    private void showImageViewer(List<String> images, List<EcomStudioStore.Record> items, int start) {
        LinearLayout body = activity.vertical();
        ImageView view = new ImageView(activity);
        view.setAdjustViewBounds(true);
        body.addView(view, new LinearLayout.LayoutParams(-1, activity.dp(360)));
        TextView title = activity.widgets.text("", PilotTokens.TEXT_BODY, true);
        TextView subtitle = activity.widgets.muted("", PilotTokens.TEXT_LABEL);
        TextView caption = activity.widgets.muted("", PilotTokens.TEXT_CAPTION);
        caption.setMaxLines(3);
        body.addView(title);
        body.addView(subtitle);
        body.addView(caption);
        // counter is a one-element array, so the step buttons, edit and delete all act on the
        // image currently shown.
        int[] counter = {start};
        Dialog[] dialog = new Dialog[1];
        LinearLayout row = activity.horizontal();
        Runnable renderImage = new ImageViewerRunnable(this, counter, images, view, title, subtitle, caption, items);
        for (int step : new int[]{-1, 1}) {
            // The listener set on the next line takes over this button's clicks.
            View button = activity.button(step < 0 ? "上一张" : "下一张", () -> {});
            button.setOnClickListener(new ImageViewerClickListener(this, counter, step, images, view, title, subtitle, caption, items));
            row.addView(button);
        }
        row.addView(activity.button("编辑", () -> EcomStudioEditor.open(activity, images.get(counter[0]), png -> {
            // saveEdit gets the shown image's record id and the edited PNG; a null result is
            // reported as a failed save.
            EcomStudioStore.Record saved = store.saveEdit(items.get(counter[0]).id, png);
            dialog[0].dismiss();
            status = saved == null ? "没存成，再试一次" : "已另存为新作品";
            render();
        })));
        row.addView(activity.button("删除", () -> {
            // Delete works by record id, the same call the history's delete button makes.
            store.delete(items.get(counter[0]).id);
            dialog[0].dismiss();
            render();
        }));
        body.addView(row);
        dialog[0] = activity.sheet("查看图片", body);
        // Runs once after the sheet is created, to fill it for the start index.
        renderImage.run();
    }

    /** A step button: moves counter by step within the images, then shows that one. */
    void stepImageViewer(int[] counter, int step, List<String> images, ImageView view, TextView titleView, TextView subtitleView, TextView captionView, List<EcomStudioStore.Record> allItems, View clicked) {
        // The index is clamped, so stepping past either end stays on the first or last image; for
        // example, with 5 images at index 4, step +1 stays at 4.
        counter[0] = Math.max(0, Math.min(images.size() - 1, counter[0] + step));
        showViewerImage(counter, images, view, titleView, subtitleView, captionView, allItems);
    }

    /** Shows image counter[0] with its record's title, settings and prompt. */
    void showViewerImage(int[] counter, List<String> images, ImageView view, TextView titleView, TextView subtitleView, TextView captionView, List<EcomStudioStore.Record> allItems) {
        EcomStudioStore.Record record = allItems.get(counter[0]);
        view.setImageBitmap(decode(images.get(counter[0]), 2));
        titleView.setText(title(record));
        subtitleView.setText(record.aspectRatio + " · " + record.style + " · " + record.model);
        // The caption counts from 1, so index 1 of five images reads 2 / 5.
        captionView.setText((counter[0] + 1) + " / " + images.size() + "  " + record.rawPrompt);
    }

    // ---- vision helpers, AI tools tab, templates ----
    /** The vision and template status lines and the reverse prompt's notes, kept across renders. */
    private String visionNote = "", templateNote = "", notes = "";
    private EditText reverseNotes;
    /**
     * Indexes into this array match the calls array in runVisionTool, so the two must stay in the
     * same order.
     */
    private static final String[] VISION_TOOLS = {"商品洞察", "反推提示词", "拆解同行图", "识别药品类型"};
    private String drugKind = EcomStudioDrugRules.DRUG_SCENE_DEFAULT_KIND, drugPlatform = EcomStudioDrugRules.DRUG_SCENE_DEFAULT_PLATFORM;
    private EcomStudioTemplates templates;
    /**
     * Covers are cached by URL for the page's lifetime, and are written only on the main thread.
     */
    final Map<String, Bitmap> covers = new HashMap<>();
    /** The AI scene chosen last: it may lock the prompt and ask for two images. */
    private EcomStudioOptions.Scene scene;

    /** The AI tools tab: scenes that fill the prompt, the tool list, and the vision helpers over the reference images. */
    void renderVisionTools(LinearLayout parent) {
        PilotWidgets widgets = activity.widgets;
        List<String> names = new ArrayList<>();
        for (EcomStudioOptions.Scene scene : EcomStudioOptions.SCENES) names.add(scene.name);
        // Choosing a scene fills the prompt and records scene, which renderDraft uses to lock
        // input and generate uses to require two images.
        chips(parent, "AI 场景", names, EcomStudioOptions.SCENES.indexOf(scene), i -> {
            scene = EcomStudioOptions.SCENES.get(i);
            takePrompt(scene.prompt, "已填入「" + names.get(i) + "」的提示词");
        });
        List<String> tools = new ArrayList<>();
        for (EcomStudioOptions.Tool tool : EcomStudioOptions.TOOLS) tools.add(tool.name);
        chips(parent, "更多工具", tools, -1, i -> { });
        chips(parent, "看图助手（用已添加的参考图）", Arrays.asList(VISION_TOOLS), -1, this::runVisionTool);
        reverseNotes = widgets.automationInput("反推补充要求（可选）", false);
        reverseNotes.setText(notes);
        parent.addView(reverseNotes);
        parent.addView(widgets.drawerRow(EcomStudioDrugRules.drugKindById(drugKind).name, "药品类型", () -> chooseDrug(true)));
        parent.addView(widgets.drawerRow(EcomStudioDrugRules.drugPlatformById(drugPlatform).name, "药品平台", () -> chooseDrug(false)));
        if (!visionNote.isEmpty()) parent.addView(widgets.text(visionNote, PilotTokens.TEXT_BODY, false));
    }

    /**
     * A vision call does its network work and returns the UI step to run afterwards on the main
     * thread.
     */
    private interface VisionCall { Runnable run(String baseUrl, String model, List<EcomStudioPrompt.RefImage> images) throws Exception; }

    private void runVisionTool(int index) {
        // The notes are read from the field before the work starts, because the next render
        // replaces the field.
        notes = reverseNotes.getText().toString();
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
                        // An unknown guess keeps the current kind, but the prompt is still
                        // rebuilt, with the guess's evidence as its lead.
                        if (!guess.isUnknown()) drugKind = guess.kindId;
                        applyDrugPrompt(EcomStudioDrugRules.describeGuess(guess.kindId, guess.evidence));
                    };
                }};
        // With no reference images nothing is sent, and the note names the tool that was tapped.
        if (draft.images.isEmpty()) {
            visionNote("先添加参考图，再用「" + VISION_TOOLS[index] + "」");
            return;
        }
        // The images are copied, so draft edits made during the call do not change what is sent.
        List<EcomStudioPrompt.RefImage> images = new ArrayList<>(draft.images);
        visionNote("正在" + VISION_TOOLS[index] + "…");
        activity.io.execute(() -> {
            try {
                String base = EcomStudioClient.baseUrl();
                // The network work stays on the io thread, and only the returned UI step is posted
                // to the main thread.
                Runnable show = calls[index].run(base, EcomStudioVision.pickVisionModel(EcomStudioClient.models(base)), images);
                activity.main.post(show);
            } catch (Exception error) {
                // ApiError gets status-aware text; other errors show their getMessage as is.
                String text = VISION_TOOLS[index] + "失败：" + (error instanceof EcomStudioClient.ApiError ? failureMessage(error) : error.getMessage());
                activity.main.post(() -> visionNote(text));
            }
        });
    }

    /** A sheet with the result's lines and its prompt, which one tap takes into the draft. */
    private void showVisionResult(String title, String prompt, String... lines) {
        LinearLayout body = activity.vertical();
        // Lines whose value is empty end with the label's colon and are left out, so a missing
        // colour drops its line.
        for (String line : lines) if (!line.endsWith("：")) body.addView(activity.widgets.text(line, PilotTokens.TEXT_BODY, false));
        body.addView(activity.widgets.sheetSection("提示词"));
        body.addView(activity.widgets.text(prompt, PilotTokens.TEXT_BODY, false));
        Dialog[] dialog = new Dialog[1];
        body.addView(activity.button("用这段提示词", () -> {
            dialog[0].dismiss();
            takePrompt(prompt, "已填入「" + title + "」的提示词");
        }));
        // visionNote re-renders the page first, so the sheet opens over the fresh page.
        visionNote(title + "完成");
        dialog[0] = activity.sheet(title, body);
    }

    private void takePrompt(String prompt, String done) {
        draft.prompt = prompt;
        visionNote(done);
    }

    private void visionNote(String text) {
        visionNote = text;
        if (root.getParent() != null) render();
    }

    private void chooseDrug(boolean kinds) {
        LinearLayout body = activity.vertical();
        Dialog[] dialog = new Dialog[1];
        // kinds picks which list the sheet shows; each choice stores its id and rebuilds the drug
        // prompt with its name as the lead.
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
        // Returning before any draft edits keeps the user's ratio, platform and prompt.
        if (prompt.isBlocked()) {
            visionNote(lead + "\n" + prompt.blocked);
            return;
        }
        draft.aspectRatio = platform.aspect;
        // Only drug platforms that map to a studio platform change draft.platform.
        if (platform.mapsToPlatform != null) draft.platform = platform.mapsToPlatform;
        takePrompt(prompt.prompt, lead + "\n已按「" + EcomStudioDrugRules.drugKindById(drugKind).name + " · " + platform.name + "」填入药品图提示词");
    }

    /** The template list: cached items at once, refreshed with the account's access token; one tap fills prompt and ratio. */
    void renderTemplates(LinearLayout parent) {
        // Created on first render with the application context, and reused afterwards.
        if (templates == null) templates = new EcomStudioTemplates(activity.getApplicationContext());
        parent.addView(activity.widgets.sectionLabel("灵感模板"));
        for (EcomStudioTemplates.Template template : templates.items()) {
            ImageView cover = new ImageView(activity);
            showCover(cover, template.coverUrl());
            parent.addView(activity.widgets.sheetChoice(template.title, template.aspectRatio + " · " + template.description, false, () -> {
                draft.prompt = template.prompt;
                // A template without a ratio keeps the draft's current one.
                if (!template.aspectRatio.isEmpty()) draft.aspectRatio = template.aspectRatio;
                templateNote("已套用模板「" + template.title + "」");
            }, cover));
        }
        // A pending note wins over the timestamp; an updatedAt of 0 means nothing has been fetched
        // yet.
        parent.addView(activity.widgets.muted(!templateNote.isEmpty() ? templateNote : templates.updatedAt() == 0
                ? "还没有模板，点「刷新模板」拉取" : "模板更新于 " + DateFormat.format("MM-dd HH:mm", templates.updatedAt()), PilotTokens.TEXT_LABEL));
        parent.addView(activity.button("刷新模板", () -> {
            templateNote("正在刷新模板…");
            activity.io.execute(() -> {
                try {
                    // freshAccess runs on the io thread; clearing the note afterwards re-renders,
                    // which lists the refreshed items.
                    templates.refresh(activity.freshAccess());
                    activity.main.post(() -> templateNote(""));
                } catch (Exception error) {
                    activity.main.post(() -> templateNote("刷新失败：" + error.getMessage()));
                }
            });
        }));
    }

    /** A template's cover from the studio site, fetched once per page. */
    private void showCover(ImageView view, String url) {
        // A cached cover is set at once; otherwise it is fetched in the background and cached on
        // the main thread.
        if (covers.containsKey(url)) {
            view.setImageBitmap(covers.get(url));
            return;
        }
        activity.io.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                activity.main.post(() -> {
                    covers.put(url, bitmap);
                    view.setImageBitmap(bitmap);
                });
            } catch (Exception unavailable) {
                // A missing cover leaves the row without a picture.
            }
        });
    }

    private void templateNote(String text) {
        templateNote = text;
        if (root.getParent() != null) render();
    }
}
