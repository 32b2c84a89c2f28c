/*
 * Runs a full-screen dialog that edits one decoded image and hands it back as PNG bytes through a
 * Done callback. open decodes the file with its longest side capped at MAX_EDGE. show then builds
 * the layout: a top bar, the Stage canvas, a tool strip and an option row. Each edit first has
 * pushUndo copy working onto a capped undo list, then either replaces working through adoptCanvas
 * or draws into it in place. Stage turns touches from view coordinates into image pixels, so the
 * crop frame, mosaic area and text anchor all live in working's pixel space. Saving encodes a copy
 * on a background thread and posts the result back to the main thread.
 */
package com.bellato.codexcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.codexcontrol.ui.PilotTokens;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen editor for an image: crop, rotate/flip, text, mosaic and watermark.
 *
 * <p>Mutations can be stepped back through a short undo stack. The decoded bitmap
 * is capped at {@link #MAX_EDGE} on its longest side. Crop always uses a selection
 * frame; a ratio is optional. The result is handed back as PNG bytes.</p>
 */
final class EcomStudioEditor {

    /**
     * Receives the encoded PNG after a save succeeds. It is called on the main thread, after the
     * dialog has been dismissed and the undo snapshots freed.
     */
    interface Done {
        void run(byte[] png);
    }

    // Decode/working cap.
    private static final int MAX_EDGE = 1536;
    /**
     * Most snapshots kept. pushUndo drops the oldest beyond this, so at most three steps can be
     * undone.
     */
    private static final int UNDO_MAX = 3;

    /**
     * Values for tool. The value picks the option row, the overlay Stage draws and the touch
     * handler that runs. TOOL_TEXT_PLACE is entered only from the text tool's place button.
     */
    private static final int TOOL_CROP = 0;
    private static final int TOOL_ROTATE = 1;
    private static final int TOOL_TEXT = 2;
    private static final int TOOL_MOSAIC = 3;
    private static final int TOOL_WATERMARK = 4;
    private static final int TOOL_TEXT_PLACE = 5; // drag the stamp text around on the canvas

    /**
     * Mosaic block size in image pixels for the three strength chips, indexed by mosaicIdx. A
     * region 200 pixels wide at block 20 shrinks to 10 samples across.
     */
    private static final int[] MOSAIC_BLOCK = {12, 20, 32};
    /**
     * Font size as a fraction of working's width, indexed by textSizeIdx or markSizeIdx. A
     * 1000-pixel-wide image gets 45, 65 or 90 pixel text; watermarks take 0.8 of that.
     */
    private static final float[] TEXT_SCALE = {0.045f, 0.065f, 0.09f};

    private final Activity activity;
    private final Done done;
    private final float density;
    /**
     * Carries the encode result from the save thread back to the main thread, where views and
     * editor state may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Bitmap as returned by decode. resetAll copies from it, and the recycle loops in pushUndo and
     * dismiss skip it.
     */
    private Bitmap original;
    /**
     * Bitmap that is shown and edited. Every rectangle and anchor is in its pixel coordinates, and
     * its size changes after a crop or rotation.
     */
    private Bitmap working;
    /**
     * Snapshots of working taken before each edit, oldest first. undoOnce pops from the end.
     */
    private final List<Bitmap> undo = new ArrayList<>();

    private AlertDialog dialog;
    private Stage stage;

    private TextView title;
    private Button saveButton;
    private LinearLayout toolRow;
    private LinearLayout optionRow;

    private int tool = TOOL_CROP;

    /**
     * Either "free" or an aspect key from EcomStudioOptions.ASPECTS. EcomStudioCrop.ratioOf turns
     * it into the ratio used for centring and resizing the frame.
     */
    private String cropKey = "free";
    /**
     * Crop frame in image pixels, as left, top, right, bottom.
     */
    private RectF crop = new RectF();
    /**
     * cropCorner holds 0 to 3 for a grabbed corner, in the order onCropTouch tests them (top-left,
     * top-right, bottom-left, bottom-right). It holds GRAB_MOVE while the interior is dragged and
     * GRAB_NONE otherwise.
     */
    private static final int GRAB_NONE = -1;
    private static final int GRAB_MOVE = 4;
    private int cropCorner = GRAB_NONE;
    /**
     * View coordinates of the finger at touch-down. Moves and resizes are measured from this point
     * against cropStart, not from the previous move event.
     */
    private float cropGrabX;
    private float cropGrabY;
    private RectF cropStart = new RectF();

    private String textContent = "";
    private int textSizeIdx = 1;
    private int textColorIdx = 0;
    private boolean textWithBg = true;
    /**
     * Non-null only between tapping the place button and either stamping or cancelling.
     */
    private PointF textAnchor; // current text position in image coordinates (centered over the string)

    /**
     * Watermark text, prefilled with a default caption and replaced through askContent(false).
     */
    private String markContent = "图片仅供参考";
    private int markSizeIdx = 1;

    private int mosaicIdx = 1;
    /**
     * Holds view coordinates while the finger drags. On release it is converted to image pixels,
     * and applyMosaic then clears it.
     */
    private RectF mosaicRect;

    /**
     * True while a save is encoding. It blocks a second save and switches the save button's label.
     */
    private boolean busy;

    private EcomStudioEditor(Activity activity, Done done) {
        this.activity = activity;
        this.done = done;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Decodes on the calling thread. If decoding fails, a toast is shown instead of the editor;
     * otherwise a new editor takes the bitmap.
     */
    static void open(Activity activity, String imagePath, Done done) {
        Bitmap bitmap = decode(imagePath);
        if (bitmap == null) {
            Toast.makeText(activity, "这张图读不出来了", Toast.LENGTH_SHORT).show();
            return;
        }
        new EcomStudioEditor(activity, done).show(bitmap);
    }

    /**
     * Decodes in two passes. The bounds-only pass reads the size, then inSampleSize doubles while
     * halving would still leave the long edge at or above MAX_EDGE. Any exception during decoding
     * yields null.
     */
    private static Bitmap decode(String path) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            // For a 6000-pixel edge: 6000/2 = 3000 is at least 1536, so sample becomes 2; 6000/4 =
            // 1500 stops the loop. The decoded edge is about 3000, and the scale step below brings
            // it to 1536.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeFile(path, options);
            if (decoded == null) return null;

            int edge = Math.max(decoded.getWidth(), decoded.getHeight());
            // After sampling, the edge can still be just under twice MAX_EDGE, so a filtered scale
            // finishes the cap. Each side keeps at least one pixel.
            if (edge > MAX_EDGE) {
                float ratio = MAX_EDGE / (float) edge;
                Bitmap scaled = Bitmap.createScaledBitmap(
                        decoded,
                        Math.max(Math.round(decoded.getWidth() * ratio), 1),
                        Math.max(Math.round(decoded.getHeight() * ratio), 1),
                        true);
                // createScaledBitmap may return the same object, so decoded is recycled only when
                // a new bitmap came back.
                if (scaled != decoded) decoded.recycle();
                decoded = scaled;
            }
            // The result is a mutable ARGB_8888 copy, so tools can draw straight into it.
            return decoded.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void show(Bitmap input) {
        // Some tools draw into the working bitmap in place, so the original is kept apart.
        Bitmap copy = input.copy(Bitmap.Config.ARGB_8888, true);
        // If the copy fails, working and original are the same object. pushUndo, resetAll and
        // dismiss compare against original before snapshotting or recycling.
        working = copy != null ? copy : input;
        original = input;
        // The crop frame starts out covering the whole image.
        crop.set(0, 0, working.getWidth(), working.getHeight());

        LinearLayout root = vertical();
        root.setBackgroundColor(PilotTokens.PAGE);
        root.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(buildTopBar(), new LinearLayout.LayoutParams(-1, -2));

        stage = new Stage();
        // Weight 1 with zero height lets the stage take whatever vertical space the bars leave.
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        stageParams.setMargins(dp(4), dp(8), dp(4), dp(8));
        root.addView(stage, stageParams);

        // toolRow is assigned inside the call, so renderTools can later rebuild its chips.
        HorizontalScrollView toolScroll = scrollRow(toolRow = horizontal());
        root.addView(toolScroll, new LinearLayout.LayoutParams(-1, -2));

        optionRow = vertical();
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, -2);
        optionParams.setMargins(0, dp(8), 0, 0);
        root.addView(optionRow, optionParams);

        dialog = new AlertDialog.Builder(activity)
                .setView(root)
                .create();
        // Touches outside the dialog are ignored; the back key is handled by the listener below.
        dialog.setCanceledOnTouchOutside(false);
        // Back steps out one level. From text placement it drops the anchor and returns to the
        // text tool, from any other non-crop tool it returns to crop, and only from crop does it
        // close the dialog. Every back event, including the key-up, is consumed.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (tool == TOOL_TEXT_PLACE) {
                    textAnchor = null;
                    setTool(TOOL_TEXT);
                } else if (tool != TOOL_CROP) {
                    setTool(TOOL_CROP);
                } else {
                    dialog.dismiss();
                }
            }
            return true;
        });
        // After show, the window is stretched to fill the screen and given the page colour.
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(PilotTokens.PAGE));
        }
        // The tool strip, options and title need the views created above, so they are filled in
        // last.
        renderTools();
        renderOptions();
        updateTitle();
    }

    /**
     * Builds cancel, a size title, undo and save in one row. Cancel goes through dismiss, so the
     * undo snapshots are recycled. The title and save button are kept in fields for later updates.
     */
    private View buildTopBar() {
        LinearLayout row = horizontal();
        row.setPadding(dp(4), dp(4), dp(4), dp(4));

        TextView cancel = text("取消", 14, false);
        cancel.setTextColor(PilotTokens.MUTED);
        cancel.setGravity(Gravity.CENTER);
        cancel.setMinimumHeight(dp(PilotTokens.touch(44)));
        cancel.setPadding(dp(12), 0, dp(12), 0);
        cancel.setContentDescription("取消编辑");
        cancel.setOnClickListener(v -> dismiss());
        row.addView(cancel, new LinearLayout.LayoutParams(
                -2, dp(PilotTokens.touch(44))));

        title = text("编辑", 15, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        row.addView(title, new LinearLayout.LayoutParams(0, dp(PilotTokens.touch(44)), 1f));

        TextView undoButton = text("撤销", 14, true);
        undoButton.setTextColor(PilotTokens.MUTED);
        undoButton.setGravity(Gravity.CENTER);
        undoButton.setPadding(dp(12), 0, dp(12), 0);
        undoButton.setContentDescription("撤销上一步");
        undoButton.setOnClickListener(v -> undoOnce());
        row.addView(undoButton, new LinearLayout.LayoutParams(
                -2, dp(PilotTokens.touch(44))));

        saveButton = pill("另存为", true);
        saveButton.setContentDescription("另存为新作品");
        saveButton.setOnClickListener(v -> save());
        LinearLayout.LayoutParams save = new LinearLayout.LayoutParams(
                -2, dp(PilotTokens.touch(44)));
        save.setMargins(dp(4), 0, 0, 0);
        row.addView(saveButton, save);
        return row;
    }

    /**
     * Shows the current pixel size. adoptCanvas calls it, so the title follows crops, rotations,
     * undo and reset.
     */
    private void updateTitle() {
        if (title != null && working != null) {
            title.setText("编辑 " + working.getWidth() + "×" + working.getHeight());
        }
    }

    /**
     * Reflects busy: the button is disabled and shows a progress label while encoding.
     */
    private void updateSaveButton() {
        if (saveButton == null) return;
        saveButton.setEnabled(!busy);
        saveButton.setText(busy ? "正在存" : "另存为");
    }

    // ---- Tool strip ----

    private void renderTools() {
        // Rebuilds the whole strip each time, because a chip's look is fixed when it is created.
        // The text chip also stays selected during placement, and the last chip runs resetAll
        // instead of selecting a tool.
        if (toolRow == null) return;
        toolRow.removeAllViews();
        toolRow.addView(toolChip("裁剪", tool == TOOL_CROP, () -> setTool(TOOL_CROP)));
        toolRow.addView(toolChip("旋转", tool == TOOL_ROTATE, () -> setTool(TOOL_ROTATE)));
        toolRow.addView(toolChip("文字", tool == TOOL_TEXT || tool == TOOL_TEXT_PLACE,
                () -> setTool(TOOL_TEXT)));
        toolRow.addView(toolChip("打码", tool == TOOL_MOSAIC, () -> setTool(TOOL_MOSAIC)));
        toolRow.addView(toolChip("水印", tool == TOOL_WATERMARK, () -> setTool(TOOL_WATERMARK)));
        toolRow.addView(actionChip("重置", this::resetAll));
    }

    /**
     * Selected chips get a filled mint background with no stroke; the others get a raised fill
     * with a 1 dp outline.
     */
    private TextView toolChip(String label, boolean selected, Runnable action) {
        TextView chip = text(label, 14, selected);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setTextColor(selected ? PilotTokens.ON_ACCENT : PilotTokens.TEXT);
        // Selected tool: solid mint pill without outline.
        chip.setBackground(round(selected ? PilotTokens.MINT : PilotTokens.RAISED,
                17, selected ? 0 : PilotTokens.LINE, selected ? 0 : 1));
        chip.setPadding(dp(16), 0, dp(16), 0);
        chip.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(PilotTokens.touch(40)));
        params.setMargins(0, 0, dp(8), 0);
        chip.setLayoutParams(params);
        return chip;
    }

    private TextView actionChip(String label, Runnable action) {
        TextView chip = text(label, 14, false);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setTextColor(PilotTokens.MUTED);
        chip.setBackground(round(PilotTokens.RAISED, 17, PilotTokens.LINE, 1));
        chip.setPadding(dp(16), 0, dp(16), 0);
        chip.setContentDescription(label);
        chip.setOnClickListener(v -> action.run());
        chip.setLayoutParams(new LinearLayout.LayoutParams(-2, dp(PilotTokens.touch(40))));
        return chip;
    }

    // ---- Tool switching ----

    private void setTool(int next) {
        // Switching tools clears each tool's transient state: the crop grab, any unfinished mosaic
        // rectangle, and the text anchor unless the next tool is text or placement. On crop, the
        // frame is recentred only when it no longer fits the current image.
        tool = next;
        if (next == TOOL_CROP) {
            cropCorner = GRAB_NONE;
            if (working != null && !fitsInside(crop)) resetCrop();
        }
        if (next == TOOL_MOSAIC) mosaicRect = null;
        if (next != TOOL_TEXT_PLACE && next != TOOL_TEXT) textAnchor = null;
        renderTools();
        renderOptions();
        if (stage != null) stage.invalidate();
    }

    /**
     * Clears the option row and rebuilds it for the current tool. Chip handlers call it again
     * after changing an index, so the highlight moves to the new choice.
     */
    private void renderOptions() {
        if (optionRow == null) return;
        optionRow.removeAllViews();
        switch (tool) {
            case TOOL_CROP: {
                optionRow.addView(scrollRow(cropRatioRow()), new LinearLayout.LayoutParams(-1, -2));
                LinearLayout actions = horizontal();
                actions.setPadding(0, dp(8), 0, 0);
                Button apply = pill("裁剪", true);
                apply.setContentDescription("按框裁剪");
                apply.setOnClickListener(v -> applyCrop());
                actions.addView(apply, new LinearLayout.LayoutParams(
                        0, dp(PilotTokens.touch(40)), 1f));
                Button restore = pill("还原框", false);
                restore.setContentDescription("还原裁剪框");
                // Puts the frame back to the centred frame for the current ratio, without touching
                // the image.
                restore.setOnClickListener(v -> { resetCrop(); stage.invalidate(); });
                LinearLayout.LayoutParams restoreParams = new LinearLayout.LayoutParams(
                        0, dp(PilotTokens.touch(40)), 1f);
                restoreParams.setMargins(dp(8), 0, 0, 0);
                actions.addView(restore, restoreParams);
                optionRow.addView(actions);
                break;
            }
            case TOOL_ROTATE: {
                LinearLayout row = horizontal();
                row.addView(weighted(pill("左转90°", false),
                        () -> transform(TRANSFORM_ROTATE_LEFT), 0));
                row.addView(weighted(pill("右转90°", false),
                        () -> transform(TRANSFORM_ROTATE_RIGHT), dp(8)));
                optionRow.addView(row);
                LinearLayout second = horizontal();
                LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(-1, -2);
                secondParams.setMargins(0, dp(8), 0, 0);
                second.setLayoutParams(secondParams);
                second.addView(weighted(pill("水平翻转", false),
                        () -> transform(TRANSFORM_FLIP_H), 0));
                second.addView(weighted(pill("垂直翻转", false),
                        () -> transform(TRANSFORM_FLIP_V), dp(8)));
                optionRow.addView(second);
                break;
            }
            case TOOL_TEXT: {
                buildTextOptions();
                break;
            }
            case TOOL_MOSAIC: {
                optionRow.addView(scrollRow(mosaicRow()), new LinearLayout.LayoutParams(-1, -2));
                break;
            }
            case TOOL_WATERMARK: {
                buildMarkOptions();
                break;
            }
            // During placement only cancel and confirm are shown; the text itself is dragged on
            // the stage.
            case TOOL_TEXT_PLACE: {
                LinearLayout row = horizontal();
                row.addView(weighted(pill("取消", false), () -> {
                    textAnchor = null;
                    setTool(TOOL_TEXT);
                }, 0));
                row.addView(weighted(pill("确定", true), this::stampText, dp(8)));
                optionRow.addView(row);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives the button an equal share of the row's width. A zero margin is used for the first
     * button in a row.
     */
    private View weighted(Button button, Runnable action, int leftMargin) {
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(PilotTokens.touch(40)), 1f);
        if (leftMargin > 0) params.setMargins(leftMargin, 0, 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * The first chip selects the free ratio. The rest come from EcomStudioOptions.ASPECTS, and
     * each key serves both as the label and as the cropKey value.
     */
    private LinearLayout cropRatioRow() {
        LinearLayout row = horizontal();
        row.addView(optionChip("原图", "free".equals(cropKey), () -> pickRatio("free")));
        for (EcomStudioOptions.Aspect aspect : EcomStudioOptions.ASPECTS) {
            row.addView(optionChip(aspect.key, aspect.key.equals(cropKey), () -> pickRatio(aspect.key)));
        }
        return row;
    }

    private LinearLayout mosaicRow() {
        LinearLayout row = horizontal();
        String[] labels = {"细", "中", "粗"};
        for (int i = 0; i < 3; i++) {
            String label = labels[i];
            boolean selected = i == mosaicIdx;
            // A copy of i is needed because a lambda can only capture an effectively final
            // variable. The chip sets mosaicIdx, which indexes MOSAIC_BLOCK.
            int k = i;
            row.addView(optionChip(label, selected, () -> {
                mosaicIdx = k;
                renderOptions();
            }));
        }
        return row;
    }

    /**
     * The content button shows the current text, or a prompt when it is empty. Placing needs
     * non-blank text.
     */
    private void buildTextOptions() {
        LinearLayout top = horizontal();
        top.setPadding(0, 0, 0, dp(8));
        Button content = pill(textContent.isEmpty() ? "输入文字" : textContent, false);
        content.setContentDescription("输入文字");
        content.setOnClickListener(v -> askContent(true));
        top.addView(content, new LinearLayout.LayoutParams(0, dp(PilotTokens.touch(40)), 1f));
        optionRow.addView(top);

        optionRow.addView(scrollRow(textStyleRow()),
                new LinearLayout.LayoutParams(-1, -2));

        LinearLayout place = horizontal();
        place.setPadding(0, dp(8), 0, 0);
        Button placeText = pill("放上", true);
        placeText.setContentDescription("放上文字");
        placeText.setOnClickListener(v -> {
            if (textContent.trim().isEmpty()) {
                toast("先输入文字");
                return;
            }
            // Placement starts at the image centre, in image pixels.
            textAnchor = new PointF(working.getWidth() / 2f, working.getHeight() / 2f);
            setTool(TOOL_TEXT_PLACE);
        });
        place.addView(placeText, new LinearLayout.LayoutParams(0, dp(PilotTokens.touch(40)), 1f));
        optionRow.addView(place);
    }

    /**
     * Size and colour chips write the indices that drawTextGhost and stampText read. Each one also
     * redraws the stage so the preview updates. The last chip toggles textWithBg.
     */
    private LinearLayout textStyleRow() {
        LinearLayout style = horizontal();
        String[] sizes = {"小", "中", "大"};
        for (int i = 0; i < 3; i++) {
            String size = sizes[i];
            boolean selected = i == textSizeIdx;
            int k = i;
            style.addView(optionChip(size, selected, () -> {
                textSizeIdx = k;
                renderOptions();
                stage.invalidate();
            }));
        }
        String[] colors = {"白", "黑", "绿", "红"};
        for (int i = 0; i < 4; i++) {
            String color = colors[i];
            boolean selected = i == textColorIdx;
            int k = i;
            style.addView(optionChip(color, selected, () -> {
                textColorIdx = k;
                renderOptions();
                stage.invalidate();
            }));
        }
        style.addView(optionChip("底色", textWithBg, () -> {
            textWithBg = !textWithBg;
            renderOptions();
            stage.invalidate();
        }));
        return style;
    }

    /**
     * Watermark size chips only rebuild the options, since nothing is previewed on the stage
     * before applying.
     */
    private void buildMarkOptions() {
        LinearLayout top = horizontal();
        top.setPadding(0, 0, 0, dp(8));
        Button content = pill(markContent.isEmpty() ? "输入文字" : markContent, false);
        content.setContentDescription("输入水印文字");
        content.setOnClickListener(v -> askContent(false));
        top.addView(content, new LinearLayout.LayoutParams(0, dp(PilotTokens.touch(40)), 1f));
        optionRow.addView(top);

        LinearLayout style = horizontal();
        String[] sizes = {"小", "中", "大"};
        for (int i = 0; i < 3; i++) {
            String size = sizes[i];
            boolean selected = i == markSizeIdx;
            int k = i;
            style.addView(optionChip(size, selected, () -> {
                markSizeIdx = k;
                renderOptions();
            }));
        }
        optionRow.addView(style);

        LinearLayout place = horizontal();
        place.setPadding(0, dp(8), 0, 0);
        Button stampAll = pill("放上", true);
        stampAll.setContentDescription("放上水印");
        stampAll.setOnClickListener(v -> applyWatermark());
        place.addView(stampAll, new LinearLayout.LayoutParams(0, dp(PilotTokens.touch(40)), 1f));
        optionRow.addView(place);
    }

    /**
     * Every option chip keeps the raised fill. Selection shows as a mint outline and mint text
     * instead of the line colour.
     */
    private TextView optionChip(String label, boolean selected, Runnable action) {
        TextView chip = text(label, 14, selected);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setTextColor(selected ? PilotTokens.MINT : PilotTokens.MUTED);
        // Outline = available but not chosen; selection = outline turns mint.
        chip.setBackground(round(PilotTokens.RAISED, 8,
                selected ? PilotTokens.MINT : PilotTokens.LINE, 1));
        chip.setPadding(dp(16), 0, dp(16), 0);
        chip.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(PilotTokens.touch(40)));
        params.setMargins(0, 0, dp(8), 0);
        chip.setLayoutParams(params);
        return chip;
    }

    // ---- Crop ----

    private void pickRatio(String key) {
        cropKey = key;
        resetCrop();
        renderOptions();
        if (stage != null) stage.invalidate();
    }

    /**
     * Asks EcomStudioCrop for a frame centred in the current image at the chosen ratio, as left,
     * top, right, bottom.
     */
    private void resetCrop() {
        if (working == null) return;
        float[] frame = EcomStudioCrop.centered(
                working.getWidth(), working.getHeight(), EcomStudioCrop.ratioOf(cropKey));
        crop.set(frame[0], frame[1], frame[2], frame[3]);
    }

    private boolean fitsInside(RectF next) {
        if (working == null) return false;
        return EcomStudioCrop.fits(
                new float[] {next.left, next.top, next.right, next.bottom},
                working.getWidth(), working.getHeight());
    }

    /**
     * Rounds the frame to whole pixels, clamps the origin inside the image and trims width and
     * height to what remains. Anything under 48 pixels on either side is rejected. Example: a
     * 1000×800 image with frame (900.4, 10, 1100, 500) gives left 900, top 10, width min(200, 100)
     * = 100 and height 490.
     */
    private void applyCrop() {
        if (working == null) return;
        int maxW = working.getWidth();
        int maxH = working.getHeight();
        int left = clampInt(Math.round(crop.left), 0, maxW - 1);
        int top = clampInt(Math.round(crop.top), 0, maxH - 1);
        int width = Math.min(Math.round(crop.width()), maxW - left);
        int height = Math.min(Math.round(crop.height()), maxH - top);
        if (width < 48 || height < 48) {
            toast("框太小了");
            return;
        }
        // The snapshot is taken only after validation, so a rejected frame leaves the undo list
        // unchanged.
        pushUndo();
        try {
            // The cut-out region becomes working. Passing true recentres the crop frame for the
            // new size.
            adoptCanvas(Bitmap.createBitmap(working, left, top, width, height), true);
        } catch (Exception ignored) {
            toast("裁不动这张图");
        }
    }

    // ---- Transform ----

    private static final int TRANSFORM_ROTATE_LEFT = 0;
    private static final int TRANSFORM_ROTATE_RIGHT = 1;
    private static final int TRANSFORM_FLIP_H = 2;
    private static final int TRANSFORM_FLIP_V = 3;

    /**
     * Redraws the whole bitmap through one matrix. createBitmap sizes the result from the
     * transformed bounds, so 90° turns swap width and height. The flips scale by -1 about the
     * image centre.
     */
    private void transform(int op) {
        if (working == null) return;
        Matrix matrix = new Matrix();
        switch (op) {
            case TRANSFORM_ROTATE_LEFT:
                matrix.postRotate(-90f);
                break;
            case TRANSFORM_ROTATE_RIGHT:
                matrix.postRotate(90f);
                break;
            case TRANSFORM_FLIP_H:
                matrix.postScale(-1f, 1f, working.getWidth() / 2f, working.getHeight() / 2f);
                break;
            default:
                matrix.postScale(1f, -1f, working.getWidth() / 2f, working.getHeight() / 2f);
                break;
        }
        pushUndo();
        try {
            adoptCanvas(Bitmap.createBitmap(working, 0, 0,
                    working.getWidth(), working.getHeight(), matrix, true), true);
        } catch (Exception ignored) {
            toast("转不动这张图");
        }
    }

    // ---- Mosaic ----

    private void applyMosaic() {
        if (working == null || mosaicRect == null) return;
        int maxW = working.getWidth();
        int maxH = working.getHeight();
        int left = clampInt(Math.round(mosaicRect.left), 0, maxW - 1);
        int top = clampInt(Math.round(mosaicRect.top), 0, maxH - 1);
        int width = Math.min(Math.round(mosaicRect.width()), maxW - left);
        int height = Math.min(Math.round(mosaicRect.height()), maxH - top);
        // Cleared before the size check, so a tiny drag leaves no overlay behind.
        mosaicRect = null;
        // Regions under 16 pixels on a side are skipped silently, before any undo snapshot is
        // taken.
        if (width < 16 || height < 16) return;

        int block = MOSAIC_BLOCK[clampInt(mosaicIdx, 0, MOSAIC_BLOCK.length - 1)];
        pushUndo();
        Bitmap patch = null;
        Bitmap mosaic = null;
        try {
            patch = Bitmap.createBitmap(working, left, top, width, height);
            mosaic = Bitmap.createScaledBitmap(patch,
                    Math.max(width / block, 1), Math.max(height / block, 1), false);
            // Draws straight into working, so this edit can be reverted only through the snapshot
            // pushed above.
            Canvas canvas = new Canvas(working);
            Paint paint = new Paint();
            paint.setFilterBitmap(false);
            paint.setAntiAlias(false);
            // Stretching the shrunk patch back without filtering gives the blocky look.
            canvas.drawBitmap(mosaic, new Rect(0, 0, mosaic.getWidth(), mosaic.getHeight()),
                    new Rect(left, top, left + width, top + height), paint);
        } catch (Exception ignored) {
            toast("这块打不了码");
        } finally {
            // createScaledBitmap can return patch itself, so mosaic is recycled only when it is a
            // separate object.
            if (mosaic != null && mosaic != patch) mosaic.recycle();
            if (patch != null) patch.recycle();
        }
        stage.invalidate();
    }

    // ---- Text ----

    private static int fgOf(int idx) {
        switch (idx) {
            case 1: return 0xFF141414;
            case 2: return PilotTokens.MINT;
            case 3: return 0xFFFF4D4F;
            default: return 0xFFFFFFFF;
        }
    }

    /**
     * Background box colour for the same index; fgOnBg picks the text colour drawn on it.
     */
    private static int bgOf(int idx) {
        switch (idx) {
            case 1: return 0xFFFFFFFF;
            case 2: return PilotTokens.MINT;
            case 3: return 0xFFE03131;
            default: return 0xFF141414;
        }
    }

    /**
     * Text colour on that box: a dark tone on the white box, a darker tone on mint, and white on
     * the dark and red boxes.
     */
    private static int fgOnBg(int idx) {
        switch (idx) {
            case 1: return 0xFF141414;
            case 2: return 0xFF0B0C0F;
            default: return 0xFFFFFFFF;
        }
    }

    /**
     * Commits the placed text at the anchor. The font size is working's width times TEXT_SCALE,
     * the same fraction the ghost preview uses scaled into view pixels. Afterwards it returns to
     * the text tool with the anchor cleared.
     */
    private void stampText() {
        if (working == null || textAnchor == null) return;
        String content = textContent.trim();
        if (content.isEmpty()) { toast("先输入文字"); return; }
        pushUndo();
        float fontSize = working.getWidth() * TEXT_SCALE[clampInt(textSizeIdx, 0, TEXT_SCALE.length - 1)];
        drawCaption(working, content, textAnchor.x, textAnchor.y, fontSize,
                textColorIdx, textWithBg);
        textAnchor = null;
        setTool(TOOL_TEXT);
        stage.invalidate();
    }

    // Draws the caption centered at cx,cy: on a rounded background box, or with a
    // drop shadow when there is no background.
    private void drawCaption(Bitmap target, String content, float cx, float cy,
                             float fontSize, int colorIdx, boolean withBg) {
        // The measured text width and the ascent/descent metrics size both the background box and
        // the baseline.
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        float textWidth = paint.measureText(content);
        // Padding scales with the font size: 60-pixel text gets 18 pixels horizontally and 13.5
        // pixels vertically.
        float padX = fontSize * 0.30f;
        float padY = padX * 0.75f;

        if (withBg) {
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(bgOf(colorIdx));
            // The corner radius follows the font size but stops at 40 pixels.
            float radius = Math.min(fontSize * 0.4f, 40f);
            float halfHeight = (paint.descent() - paint.ascent()) / 2f;
            canvas.drawRoundRect(new RectF(cx - textWidth / 2f - padX,
                    cy - halfHeight - padY,
                    cx + textWidth / 2f + padX,
                    cy + halfHeight + padY), radius, radius, bgPaint);
        } else {
            paint.setShadowLayer(Math.max(fontSize * 0.09f, 2f), 0,
                    fontSize * 0.045f, Color.argb(190, 0, 0, 0));
        }
        paint.setColor(withBg ? fgOnBg(colorIdx) : fgOf(colorIdx));
        // Shifting by half of ascent plus descent puts the text's vertical middle on cy, which
        // matches the box centred there.
        float baseline = cy - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(content, cx - textWidth / 2f, baseline, paint);
    }

    /**
     * Tiles the text across the whole image at -30° in low-alpha white. The canvas is rotated
     * about the centre, and the grid starts at -0.6 of the width and height and spans 2.2 times
     * each, so the rotated tiles still reach the corners. Rows and columns are each capped at 64.
     */
    private void applyWatermark() {
        if (working == null) return;
        String content = markContent.trim();
        if (content.isEmpty()) { toast("先输入文字"); return; }
        pushUndo();
        int width = working.getWidth();
        int height = working.getHeight();
        // For a 1000-pixel width at the medium size: 1000 × 0.065 × 0.8 = 52-pixel text.
        float fontSize = width * TEXT_SCALE[clampInt(markSizeIdx, 0, TEXT_SCALE.length - 1)] * 0.8f;
        Canvas canvas = new Canvas(working);
        canvas.save();
        canvas.rotate(-30f, width / 2f, height / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        paint.setColor(Color.argb(56, 255, 255, 255));
        paint.setShadowLayer(2f, 0, 1f, Color.argb(70, 0, 0, 0));
        // Steps between tiles grow with the font size. With 52-pixel text, the gap after each copy
        // is about 166 pixels and rows sit about 177 pixels apart.
        float xStep = paint.measureText(content) + fontSize * 3.2f;
        float yStep = fontSize * 3.4f;
        // Math.max keeps a zero step from dividing by zero, and the counts are rounded up.
        int cols = (int) Math.ceil(width * 2.2f / Math.max(xStep, 1f));
        int rows = (int) Math.ceil(height * 2.2f / Math.max(yStep, 1f));
        for (int row = 0; row < Math.min(rows, 64); row++) {
            for (int col = 0; col < Math.min(cols, 64); col++) {
                canvas.drawText(content,
                        -width * 0.6f + col * xStep,
                        -height * 0.6f + row * yStep,
                        paint);
            }
        }
        canvas.restore();
        stage.invalidate();
    }

    // ---- Undo ----

    private void pushUndo() {
        if (working == null) return;
        try {
            undo.add(working.copy(Bitmap.Config.ARGB_8888, true));
        } catch (Exception ignored) {
            return;
        }
        while (undo.size() > UNDO_MAX) {
            Bitmap evicted = undo.remove(0);
            if (evicted != null && evicted != original) evicted.recycle();
        }
    }

    /**
     * Pops the newest snapshot, makes it working and resets the crop frame for its size. The
     * replaced image is not stored anywhere, so an undo cannot be redone.
     */
    private void undoOnce() {
        if (undo.isEmpty()) {
            toast("没有可撤销的步骤");
            return;
        }
        Bitmap previous = undo.remove(undo.size() - 1);
        if (previous == null) return;
        adoptCanvas(previous, true);
    }

    /**
     * Returns to a fresh copy of original, so later in-place edits never draw on original itself.
     * The current state is snapshotted first, making the reset undoable, unless working already is
     * original.
     */
    private void resetAll() {
        if (original == null) return;
        if (working != original) pushUndo();
        Bitmap fresh = original.copy(Bitmap.Config.ARGB_8888, true);
        adoptCanvas(fresh != null ? fresh : original, true);
    }

    /**
     * The one place where working is swapped for another bitmap; it refreshes the crop frame,
     * title and stage. A null bitmap is ignored and the current image stays.
     */
    private void adoptCanvas(Bitmap next, boolean resetCrop) {
        if (next == null) return;
        working = next;
        if (resetCrop) resetCrop();
        updateTitle();
        if (stage != null) stage.invalidate();
    }

    // ---- Save / close ----

    private void save() {
        if (busy || working == null) return;
        busy = true;
        updateSaveButton();
        // The encode thread reads a copy, so it encodes working as it was when save was tapped,
        // while later edits draw into working itself.
        Bitmap output = working.copy(Bitmap.Config.ARGB_8888, false);
        new Thread(() -> {
            byte[] bytes = null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                output.compress(Bitmap.CompressFormat.PNG, 100, out);
                bytes = out.toByteArray();
            } catch (Exception ignored) {
            }
            // An effectively final copy of bytes, so the posted lambda can capture it.
            byte[] result = bytes;
            handler.post(() -> {
                busy = false;
                // A cancel or back while encoding closed the editor: the edit is abandoned.
                if (!dialog.isShowing()) return;
                // Null or empty bytes mean compression failed. The editor stays open and the
                // button is re-enabled for another try.
                if (result == null || result.length == 0) {
                    updateSaveButton();
                    toast("没存成，再试一次");
                    return;
                }
                // Closes the dialog and frees the snapshots before the callback runs.
                dismiss();
                done.run(result);
            });
        }).start();
    }

    /**
     * Recycles each undo snapshot that is not original and not already recycled, then closes the
     * dialog if it is still showing.
     */
    private void dismiss() {
        for (Bitmap bitmap : undo) {
            if (bitmap != null && bitmap != original && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        undo.clear();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private void toast(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One single-line prompt serves both the caption and the watermark; forText picks which field
     * is prefilled and written. The value is trimmed on confirm, and cancelling leaves the field
     * as it was.
     */
    private void askContent(boolean forText) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextSize(PilotTokens.sp(15));
        input.setTextColor(PilotTokens.TEXT);
        input.setHintTextColor(PilotTokens.MUTED);
        input.setBackground(round(PilotTokens.RAISED, 8, PilotTokens.LINE, 1));
        input.setPadding(dp(16), dp(12), dp(16), dp(12));
        input.setMinimumHeight(dp(PilotTokens.touch(44)));
        input.setText(forText ? textContent : markContent);
        // Puts the cursor at the end of the prefilled text.
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(activity)
                .setTitle(forText ? "文字内容" : "水印文字")
                .setView(input)
                .setPositiveButton("确定", (dialog, which) -> {
                    String value = input.getText().toString().trim();
                    if (forText) textContent = value;
                    else markContent = value;
                    renderOptions();
                    if (stage != null) stage.invalidate();
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    // ---- Canvas layout / touch ----

    private final class Stage extends View {

        /**
         * Focusable canvas view. As an inner class, it reads tool, crop, mosaicRect and textAnchor
         * straight from the editor.
         */
        private Stage() {
            super(activity);
            setFocusable(true);
        }

        /**
         * Letterboxes working into the view. The smaller of the two scale ratios keeps the whole
         * image visible, and the leftover space is split evenly. A 1000×500 image in a 400×400
         * view scales by 0.4 to 400×200, with its top at 100. Before layout it returns an empty
         * rectangle.
         */
        private RectF fit() {
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            if (working == null || viewWidth <= 0 || viewHeight <= 0) return new RectF();
            float imageWidth = working.getWidth();
            float imageHeight = working.getHeight();
            float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            float drawWidth = imageWidth * scale;
            float drawHeight = imageHeight * scale;
            float left = (viewWidth - drawWidth) / 2f;
            float top = (viewHeight - drawHeight) / 2f;
            return new RectF(left, top, left + drawWidth, top + drawHeight);
        }

        /**
         * Image-to-view factor taken from fit. It is 1 before layout, so the mappings stay finite.
         */
        private float viewScale() {
            RectF frame = fit();
            if (frame.width() <= 0 || working == null) return 1f;
            return frame.width() / working.getWidth();
        }

        /**
         * Scales an image-pixel rectangle and offsets it by the letterbox origin.
         */
        private RectF mapToView(RectF imageRect) {
            RectF frame = fit();
            float scale = viewScale();
            return new RectF(
                    frame.left + imageRect.left * scale, frame.top + imageRect.top * scale,
                    frame.left + imageRect.right * scale, frame.top + imageRect.bottom * scale);
        }

        /**
         * Inverse of mapToView for the x axis. Results can fall outside the image, so callers
         * clamp them. In the fit example, view x 200 maps to image x 500.
         */
        private float toImageX(float viewX) {
            RectF frame = fit();
            float scale = viewScale();
            return scale <= 0 ? 0 : (viewX - frame.left) / scale;
        }

        private float toImageY(float viewY) {
            RectF frame = fit();
            float scale = viewScale();
            return scale <= 0 ? 0 : (viewY - frame.top) / scale;
        }

        /**
         * Draws the letterboxed image, then only the overlay for the active tool.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFF0C0C0E);
            if (working == null) return;
            RectF frame = fit();
            if (frame.width() <= 0) return;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(working, null, frame, paint);

            if (tool == TOOL_CROP) drawCropOverlay(canvas, frame);
            if (tool == TOOL_MOSAIC && mosaicRect != null) drawMosaicOverlay(canvas);
            if (tool == TOOL_TEXT_PLACE && textAnchor != null) drawTextGhost(canvas);
        }

        /**
         * Shades the four bands between the frame and the image edges, then draws the white
         * outline, the rule-of-thirds lines and an L-shaped mint handle at each corner, 24 dp per
         * arm.
         */
        private void drawCropOverlay(Canvas canvas, RectF frame) {
            RectF box = mapToView(crop);
            Paint shade = new Paint();
            shade.setColor(0x8C000000);
            canvas.drawRect(frame.left, frame.top, frame.right, box.top, shade);
            canvas.drawRect(frame.left, box.bottom, frame.right, frame.bottom, shade);
            canvas.drawRect(frame.left, box.top, box.left, box.bottom, shade);
            canvas.drawRect(box.right, box.top, frame.right, box.bottom, shade);

            Paint frameStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            frameStroke.setStyle(Paint.Style.STROKE);
            frameStroke.setStrokeWidth(dp(2));
            frameStroke.setColor(0xFFFFFFFF);
            canvas.drawRect(box, frameStroke);

            Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
            grid.setStrokeWidth(dp(1));
            grid.setColor(0x59FFFFFF);
            for (int i = 1; i <= 2; i++) {
                float gx = box.left + box.width() * i / 3f;
                float gy = box.top + box.height() * i / 3f;
                canvas.drawLine(gx, box.top, gx, box.bottom, grid);
                canvas.drawLine(box.left, gy, box.right, gy, grid);
            }

            Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
            handle.setStrokeWidth(dp(4));
            handle.setColor(PilotTokens.MINT);
            float length = dp(24);
            canvas.drawLine(box.left, box.top, box.left + length, box.top, handle);
            canvas.drawLine(box.left, box.top, box.left, box.top + length, handle);
            canvas.drawLine(box.right, box.top, box.right - length, box.top, handle);
            canvas.drawLine(box.right, box.top, box.right, box.top + length, handle);
            canvas.drawLine(box.left, box.bottom, box.left + length, box.bottom, handle);
            canvas.drawLine(box.left, box.bottom, box.left, box.bottom - length, handle);
            canvas.drawLine(box.right, box.bottom, box.right - length, box.bottom, handle);
            canvas.drawLine(box.right, box.bottom, box.right, box.bottom - length, handle);
        }

        private void drawMosaicOverlay(Canvas canvas) {
            RectF box = mapToView(mosaicRect);
            Paint fill = new Paint();
            fill.setColor(0x4DFFFFFF);
            canvas.drawRect(box, fill);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(dp(2));
            stroke.setColor(PilotTokens.MINT);
            canvas.drawRect(box, stroke);
        }

        /**
         * Preview outline of the text at the anchor. It uses stampText's size multiplied by
         * viewScale into view pixels, and is drawn as a stroke without a background box.
         */
        private void drawTextGhost(Canvas canvas) {
            RectF frame = fit();
            float scale = viewScale();
            float fontSize = working.getWidth()
                    * TEXT_SCALE[clampInt(textSizeIdx, 0, TEXT_SCALE.length - 1)] * scale;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(fontSize);
            paint.setColor(textColorIdx == 0 ? 0xFFFFFFFF : textColorIdx == 1 ? 0xFF141414 : PilotTokens.MINT);
            paint.setAlpha(220);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            float textWidth = paint.measureText(textContent);
            float x = frame.left + textAnchor.x * scale;
            // Converts the anchor to view pixels and shifts by half of ascent plus descent,
            // matching how drawCaption centres text vertically.
            float y = frame.top + textAnchor.y * scale - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(textContent, x - textWidth / 2f, y, paint);
        }

        /**
         * Routes touches by tool; rotate, text options and watermark ignore the stage. Returning
         * false on a down event means this view receives no more events from that gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (working == null) return false;
            if (tool == TOOL_CROP) return onCropTouch(event);
            if (tool == TOOL_MOSAIC) return onMosaicTouch(event);
            if (tool == TOOL_TEXT_PLACE) return onTextTouch(event);
            return false;
        }

        /**
         * Corners take priority over moving. A down within 28 dp of a corner on both axes grabs
         * that corner, tested in the order top-left, top-right, bottom-left, bottom-right.
         * Otherwise a down inside the frame grabs the whole frame, and a down outside both returns
         * false.
         */
        private boolean onCropTouch(MotionEvent event) {
            RectF box = mapToView(crop);
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    int slop = dp(28);
                    cropCorner = GRAB_NONE;
                    float[] cornersX = {box.left, box.right, box.left, box.right};
                    float[] cornersY = {box.top, box.top, box.bottom, box.bottom};
                    for (int i = 0; i < 4; i++) {
                        if (Math.abs(x - cornersX[i]) <= slop && Math.abs(y - cornersY[i]) <= slop) {
                            cropCorner = i;
                            break;
                        }
                    }
                    if (cropCorner == GRAB_NONE && box.contains(x, y)) cropCorner = GRAB_MOVE;
                    cropGrabX = x;
                    cropGrabY = y;
                    // Snapshot of the frame at touch-down; every move is computed from it and the
                    // total finger travel.
                    cropStart.set(crop);
                    return cropCorner != GRAB_NONE;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (cropCorner == GRAB_NONE) return false;
                    float maxW = working.getWidth();
                    float maxH = working.getHeight();
                    if (cropCorner == GRAB_MOVE) {
                        float scale = viewScale();
                        if (scale <= 0) return false;
                        // Finger travel is divided by viewScale to turn view pixels into image
                        // pixels. EcomStudioCrop.move also receives the image size as the bounds.
                        float[] moved = EcomStudioCrop.move(
                                new float[] {cropStart.left, cropStart.top, cropStart.right, cropStart.bottom},
                                (x - cropGrabX) / scale, (y - cropGrabY) / scale, maxW, maxH);
                        crop.set(moved[0], moved[1], moved[2], moved[3]);
                    } else {
                        resizeCrop(cropCorner, toImageX(x), toImageY(y));
                    }
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cropCorner = GRAB_NONE;
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Passes the start frame, the grabbed corner index, the finger position in image pixels,
         * the ratio and the image size to EcomStudioCrop.resize, then adopts the frame it returns.
         */
        private void resizeCrop(int corner, float imageX, float imageY) {
            float[] resized = EcomStudioCrop.resize(
                    new float[] {cropStart.left, cropStart.top, cropStart.right, cropStart.bottom},
                    corner, imageX, imageY, EcomStudioCrop.ratioOf(cropKey),
                    working.getWidth(), working.getHeight());
            crop.set(resized[0], resized[1], resized[2], resized[3]);
        }

        /**
         * The rectangle grows to include every point touched, so moving back toward the start does
         * not shrink it. On release or cancel, it is converted to image pixels, clamped to the
         * image and applied at once.
         */
        private boolean onMosaicTouch(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mosaicRect = new RectF(x, y, x, y);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mosaicRect == null) return false;
                    mosaicRect.set(
                            Math.min(mosaicRect.left, x), Math.min(mosaicRect.top, y),
                            Math.max(mosaicRect.right, x), Math.max(mosaicRect.bottom, y));
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (mosaicRect == null) return false;
                    float left = clampFloat(toImageX(mosaicRect.left), 0, working.getWidth());
                    float top = clampFloat(toImageY(mosaicRect.top), 0, working.getHeight());
                    float right = clampFloat(toImageX(mosaicRect.right), 0, working.getWidth());
                    float bottom = clampFloat(toImageY(mosaicRect.bottom), 0, working.getHeight());
                    mosaicRect.set(left, top, right, bottom);
                    applyMosaic();
                    return true;
                }
                default:
                    return false;
            }
        }

        /**
         * Down and move both jump the anchor to the finger, clamped to the image. The text centre
         * therefore follows the finger itself rather than keeping an offset from where it was
         * grabbed.
         */
        private boolean onTextTouch(MotionEvent event) {
            if (textAnchor == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    textAnchor.set(
                            clampFloat(toImageX(event.getX()), 0, working.getWidth()),
                            clampFloat(toImageY(event.getY()), 0, working.getHeight()));
                    invalidate();
                    return true;
                default:
                    return false;
            }
        }
    }

    // ---- Small view helpers ----

    private LinearLayout vertical() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout horizontal() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Wraps a row so chips beyond the screen width can be scrolled sideways, without a scroll bar.
     */
    private HorizontalScrollView scrollRow(LinearLayout content) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(content);
        return scroll;
    }

    /**
     * Clears the minimum heights and removes the state animator, so the button keeps the height
     * its layout params give and has no default press elevation.
     */
    private Button pill(String label, boolean primary) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(PilotTokens.sp(14));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? PilotTokens.ON_ACCENT : PilotTokens.TEXT);
        button.setBackground(round(primary ? PilotTokens.MINT : PilotTokens.RAISED,
                12, primary ? 0 : PilotTokens.LINE, primary ? 0 : 1));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setSingleLine(true);
        button.setEllipsize(null);
        button.setStateListAnimator(null);
        return button;
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value == null ? "" : value);
        view.setTextSize(PilotTokens.sp(sp));
        view.setTextColor(PilotTokens.TEXT);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * A stroke is added only for a positive width. The radius goes through PilotTokens.radius
     * before the dp conversion.
     */
    private GradientDrawable round(int fill, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(fill);
        shape.setCornerRadius(dp(PilotTokens.radius(radiusDp)));
        if (strokeDp > 0) shape.setStroke(dp(strokeDp), stroke);
        return shape;
    }

    /**
     * Adding 0.5 before the cast rounds to nearest: 8 dp at density 2.625 gives 21 pixels.
     */
    private int dp(int value) {
        return (int) (value * density + 0.5f);
    }

    private static int clampInt(int value, int low, int high) {
        return value < low ? low : (value > high ? high : value);
    }

    /**
     * Returns low when the range is inverted, as happens when the upper bound is below zero.
     */
    private static float clampFloat(float value, float low, float high) {
        if (high < low) return low;
        return value < low ? low : (value > high ? high : value);
    }
}
