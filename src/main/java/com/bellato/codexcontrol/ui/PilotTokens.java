/*
 * Holds the app's shared UI design constants. These are fixed numbers for spacing, text sizes,
 * corners and component sizes, plus status colours that never change. A palette of public static
 * colour ints is overwritten in place by apply(boolean) to switch between a dark set and a light
 * set. The palette fields start with the same values that apply(true) assigns, so code that reads
 * them before any apply call sees the dark set. The fields are primitive ints, so a reader gets
 * the value current when it reads and keeps it afterwards; views built before a switch show old
 * colours until their code reads the fields again.
 */
package com.bellato.codexcontrol.ui;

import android.graphics.Color;

public final class PilotTokens {

    /**
     * Spacing steps grow from 4 to 32; they are raw numbers, and nothing in this class scales
     * them.
     */
    public static final int SPACE_XS = 4;
    public static final int SPACE_S = 8;
    public static final int SPACE_M = 12;
    public static final int SPACE_L = 16;
    public static final int SPACE_XL = 24;
    public static final int SPACE_XXL = 32;

    /**
     * Text sizes rise from 11 to 22; TEXT_LABEL's 13 is the same number as several later SIZE_*_SP
     * values, such as SIZE_SHEET_SECTION_SP and SIZE_SECTION_LABEL_SP.
     */
    public static final int TEXT_MICRO = 11;
    public static final int TEXT_CAPTION = 12;
    public static final int TEXT_LABEL = 13;
    public static final int TEXT_BODY = 15;
    public static final int TEXT_TITLE = 17;
    public static final int TEXT_DISPLAY = 22;
    public static final float TEXT_LINE_SPACING = 1.08f;

    /**
     * The same 44 appears again as SIZE_COMPACT_ACTION_HEIGHT and SIZE_SEGMENT_HEIGHT, so those
     * controls meet this minimum exactly.
     */
    public static final int TOUCH_MIN = 44;

    // Token palette is mutable so apply() can switch between dark and light themes.
    public static int PAGE = Color.rgb(20, 20, 21);
    public static int RAISED = Color.rgb(31, 31, 34);
    /** Hairline divider / control outline. */
    public static int LINE = Color.rgb(48, 48, 53);
    public static int TEXT = Color.rgb(244, 244, 246);
    /** Secondary text. */
    public static int MUTED = Color.rgb(143, 143, 153);
    /**
     * In the light set apply(false) gives TRACK_FILL the same value as MINT (16,163,127), but in
     * the dark set the two differ (61,220,151 against 27,127,100).
     */
    public static int MINT = Color.rgb(61, 220, 151);
    /**
     * Equals PAGE in the dark set and becomes white in the light set.
     */
    public static int ON_ACCENT = Color.rgb(20, 20, 21);
    public static int SELECTED_BG = Color.rgb(35, 62, 54);
    public static int SELECTED_LINE = Color.rgb(33, 104, 79);
    public static int CHIP_ACTIVE_BG = Color.rgb(20, 64, 49);
    public static int CHIP_BG = Color.rgb(43, 43, 47);
    public static int BUBBLE_USER = Color.rgb(19, 70, 54);
    public static int BUBBLE_TASK = Color.rgb(27, 36, 33);
    public static int BUBBLE_TASK_LINE = Color.rgb(43, 76, 64);
    public static int BUTTON_BG = Color.rgb(38, 38, 42);
    // Floating surfaces (sheet/drawer) sit one step above the page background.
    public static int DRAWER_BG = Color.rgb(28, 28, 30);
    public static int LINE_STRONG = Color.rgb(85, 85, 92);
    public static int HINT_ICON = Color.rgb(102, 112, 133);
    public static int TILE_SHADOW = Color.rgb(21, 21, 23);
    // Drawer grab handle is a decorative affordance, not text.
    public static int GRAB = Color.rgb(83, 83, 90);
    // Text drawn over the home hero surface.
    public static int OVERLAY_TEXT = Color.rgb(200, 208, 216);
    public static int OVERLAY_MUTED = Color.rgb(185, 193, 204);
    // Theme-adaptive hero surface: gradient edges + text drawn on it.
    public static int HERO_TEXT = Color.rgb(244, 244, 246);
    public static int HERO_MUTED = Color.rgb(143, 143, 153);
    public static int HOME_HERO_EDGE_TOP = Color.rgb(7, 22, 34);
    public static int HOME_HERO_EDGE_BOTTOM = Color.rgb(3, 13, 22);
    // Tint panels.
    public static int PANEL_TINT = Color.rgb(31, 45, 41);
    /**
     * The dark value is a pale tint (203,231,221), the same triple the light set uses for
     * BUBBLE_TASK_LINE.
     */
    public static int PANEL_TINT_LINE = Color.rgb(203, 231, 221);
    // Selected / danger / attachment affordance surfaces — theme-adaptive so they sit
    // legibly on both the dark and light UI.
    public static int CHIP_DANGER_BG = Color.rgb(74, 36, 39);
    public static int ATTACH_TILE = Color.rgb(35, 35, 38);
    public static int ATTACH_TILE_LINE = Color.rgb(46, 46, 51);
    public static int TRACK = Color.rgb(48, 48, 53);
    public static int TRACK_FILL = Color.rgb(27, 127, 100);
    // Composer send button.
    public static int SEND_BG = Color.rgb(241, 242, 244);
    public static int SEND_DISABLED = Color.rgb(37, 37, 41);
    public static int SEND_DISABLED_LINE = Color.rgb(54, 54, 60);
    // Node status mark drop shadow (theme field so light can soften it).
    public static int MARK_SHADOW = Color.rgb(205, 213, 223);
    // Danger accent used as bright text/dot colour.
    public static int DANGER_TEXT = Color.rgb(248, 113, 113);
    // Text drawn on the light-accent (selected) chip / filled chip background.
    public static int ON_CHIP = Color.rgb(255, 255, 255);

