/*
 * Defines the app's color themes: each instance holds opaque ARGB ints for a fixed set of surface,
 * text, border and accent roles, built either from a preset or from up to five user-chosen colors.
 * Presets keep the text tones they are given. Custom palettes derive their text, border and detail
 * tones from the surfaces they sit on, using WCAG-style relative luminance and contrast ratios.
 * Shared static helpers blend colors per channel, measure contrast, and pull a color toward a
 * fallback until a minimum ratio is met. recordingPaper and movementCanvas derive faintly tinted
 * surfaces from an existing palette.
 */
package com.zendanor.standarddelivery;

final class AppPalette {
    /**
     * Presets go through the ten-argument constructor, so their chartColor is their accent and
     * they are not custom; panelInk, panelMuted and onSoft then reuse ink and muted unchanged.
     */
    static final AppPalette CURRENT_LIGHT = new AppPalette(false, 0xfff4f6f0, 0xfffcfdf7, 0xff172f28, 0xff496056,
            0xffe4ebe3, 0xffc9d7cb, 0xff1b624c, 0xffffffff, 0xff496056);

    static final AppPalette CURRENT_DARK = new AppPalette(true, 0xff142420, 0xff1a2d27, 0xffedf4ef, 0xffb7ccc2,
            0xff223933, 0xff405c50, 0xffb1ddc3, 0xff102d21, 0xffb7ccc2);

    static final AppPalette PANTRY = new AppPalette(false, 0xfff6f1e8, 0xfffffdf8, 0xff28241f, 0xff756d62, 0xffefe5d4, 0xffddd4c6, 0xffc64a2e, 0xffffffff, 0xff305a49);

    static final AppPalette STUDIO = new AppPalette(false, 0xfff3f5f7, 0xffffffff, 0xff172033, 0xff647084, 0xffe8edf5, 0xffd7dce4, 0xff2563eb, 0xffffffff, 0xff172554);

    static final AppPalette SAGE = new AppPalette(false, 0xffedf3ec, 0xfffbfdf9, 0xff29352d, 0xff5b695f, 0xffe1eadf, 0xffcfdccd, 0xffb65f52, 0xff000000, 0xff45624f);

    static final AppPalette SAGE_NIGHT = new AppPalette(true, 0xff1f2a23, 0xff29372e, 0xffedf3ec, 0xffb7c6b9, 0xff37483d, 0xff485c4e, 0xffe69a8e, 0xff352725, 0xffb8d2c0);

    static final AppPalette PEACH = new AppPalette(false, 0xfffff1ea, 0xfffffaf7, 0xff443338, 0xff746067, 0xfff7dfd8, 0xffead2cb, 0xffc95772, 0xff101010, 0xff6d4a63);

    static final AppPalette PEACH_NIGHT = new AppPalette(true, 0xff33262a, 0xff443338, 0xfffff1ea, 0xffd5bfc5, 0xff563f46, 0xff674e55, 0xfff08aa2, 0xff3d282e, 0xffd6adc9);

    static final AppPalette SOLARIZED = new AppPalette(false, 0xfffdf6e3, 0xffeee8d5, 0xff435960, 0xff53646b, 0xffe6dfca, 0xffd8cfb8, 0xffcb4b16, 0xffffffff, 0xff268bd2);

    static final AppPalette CATPPUCCIN = new AppPalette(false, 0xffeff1f5, 0xffffffff, 0xff4c4f69, 0xff656881, 0xffe8e3f2, 0xffccd0da, 0xffea76cb, 0xff3b3049, 0xff8839ef);

    static final AppPalette MIDNIGHT = new AppPalette(true, 0xff111827, 0xff1f2937, 0xfff3f4f6, 0xffaeb8c8, 0xff29364a, 0xff3d4b60, 0xfffb923c, 0xff1f2937, 0xff93c5fd);

    static final AppPalette CHARCOAL = new AppPalette(true, 0xff181816, 0xff272724, 0xfff1efe8, 0xffb6b2a7, 0xff373630, 0xff46463f, 0xffd7a95b, 0xff25231f, 0xffa8c7b5);

