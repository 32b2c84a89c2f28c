package com.bellato.codexcontrol.ui;

/** Geometry scale behind PilotTokens: text and spacing at 1:1, touch targets no smaller than TOUCH_MIN. */
final class PilotScale {
    private PilotScale() {
    }

    static int sp(int base) {
        return base;
    }

    static int radius(int dp) {
        return dp;
    }

    static int radiusPx(int dp, float scale) {
        return Math.round(dp * scale);
    }

    static int gap(int dp) {
        return dp;
    }

    static int touch(int dp) {
        return Math.max(dp, PilotTokens.TOUCH_MIN);
    }
}