    // STATUS (never themed — identical meaning on dark & light).
    // OK = success/active.
    public static final int OK = Color.rgb(21, 128, 61);
    // Danger = destruction/abort.
    public static final int DANGER = Color.rgb(185, 28, 28);
    // WARN = caution.
    public static final int WARN = Color.rgb(160, 73, 28);
    // Inert text.
    public static final int DISABLED_TEXT = Color.rgb(104, 104, 111);
    // Mark colour for failed nodes.
    public static final int MARK_FAIL = Color.rgb(240, 92, 92);
    /**
     * Final like the other status marks, so it keeps one value whichever theme apply() selects.
     */
    public static final int MARK_DONE = Color.rgb(70, 165, 255);

    // Dark ink for text on light surfaces. Not a theme field: apply() leaves it unchanged.
    public static final int ON_LIGHT = Color.rgb(31, 31, 34);

    /**
     * Private and empty, so the class can't be instantiated and serves only as a holder for static
     * members.
     */
    private PilotTokens() {
    }

    /**
     * Scaled geometry helpers. All delegate to {@link PilotScale}.
     */
    public static int sp(int base) {
        // Forwards the argument unchanged; the result depends entirely on whatever scaling and
        // rounding PilotScale.sp performs.
        return PilotScale.sp(base);
    }

    public static int radius(int dp) {
        return PilotScale.radius(dp);
    }

    /**
     * The only helper here that takes an explicit scale factor; both arguments pass straight
     * through.
     */
    public static int radiusPx(int dp, float scale) {
        return PilotScale.radiusPx(dp, scale);
    }

    public static int gap(int dp) {
        return PilotScale.gap(dp);
    }

    public static int touch(int dp) {
        return PilotScale.touch(dp);
    }

    // STROKES
    public static final int STROKE_HAIRLINE = 1;
    // Corner radii.
    public static final int RADIUS_CHIP = 8;
    public static final int RADIUS_CARD = 12;
    public static final int RADIUS_SHEET = 20;
    /**
     * Far larger than any other radius in this class.
     */
    public static final int RADIUS_PILL = 999;