    static final AppPalette BERRY_FIZZ = new AppPalette(false, 0xfff9edf6, 0xfffff9fd, 0xff321d35, 0xff62465f, 0xfff1d6ec, 0xffd3a2cb, 0xff9f266e, 0xfffff7fe, 0xff6a307e);

    static final AppPalette OCEAN_ARCADE = new AppPalette(true, 0xff101d38, 0xff18294a, 0xffe9f5ff, 0xffafcde6, 0xff21395d, 0xff52749a, 0xff53d8e4, 0xff062d43, 0xffc1a5f5);

    static final AppPalette CITRUS_POP = new AppPalette(false, 0xfffff4d3, 0xfffffbef, 0xff322207, 0xff604617, 0xfffbe6a8, 0xffd3b36a, 0xffb54313, 0xfffff8ee, 0xff3e6840);

    final boolean dark;
    final int canvas;
    final int paper;
    final int ink;
    final int muted;
    final int soft;
    final int line;
    final int accent;
    final int onAccent;
    final int detail;
    /**
     * Decides whether the constructor derives the auxiliary tones and whether recordingPaper tints
     * the paper.
     */
    private final boolean custom;
    /** Readable text on the "paper" surface. */
    final int panelInk;
    /** Secondary readable tone on the "paper" surface. */
    final int panelMuted;
    /** Readable tone on the "soft" surface. */
    final int onSoft;
    /** Base color for charts. */
    final int chartColor;
    /**
     * For custom palettes this is chartColor moved toward panelInk until it reaches 3:1 contrast
     * on paper; presets use chartColor as given.
     */
    final int plotAccent;

    private AppPalette(boolean dark, int canvas, int paper, int ink, int muted,
                       int soft, int line, int accent, int onAccent, int detail) {
        this(dark, canvas, paper, ink, muted, soft, line, accent, onAccent, detail,
                accent, false);
    }

    private AppPalette(boolean dark, int canvas, int paper, int ink, int muted,
                       int soft, int line, int accent, int onAccent, int detail,
                       int chartColor, boolean custom) {
        this.dark = dark;
        this.canvas = canvas;
        this.paper = paper;
        this.ink = ink;
        this.muted = muted;
        this.soft = soft;
        this.line = line;
        this.accent = accent;
        this.onAccent = onAccent;
        this.detail = detail;
        this.custom = custom;
        // Presets keep their own text colors; custom themes may supply any
        // color, so their auxiliary text/status colors are derived from the
        // exact surface beneath them.
        panelInk = custom ? readableInk(paper) : ink;
        // The muted tone for paper is checked against the paper itself, not against the canvas.
        panelMuted = custom ? mutedInk(paper, panelInk) : muted;
        onSoft = custom ? readableInk(soft) : ink;
        this.chartColor = chartColor;
        plotAccent = custom ? withContrast(chartColor, paper, panelInk, 3.0) : chartColor;
    }

    /**
     * soft defaults to the canvas moved 10% toward its readable ink, and the chart color defaults
     * to the accent.
     */
    static AppPalette custom(int canvas, int paper, int accent) {
        int opaqueCanvas = 0xff000000 | canvas;
        return custom(canvas, paper, accent,
                blend(opaqueCanvas, readableInk(opaqueCanvas), 0.10), accent);
    }

    static AppPalette custom(int canvas, int paper, int accent, int soft, int chart) {
        // Alpha is forced to opaque, so an input such as 0x123456 with a zero alpha byte still
        // yields a visible color.
        canvas |= 0xff000000;
        paper |= 0xff000000;
        accent |= 0xff000000;
        int ink = readableInk(canvas);
        int panelInk = readableInk(paper);
        // The theme counts as dark when white ink reads best on the canvas. line is paper blended
        // 25% toward its ink, and detail is the accent pulled toward panelInk until it reaches
        // 4.5:1 on paper.
        return new AppPalette(ink == 0xffffffff,
                canvas, paper, ink, mutedInk(canvas, ink),
                soft | 0xff000000,
                blend(paper, panelInk, 0.25), accent, readableInk(accent),
                withContrast(accent, paper, panelInk, 4.5), chart | 0xff000000, true);
    }

