/*
 * Estimates the image generation cost in yuan from a pricing group. The unit price is a per-model
 * flat price if one matches, otherwise a size-tier price; either is scaled by a rate multiplier.
 * When no positive unit price can be resolved, a fixed fallback unit is used and the estimate is
 * marked unreliable. `formatCny` renders the amounts for display.
 */
package com.bellato.codexcontrol;

import java.util.Locale;

final class EcomStudioPricing {
    /**
     * Per-image price used when there is no group or no positive resolved price; estimates built
     * from it have `reliable` false.
     */
    static final double FALLBACK_UNIT_CNY = 0.09;

    static final double QUOTA_UNIT_TO_CNY = 1.0;

    static final class Estimate {
        final boolean reliable;

        final double totalCny;

        final double unitCny;

        Estimate(double unitCny, double totalCny, boolean reliable) {
            this.unitCny = unitCny;
            this.totalCny = totalCny;
            this.reliable = reliable;
        }
    }

    private EcomStudioPricing() {
    }

    /**
     * Passes a null model, so `flatPriceFor` returns 0 and only the tier price can apply.
     */
    static Estimate estimate(EcomStudioClient.Group group, Double userRate, int shortEdge, int longEdge, int n) {
        return estimate(group, userRate, null, shortEdge, longEdge, n);
    }

    static Estimate estimate(EcomStudioClient.Group group, Double userRate, String model, int shortEdge, int longEdge, int n) {
        // A count of zero or less is priced as one image.
        int count = Math.max(n, 1);
        if (group == null) {
            return new Estimate(FALLBACK_UNIT_CNY, count * FALLBACK_UNIT_CNY, false);
        }
        String tier = EcomStudioPrompt.tierForSize(shortEdge, longEdge);
        double unit = unitForModel(group, userRate, model, tier);
        // Written as `!(unit > 0.0)` so that a NaN unit also falls back.
        if (!(unit > 0.0)) {
            return new Estimate(FALLBACK_UNIT_CNY, count * FALLBACK_UNIT_CNY, false);
        }
        return new Estimate(unit, count * unit, true);
    }

    static double unitForTier(EcomStudioClient.Group group, Double userRate, String tier) {
        if (group == null) return 0.0;
        double multiplier = multiplierOf(group, userRate);
        double tierPrice = tierUnit(group, tier);
        if (!(multiplier > 0.0 && tierPrice > 0.0)) return 0.0;
        return tierPrice * multiplier * QUOTA_UNIT_TO_CNY;
    }

    /**
     * A matching flat per-model price takes precedence over the tier price, e.g. flat 0.2 with
     * multiplier 1.5 gives 0.3. Returns 0 when the multiplier or the chosen price is not positive.
     */
    static double unitForModel(EcomStudioClient.Group group, Double userRate, String model, String tier) {
        if (group == null) return 0.0;
        double multiplier = multiplierOf(group, userRate);
        if (!(multiplier > 0.0)) return 0.0;
        double flat = flatPriceFor(group, model);
        if (flat > 0.0) return flat * multiplier * QUOTA_UNIT_TO_CNY;
        double tierPrice = tierUnit(group, tier);
        if (!(tierPrice > 0.0)) return 0.0;
        return tierPrice * multiplier * QUOTA_UNIT_TO_CNY;
    }

    /**
     * Priority: an independent image multiplier wins outright, then a positive user rate, then the
     * group's general rate.
     */
    private static double multiplierOf(EcomStudioClient.Group group, Double userRate) {
        if (group == null) return 0.0;
        if (group.imageRateIndependent) return group.imageRateMultiplier;
        if (userRate != null && userRate > 0.0) return userRate;
        return group.rateMultiplier;
    }

    /**
     * Any tier other than "1k" or "2k", including null, is priced as 4k.
     */
    private static double tierUnit(EcomStudioClient.Group group, String tier) {
        if (group == null) return 0.0;
        if ("1k".equals(tier)) return group.imagePrice1k;
        if ("2k".equals(tier)) return group.imagePrice2k;
        return group.imagePrice4k;
    }

    /**
     * Both the model and the patterns are normalized before comparing. An exact match returns at
     * once; otherwise the first positive-priced pattern ending in "*" whose prefix starts the
     * model is kept. For example, "img-*" priced 0.1 matches "img-v2" unless an exact "img-v2"
     * entry appears in a later group entry.
     */
    static double flatPriceFor(EcomStudioClient.Group group, String model) {
        if (group == null || group.imageModelPrices == null || group.imageModelPrices.isEmpty()) return 0.0;
        String exact = normalizeModel(model);
        if (exact.isEmpty()) return 0.0;
        double wildcard = 0.0;
        for (EcomStudioClient.ImageModelPrice imp : group.imageModelPrices) {
            for (String m : imp.models) {
                String pattern = normalizeModel(m);
                if (pattern.isEmpty()) continue;
                if (pattern.equals(exact)) return imp.perRequestPrice;
                if (wildcard == 0.0 && pattern.endsWith("*")) {
                    String prefix = pattern.substring(0, pattern.length() - 1);
                    if (exact.startsWith(prefix)) wildcard = imp.perRequestPrice;
                }
            }
        }
        return wildcard;
    }

    static String normalizeModel(String model) {
        if (model == null) return "";
        String m = model.trim().toLowerCase(Locale.ROOT);
        // Under this prefix, dots become hyphens, so dotted and hyphenated spellings of the same
        // version compare equal.
        if (m.startsWith("claude-")) m = m.replace('.', '-');
        return m;
    }

    /**
     * Non-positive, NaN or infinite values give "0.00". Amounts below 1 keep up to four decimals,
     * with trailing zeros stripped down to two: 0.0900 becomes "0.09" and 0.1250 becomes "0.125".
     * Larger amounts use two decimals, e.g. "1.50".
     */
    static String formatCny(double cny) {
        if (Double.isNaN(cny) || Double.isInfinite(cny) || cny <= 0.0) return "0.00";
        if (cny < 1.0) {
            String s = String.format(Locale.CHINA, "%.4f", cny);
            return s.replaceFirst("(\\.\\d{2}\\d*?)0+$", "$1");
        }
        return String.format(Locale.CHINA, "%.2f", cny);
    }
}
