/*
 * Builds the app's styled Android views: text labels, icon buttons, bottom-navigation items,
 * drawer rows, bottom-sheet choice rows, segmented toggles and text inputs, all sized and colored
 * from PilotTokens. The Context, size conversion, rounded backgrounds, status icons, LinearLayout
 * containers and some layout params all come from the Host passed to the constructor, and the
 * class keeps no other state. The larger builders are assembled from the basic text and muted
 * helpers. Clicks call Runnables supplied by the caller, except bottom-navigation taps, which are
 * handed to the host.
 */
package com.bellato.codexcontrol.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class PilotWidgets {
    /**
     * Callbacks the widget factory depends on. Every PilotTokens size goes through dp before it is
     * used as a pixel value for padding, radii or layout params.
     */
    public interface Host {
        Context ctx();
        int dp(int value);
        GradientDrawable roundShape(int fillColor, int radius, int strokeColor, int strokeWidth);
        ImageView computerStatusIcon(boolean online);
        LinearLayout vertical();
        LinearLayout horizontal();
        LinearLayout.LayoutParams fixedParams(int widthDp, int heightDp);
        LinearLayout.LayoutParams compactActionParams();
        /**
         * Takes a nav item's action rather than having the item run it, so the host decides how
         * and when that action executes.
         */
        void runBottomNavigation(Runnable action);
    }

    /**
     * The host is the only field, and every builder reaches its context and drawables through it.
     */
    private final Host host;

    public PilotWidgets(Host host) {
        this.host = host;
    }

    private Context ctx() {
        return host.ctx();
    }

    private int dp(int value) {
        return host.dp(value);
    }

    /**
     * Base text factory that the other text builders start from. Callers change the color or
     * padding afterwards, so those settings override the defaults set here. The size goes through
     * PilotTokens.sp before setTextSize, and line spacing is a pure multiplier with no extra added
     * spacing.
     */
    public TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(ctx());
        view.setText(value);
        view.setTextSize(PilotTokens.sp(sizeSp));
        view.setTextColor(PilotTokens.TEXT);
        view.setLineSpacing(0f, PilotTokens.TEXT_LINE_SPACING);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Same as text but never bold, with the color switched to MUTED.
     */
    public TextView muted(String value, int sizeSp) {
        TextView view = text(value, sizeSp, false);
        view.setTextColor(PilotTokens.MUTED);
        return view;
    }

    /**
     * Icon tinted with the TEXT color and centered without scaling, on a rounded RAISED background
     * with a stroke width of zero, so it has no outline.
     */
    public ImageButton iconButton(int resId) {
        ImageButton button = new ImageButton(ctx());
        button.setImageResource(resId);
        button.setColorFilter(PilotTokens.TEXT);
        button.setScaleType(ImageView.ScaleType.CENTER);
        int pad = dp(PilotTokens.SIZE_ICON_BUTTON_PADDING);
        button.setPadding(pad, pad, pad, pad);
        button.setBackground(host.roundShape(PilotTokens.RAISED, dp(PilotTokens.SIZE_ICON_BUTTON_RADIUS), 0, 0));
        return button;
    }

    /**
     * Builds a vertical column with the icon above the label. The active flag makes both the icon
     * and the label HERO_TEXT and makes the label bold; inactive items use HERO_MUTED and regular
     * weight.
     */
    public View navItem(int resId, String label, boolean active, Runnable action) {
        LinearLayout item = host.vertical();
        item.setGravity(Gravity.CENTER);
        ImageButton icon = new ImageButton(ctx());
        icon.setImageResource(resId);
        icon.setColorFilter(active ? PilotTokens.HERO_TEXT : PilotTokens.HERO_MUTED);
        icon.setBackgroundColor(Color.TRANSPARENT);
        // The right padding is a fixed 8 dp and the bottom padding is zero; only the left and top
        // padding come from tokens.
        icon.setPadding(dp(PilotTokens.SIZE_NAV_ICON_PAD_LEFT), dp(PilotTokens.SIZE_NAV_ICON_PAD_TOP), dp(8), 0);
        icon.setContentDescription(label);
        item.addView(icon, new LinearLayout.LayoutParams(dp(PilotTokens.SIZE_NAV_ICON_WIDTH), dp(PilotTokens.SIZE_NAV_ICON_HEIGHT)));
        TextView text = text(label, PilotTokens.SIZE_NAV_LABEL_SP, active);
        text.setTextColor(active ? PilotTokens.HERO_TEXT : PilotTokens.HERO_MUTED);
        text.setGravity(Gravity.CENTER);
        // -1 is MATCH_PARENT, so the label spans the item's width and has a fixed height.
        item.addView(text, new LinearLayout.LayoutParams(-1, dp(PilotTokens.SIZE_NAV_LABEL_HEIGHT)));
        // An ImageButton is clickable by default and would take taps over the icon. Turning that
        // off lets those taps reach the item's click listener.
        icon.setClickable(false);
        icon.setFocusable(false);
        text.setClickable(false);
        item.setContentDescription(label);
        item.setOnClickListener(view -> host.runBottomNavigation(action));
        // Fades the whole item on press and restores full opacity on release or cancel. It returns
        // false so the event keeps going and the click listener still fires.
        item.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().alpha(PilotTokens.SIZE_NAV_PRESS_ALPHA).setDuration(PilotTokens.SIZE_NAV_PRESS_DOWN_MS).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().alpha(1f).setDuration(PilotTokens.SIZE_NAV_PRESS_UP_MS).start();
                    break;
            }
            return false;
        });
        return item;
    }

    public LinearLayout.LayoutParams navParams() {
        // Zero width with weight 1 and WRAP_CONTENT height, so every nav item in the row gets an
        // equal share of the width.
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    public TextView sectionLabel(String value) {
        TextView view = muted(value, PilotTokens.SIZE_SECTION_LABEL_SP);
        view.setPadding(0, dp(PilotTokens.SIZE_SECTION_LABEL_PAD_TOP), 0, dp(PilotTokens.SIZE_SECTION_LABEL_PAD_BOTTOM));
        return view;
    }

    public TextView sheetSection(String value) {
        TextView view = muted(value, PilotTokens.SIZE_SHEET_SECTION_SP);
        view.setPadding(0, dp(PilotTokens.SIZE_SHEET_SECTION_PAD_TOP), 0, dp(PilotTokens.SIZE_SHEET_SECTION_PAD_BOTTOM));
        return view;
    }

    /**
     * Builds a row whose shape depends on sub. When sub is non-empty, a muted hint sits above a
     * bold title. When sub is empty ("", "Home"), only a regular-weight title is shown. sub must
     * be non-null because its length is read.
     */
    public View drawerRow(String sub, String main, Runnable action) {
        LinearLayout row = host.vertical();
        row.setPadding(dp(PilotTokens.SIZE_DRAWER_ROW_PAD_H), dp(PilotTokens.SIZE_DRAWER_ROW_PAD_V), dp(PilotTokens.SIZE_DRAWER_ROW_PAD_H), dp(PilotTokens.SIZE_DRAWER_ROW_PAD_V));
        TextView mainView = text(main, PilotTokens.SIZE_DRAWER_ROW_TITLE_SP, sub.length() > 0);
        mainView.setSingleLine(true);
        if (sub.length() > 0) {
            // The hint size is a literal 11 rather than a token.
            TextView subView = muted(sub, 11);
            subView.setPadding(0, 0, 0, dp(PilotTokens.SIZE_DRAWER_ROW_HINT_PAD_BOTTOM));
            row.addView(subView);
        }
        row.addView(mainView);
        // The tap runs the action directly, not through the host.
        row.setOnClickListener(view -> action.run());
        return row;
    }

    /**
     * Convenience overload with no trailing control.
     */
    public View sheetChoice(String title, String desc, boolean checked, Runnable action) {
        return sheetChoice(title, desc, checked, action, null);
    }

    /**
     * Shared by both sheet-row builders: the title wraps to at most two lines and ends in an
     * ellipsis.
     */
    private static void sheetRowTitle(TextView titleView) {
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** Bottom-sheet choice row with a two-line title and an optional trailing control. */
    public View sheetChoice(String title, String desc, boolean checked, Runnable action, View trailing) {
        // Layout: a vertical panel holds the horizontal row and a divider below it. The row holds
        // the text body, then the optional trailing view, then the marker.
        LinearLayout panel = host.vertical();
        LinearLayout row = host.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(PilotTokens.SIZE_SHEET_ROW_MIN_HEIGHT));
        row.setPadding(dp(PilotTokens.SIZE_SHEET_ROW_PAD_H), dp(PilotTokens.SIZE_SHEET_ROW_PAD_V), dp(PilotTokens.SIZE_SHEET_ROW_PAD_H), dp(PilotTokens.SIZE_SHEET_ROW_PAD_V));
        LinearLayout body = host.vertical();
        TextView titleView = text(title, PilotTokens.SIZE_SHEET_ROW_TITLE_SP, true);
        sheetRowTitle(titleView);
        TextView descView = muted(desc, PilotTokens.SIZE_SHEET_ROW_SUB_SP);
        descView.setSingleLine(true);
        descView.setPadding(0, dp(PilotTokens.SIZE_SHEET_ROW_SUB_PAD_TOP), 0, 0);
        body.addView(titleView);
        body.addView(descView);
        // The body takes all width left over, so the trailing control and the fixed-size marker
        // keep their sizes however long the title is.
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        if (trailing != null) {
            row.addView(trailing, host.compactActionParams());
        }
        // A check mark in MINT means the row is selected; a muted chevron means it is not.
        TextView mark = text(checked ? "✓" : "›", PilotTokens.SIZE_SHEET_MARKER_SP, true);
        mark.setGravity(Gravity.CENTER);
        mark.setTextColor(checked ? PilotTokens.MINT : PilotTokens.MUTED);
        row.addView(mark, host.fixedParams(PilotTokens.SIZE_SHEET_MARKER_WIDTH, PilotTokens.SIZE_SHEET_MARKER_HEIGHT));
        panel.addView(row, new LinearLayout.LayoutParams(-1, -2));
        View line = new View(ctx());
        line.setBackgroundColor(PilotTokens.LINE);
        panel.addView(line, new LinearLayout.LayoutParams(-1, dp(PilotTokens.SIZE_SHEET_DIVIDER_HEIGHT)));
        // The layout params are set on the panel itself, so a caller can add it without params and
        // still get full width and the bottom margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(PilotTokens.SIZE_SHEET_BOX_MARGIN_BOTTOM));
        panel.setLayoutParams(lp);
        // Both the row and the panel run the action. The divider is not clickable, so a tap on it
        // falls through to the panel.
        row.setOnClickListener(view -> action.run());
        panel.setOnClickListener(view -> action.run());
        return panel;
    }

    /**
     * Convenience overload with no trailing control.
     */
    public View nodeSheetChoice(String title, String desc, boolean checked, JSONObject node, Runnable action) {
        return nodeSheetChoice(title, desc, checked, node, action, null);
    }

    /** Desktop node row: shows desktop health and an optional trailing control. */
    public View nodeSheetChoice(String title, String desc, boolean checked, JSONObject node, Runnable action, View trailing) {
        LinearLayout panel = host.vertical();
        LinearLayout row = host.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout body = host.vertical();
        LinearLayout titleRow = host.horizontal();
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = text(title, PilotTokens.SIZE_NODE_ROW_TITLE_SP, true);
        titleView.setTextColor(PilotTokens.TEXT);
        sheetRowTitle(titleView);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        // A null node or a missing key reads as false. If health is known, the chip says "在线" or
        // "离线" depending on online. If not, it says "未检测" when the probe failed and "检测中"
        // otherwise. Example: {"desktop_probe_failed":true} gives "未检测" on a RAISED chip.
        boolean checkedHealth = node != null && node.optBoolean("desktop_health_known", false);
        boolean online = node != null && node.optBoolean("desktop_online", false);
        boolean probeFailed = node != null && node.optBoolean("desktop_probe_failed", false);
        TextView state = text(!checkedHealth ? (probeFailed ? "未检测" : "检测中") : (online ? "在线" : "离线"), PilotTokens.SIZE_NODE_ROW_STATUS_SP, true);
        // MINT text, the active chip background and the online icon all need both health known and
        // online, so an online flag with unknown health still shows as muted.
        state.setTextColor(checkedHealth && online ? PilotTokens.MINT : PilotTokens.MUTED);
        state.setPadding(dp(PilotTokens.SIZE_NODE_STATUS_PAD_LEFT), dp(PilotTokens.SIZE_NODE_STATUS_PAD_TOP), dp(PilotTokens.SIZE_NODE_STATUS_PAD_RIGHT), dp(PilotTokens.SIZE_NODE_STATUS_PAD_BOTTOM));
        state.setBackground(host.roundShape(checkedHealth && online ? PilotTokens.CHIP_ACTIVE_BG : PilotTokens.RAISED, dp(PilotTokens.SIZE_NODE_STATUS_RADIUS), 0, 0));
        titleRow.addView(state, new LinearLayout.LayoutParams(-2, -2));
        titleRow.addView(host.computerStatusIcon(checkedHealth && online), host.fixedParams(PilotTokens.SIZE_NODE_STATUS_ICON, PilotTokens.SIZE_NODE_STATUS_ICON));
        body.addView(titleRow);
        TextView sub = muted(desc, PilotTokens.SIZE_NODE_ROW_SUB_SP);
        sub.setPadding(0, dp(PilotTokens.SIZE_NODE_ROW_SUB_PAD_TOP), 0, dp(PilotTokens.SIZE_NODE_ROW_SUB_PAD_BOTTOM));
        body.addView(sub);
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        if (trailing != null) {
            row.addView(trailing, host.compactActionParams());
        }

        TextView mark = text(checked ? "✓" : "›", PilotTokens.SIZE_SHEET_MARKER_SP, true);
        mark.setGravity(Gravity.CENTER);
        mark.setTextColor(checked ? PilotTokens.MINT : PilotTokens.MUTED);
        row.addView(mark, host.fixedParams(PilotTokens.SIZE_SHEET_MARKER_WIDTH, PilotTokens.SIZE_NODE_MARKER_HEIGHT));

        panel.addView(row, new LinearLayout.LayoutParams(-1, -2));
        View line = new View(ctx());
        line.setBackgroundColor(PilotTokens.LINE);
        panel.addView(line, new LinearLayout.LayoutParams(-1, dp(PilotTokens.SIZE_SHEET_DIVIDER_HEIGHT)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(PilotTokens.SIZE_SHEET_BOX_MARGIN_BOTTOM));
        panel.setLayoutParams(lp);
        row.setOnClickListener(v -> action.run());
        panel.setOnClickListener(v -> action.run());
        return panel;
    }

    /**
     * Equal-width segment (zero width, weight 1) with a fixed height and a right margin of
     * SIZE_SEGMENT_GAP. The last segment in a row gets the same margin.
     */
    public TextView segment(String title, boolean active) {
        TextView view = text(title, PilotTokens.SIZE_SEGMENT_SP, true);
        view.setGravity(Gravity.CENTER);
        applySegmentState(view, active);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(PilotTokens.SIZE_SEGMENT_HEIGHT), 1);
        params.setMargins(0, 0, dp(PilotTokens.SIZE_SEGMENT_GAP), 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Can be called again later to switch a segment between active and inactive. A null view is
     * ignored. Each call sets a new rounded drawable with a hairline LINE stroke.
     */
    public void applySegmentState(TextView view, boolean active) {
        if (view == null) {
            return;
        }
        view.setTextColor(active ? PilotTokens.MINT : PilotTokens.MUTED);
        view.setBackground(host.roundShape(active ? PilotTokens.CHIP_ACTIVE_BG : PilotTokens.RAISED, dp(PilotTokens.SIZE_SEGMENT_RADIUS), PilotTokens.LINE, PilotTokens.STROKE_HAIRLINE));
    }

    /**
     * Input on a rounded RAISED background with a hairline border and a muted hint.
     */
    public EditText automationInput(String hint, boolean multiline) {
        EditText input = new EditText(ctx());
        input.setHint(hint);
        input.setTextSize(PilotTokens.SIZE_INPUT_SP);
        input.setTextColor(PilotTokens.TEXT);
        input.setHintTextColor(PilotTokens.MUTED);
        input.setPadding(dp(PilotTokens.SIZE_INPUT_PAD_H), dp(PilotTokens.SIZE_INPUT_PAD_V), dp(PilotTokens.SIZE_INPUT_PAD_H), dp(PilotTokens.SIZE_INPUT_PAD_V));
        input.setBackground(host.roundShape(PilotTokens.RAISED, dp(PilotTokens.SIZE_INPUT_RADIUS), PilotTokens.LINE, PilotTokens.STROKE_HAIRLINE));
        // Single-line unless multiline is set. Multiline fields start typing at the top-left and
        // grow between the minimum and maximum line counts.
        input.setSingleLine(!multiline);
        if (multiline) {
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setMinLines(PilotTokens.SIZE_INPUT_MIN_LINES);
            input.setMaxLines(PilotTokens.SIZE_INPUT_MAX_LINES);
        }
        return input;
    }
}