    /** A faint accent wash over the paper color; custom palettes use the paper as is. */
    int recordingPaper() {
        if (custom) return paper;
        // Each RGB channel moves one eighth of the way from paper to accent.
        return 0xff000000 | (tintChannel(16) << 16)
                | (tintChannel(8) << 8) | tintChannel(0);
    }

    private int tintChannel(int shift) {
        int base = (paper >> shift) & 0xff;
        int tint = (accent >> shift) & 0xff;
        // Integer division truncates toward zero: a paper channel of 255 with an accent channel of
        // 27 gives 255 + (-228 / 8) = 255 - 28 = 227.
        return base + (tint - base) / 8;
    }

    /** Black or white, whichever contrasts more with the background. */
    static int readableInk(int background) {
        // Black has luminance 0 and white has 1, so these are their two contrast ratios against
        // the background. They cross near a luminance of 0.18, and a tie goes to black.
        double bg = luminance(background);
        double black = (bg + 0.05) / 0.05;
        double white = 1.05 / (bg + 0.05);
        return black >= white ? 0xff000000 : 0xffffffff;
    }

    /** A readable secondary tone, with the primary tone as an invariant fallback. */
    private static int mutedInk(int background, int ink) {
        // Keeps the 22% blend only if it still has 4.5:1 contrast with the background; otherwise
        // the muted tone collapses to the primary ink.
        int muted = blend(ink, background, 0.22);
        return contrast(muted, background) >= 4.5 ? muted : ink;
    }

    /**
     * Tries blend fractions 0.0, 0.1 … 0.9 toward the fallback, so step 0 returns the color itself
     * if it already passes. If no step reaches the minimum, the fallback is returned unblended.
     */
    private static int withContrast(int color, int background, int fallback, double minimum) {
        for (int step = 0; step < 10; step++) {
            int candidate = blend(color, fallback, step / 10.0);
            if (contrast(candidate, background) >= minimum) return candidate;
        }
        return fallback;
    }

    int movementCanvas() {
        // The 6% tint is kept only if both ink and muted text still reach 4.5:1 on it; otherwise
        // the plain canvas is used.
        int tint = blend(canvas, plotAccent, 0.06);
        return contrast(ink, tint) >= 4.5 && contrast(muted, tint) >= 4.5
                ? tint : canvas;
    }

    private static int blend(int background, int foreground, double fraction) {
        // The input alphas are ignored and the result is always opaque; a fraction of 0 gives the
        // background's RGB and 1 gives the foreground's.
        return 0xff000000 | (blendChannel(background >> 16, foreground >> 16, fraction) << 16)
                | (blendChannel(background >> 8, foreground >> 8, fraction) << 8)
                | blendChannel(background, foreground, fraction);
    }

    private static int blendChannel(int background, int foreground, double fraction) {
        // Masking takes the low byte, so the shifted, sign-extended ints from blend still yield
        // 0–255. For example, 255 toward 0 at 0.22 gives 198.9, which rounds to 199.
        return (int) Math.round((background & 0xff) * (1 - fraction)
                + (foreground & 0xff) * fraction);
    }

    private static double contrast(int first, int second) {
        double one = luminance(first);
        double two = luminance(second);
        // The ratio ranges from 1 (identical luminance) to 21 (black against white).
        return (Math.max(one, two) + 0.05) / (Math.min(one, two) + 0.05);
    }

    private static double luminance(int color) {
        // These are the sRGB relative-luminance weights applied to the linearized red, green and
        // blue channels.
        return 0.2126 * linearChannel(color >> 16)
                + 0.7152 * linearChannel(color >> 8)
                + 0.0722 * linearChannel(color);
    }

    private static double linearChannel(int color) {
        double value = (color & 0xff) / 255.0;
        // This is the sRGB transfer function: small values are linear, and larger ones are decoded
        // with the 2.4 power curve.
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }
}