    // Node marker cell height.
    public static final int SIZE_NODE_MARKER_HEIGHT = 48;

    // Composer
    // SIZE_INPUT_SP: composer input text size.
    public static final int SIZE_INPUT_SP = 15;
    public static final int SIZE_INPUT_PAD_H = 16;
    public static final int SIZE_INPUT_PAD_V = 12;
    public static final int SIZE_INPUT_RADIUS = 8;
    /**
     * Keep MIN_LINES no greater than MAX_LINES (4 and 6 now) if both are applied to the same
     * input.
     */
    public static final int SIZE_INPUT_MIN_LINES = 4;
    public static final int SIZE_INPUT_MAX_LINES = 6;
    public static final int SIZE_DRAWER_ROW_HINT_PAD_BOTTOM = 4;

    // Action sheet
    public static final int SIZE_SHEET_MARKER_HEIGHT = 40;
    public static final int SIZE_SHEET_MARKER_WIDTH = 34;
    public static final int SIZE_SHEET_MARKER_SP = 24;
    public static final int SIZE_SHEET_SECTION_SP = 13;
    public static final int SIZE_SHEET_SECTION_PAD_TOP = 20;
    public static final int SIZE_SHEET_SECTION_PAD_BOTTOM = 8;
    public static final int SIZE_SHEET_BOX_MARGIN_BOTTOM = 4;
    public static final int SIZE_SHEET_ROW_SUB_SP = 12;
    public static final int SIZE_SHEET_ROW_SUB_PAD_TOP = 4;
    public static final int SIZE_SHEET_ROW_PAD_H = 4;
    public static final int SIZE_SHEET_ROW_PAD_V = 8;
    public static final int SIZE_SHEET_DIVIDER_HEIGHT = 1;
    public static final int SIZE_SHEET_ROW_TITLE_SP = 16;
    public static final int SIZE_SHEET_ROW_MIN_HEIGHT = 58;
    public static final int SIZE_DRAWER_ROW_TITLE_SP = 17;
    public static final int SIZE_DRAWER_ROW_PAD_V = 12;
    public static final int SIZE_DRAWER_ROW_PAD_H = 4;
    // Node row status caption.
    public static final int SIZE_NODE_ROW_STATUS_SP = 13;
    // Node row status icon size.
    public static final int SIZE_NODE_STATUS_ICON = 22;
    // SIZE_NODE_ROW_TITLE_SP: 18sp (slightly larger than the drawer row title).
    public static final int SIZE_NODE_ROW_TITLE_SP = 18;
    public static final int SIZE_NODE_ROW_SUB_SP = 13;
    public static final int SIZE_NODE_ROW_SUB_PAD_TOP = 4;
    public static final int SIZE_NODE_ROW_SUB_PAD_BOTTOM = 4;
    public static final int SIZE_NODE_STATUS_PAD_LEFT = 8;
    public static final int SIZE_NODE_STATUS_PAD_RIGHT = 4;
    public static final int SIZE_NODE_STATUS_PAD_TOP = 4;
    public static final int SIZE_NODE_STATUS_PAD_BOTTOM = 4;
    public static final int SIZE_NODE_STATUS_RADIUS = 6;

    // Nav
    public static final float SIZE_NAV_PRESS_ALPHA = 0.55f;
    /**
     * Press feedback timing: the release step of 120 is twice the press-down step of 60.
     */
    public static final int SIZE_NAV_PRESS_DOWN_MS = 60;
    public static final int SIZE_NAV_PRESS_UP_MS = 120;
    public static final int SIZE_NAV_LABEL_SP = 11;
    public static final int SIZE_NAV_LABEL_HEIGHT = 20;
    public static final int SIZE_NAV_ICON_WIDTH = 30;
    public static final int SIZE_NAV_ICON_HEIGHT = 28;
    public static final int SIZE_NAV_ICON_PAD_TOP = 4;
    public static final int SIZE_NAV_ICON_PAD_LEFT = 8;

    // Header icon buttons
    public static final int SIZE_ICON_BUTTON_PADDING = 12;
    public static final int SIZE_ICON_BUTTON_RADIUS = 24;

    // Misc
    public static final int SIZE_COMPACT_ACTION_HEIGHT = 44;
    // Settings fixed-params hint margin (control↔caption minor gap).
    public static final int SIZE_FIXED_PARAMS_MARGIN = 8;
    public static final int SIZE_SEGMENT_SP = 14;
    public static final int SIZE_SEGMENT_HEIGHT = 44;
    public static final int SIZE_SEGMENT_GAP = 8;
    public static final int SIZE_SEGMENT_RADIUS = 9;
    public static final int SIZE_SECTION_LABEL_SP = 13;
    public static final int SIZE_SECTION_LABEL_PAD_TOP = 16;
    public static final int SIZE_SECTION_LABEL_PAD_BOTTOM = 8;
    public static final int SIZE_COMPACT_ACTION_MARGIN_LEFT = 8;

    /**
     * Assigns every non-final colour field from one of two fixed sets, so no field keeps a value
     * from the previous theme. Final fields such as OK, DANGER, MARK_FAIL and ON_LIGHT are not
     * touched. It only assigns fields, so calling it twice with the same flag gives the same
     * state. Nothing already drawn changes until the code that draws it reads the fields again.
     * Any new palette field must be added to both branches, or it keeps whichever value it last
     * had.
     */
    public static void apply(boolean dark) {
        if (dark) {
            // These repeat the field initialisers exactly, so apply(true) restores the startup
            // palette, and a change to a dark colour must be made in both places.
            PAGE = Color.rgb(20, 20, 21);
            RAISED = Color.rgb(31, 31, 34);
            LINE = Color.rgb(48, 48, 53);
            TEXT = Color.rgb(244, 244, 246);
            MUTED = Color.rgb(143, 143, 153);
            MINT = Color.rgb(61, 220, 151);
            ON_ACCENT = Color.rgb(20, 20, 21);
            SELECTED_BG = Color.rgb(35, 62, 54);
            SELECTED_LINE = Color.rgb(33, 104, 79);
            CHIP_ACTIVE_BG = Color.rgb(20, 64, 49);
            CHIP_BG = Color.rgb(43, 43, 47);
            BUBBLE_USER = Color.rgb(19, 70, 54);
            BUBBLE_TASK = Color.rgb(27, 36, 33);
            BUBBLE_TASK_LINE = Color.rgb(43, 76, 64);
            BUTTON_BG = Color.rgb(38, 38, 42);
            DRAWER_BG = Color.rgb(28, 28, 30);
            LINE_STRONG = Color.rgb(85, 85, 92);
            HINT_ICON = Color.rgb(102, 112, 133);
            TILE_SHADOW = Color.rgb(21, 21, 23);
            GRAB = Color.rgb(83, 83, 90);
            OVERLAY_TEXT = Color.rgb(200, 208, 216);
            OVERLAY_MUTED = Color.rgb(185, 193, 204);
            HERO_TEXT = Color.rgb(244, 244, 246);
            HERO_MUTED = Color.rgb(143, 143, 153);
            HOME_HERO_EDGE_TOP = Color.rgb(7, 22, 34);
            HOME_HERO_EDGE_BOTTOM = Color.rgb(3, 13, 22);
            PANEL_TINT = Color.rgb(31, 45, 41);
            PANEL_TINT_LINE = Color.rgb(203, 231, 221);
            CHIP_DANGER_BG = Color.rgb(74, 36, 39);
            ATTACH_TILE = Color.rgb(35, 35, 38);
            ATTACH_TILE_LINE = Color.rgb(46, 46, 51);
            TRACK = Color.rgb(48, 48, 53);
            TRACK_FILL = Color.rgb(27, 127, 100);
            SEND_BG = Color.rgb(241, 242, 244);
            SEND_DISABLED = Color.rgb(37, 37, 41);
            SEND_DISABLED_LINE = Color.rgb(54, 54, 60);
            MARK_SHADOW = Color.rgb(205, 213, 223);
            DANGER_TEXT = Color.rgb(248, 113, 113);
            ON_CHIP = Color.rgb(255, 255, 255);
        } else {
            // Light palette: White / Ink / Emerald.
            //   surface: #FFFFFF / #F5F6F8 / #E2E5EA
            //   text:   #1b1e24 / muted #6B7280
            //   MINT = Primary Emerald #10a37f
            //   SEND_BG = Matte Slate #f1f2f4
            PAGE = Color.rgb(245, 246, 248);
            RAISED = Color.rgb(255, 255, 255);
            LINE = Color.rgb(226, 229, 234);
            TEXT = Color.rgb(27, 30, 36);
            MUTED = Color.rgb(107, 114, 128);
            MINT = Color.rgb(16, 163, 127);
            ON_ACCENT = Color.rgb(255, 255, 255);
            SELECTED_BG = Color.rgb(224, 247, 238);
            SELECTED_LINE = Color.rgb(178, 232, 209);
            CHIP_ACTIVE_BG = Color.rgb(224, 247, 238);
            CHIP_BG = Color.rgb(240, 241, 244);
            BUBBLE_USER = Color.rgb(224, 247, 238);
            BUBBLE_TASK = Color.rgb(241, 243, 246);
            BUBBLE_TASK_LINE = Color.rgb(203, 231, 221);
            BUTTON_BG = Color.rgb(243, 244, 246);
            // In the light set DRAWER_BG and ATTACH_TILE share RAISED's white, whereas in the dark
            // set DRAWER_BG (28,28,30) sits below RAISED (31,31,34).
            DRAWER_BG = Color.rgb(255, 255, 255);
            LINE_STRONG = Color.rgb(205, 210, 218);
            HINT_ICON = Color.rgb(122, 130, 145);
            TILE_SHADOW = Color.rgb(232, 234, 238);
            GRAB = Color.rgb(190, 195, 203);
            // In the light set both overlay and hero text reuse the TEXT and MUTED values; in the
            // dark set only the hero pair matches them.
            OVERLAY_TEXT = Color.rgb(27, 30, 36);
            OVERLAY_MUTED = Color.rgb(107, 114, 128);
            HERO_TEXT = Color.rgb(27, 30, 36);
            HERO_MUTED = Color.rgb(107, 114, 128);
            // Hero edges #E3DFDC / #DFDBD7 — warm neutral.
            HOME_HERO_EDGE_TOP = Color.rgb(227, 223, 220);
            HOME_HERO_EDGE_BOTTOM = Color.rgb(223, 219, 215);
            PANEL_TINT = Color.rgb(238, 250, 245);
            PANEL_TINT_LINE = Color.rgb(178, 232, 209);
            CHIP_DANGER_BG = Color.rgb(253, 236, 235);
            ATTACH_TILE = Color.rgb(255, 255, 255);
            ATTACH_TILE_LINE = Color.rgb(226, 229, 234);
            TRACK = Color.rgb(226, 229, 234);
            TRACK_FILL = Color.rgb(16, 163, 127);
            // Same value as in the dark branch, so the send button fill doesn't change with the
            // theme; only its disabled pair does.
            SEND_BG = Color.rgb(241, 242, 244);
            SEND_DISABLED = Color.rgb(228, 230, 235);
            SEND_DISABLED_LINE = Color.rgb(210, 214, 220);
            MARK_SHADOW = Color.rgb(226, 229, 234);
            // The themed danger text darkens for light backgrounds, while the final DANGER colour
            // stays fixed in both themes.
            DANGER_TEXT = Color.rgb(180, 35, 24);
            // Flips from white in the dark set to the light set's TEXT value.
            ON_CHIP = Color.rgb(27, 30, 36);
        }
    }
}
