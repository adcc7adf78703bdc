/*
 * Builds this app's Android views from one Appearance: labels, timer text, buttons, header and row
 * icons, colour swatches, panels, a delete confirmation dialog, dropdowns and page columns. The
 * constructor works out the palette and the regular, bold and timer typefaces once. The factories
 * then build on those fields and on the shared helpers shape, ripple, panelBackground, dp, text
 * and setTextStyle, so screens built from one instance match. Sizes are given in dp, and text
 * sizes are base values scaled by the appearance. show() is the final call for a finished page: it
 * installs the view and pads it clear of the system bars.
 */
package com.zendanor.standarddelivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

final class ScreenStyle {
    final boolean dark;
    /**
     * Copied out of the palette for callers. canvas is the page background, ink and secondary are
     * text colours on it, and panelInk and panelSecondary are text colours on paper panels.
     */
    final int canvas, ink, secondary;
    final int panelInk, panelSecondary;
    final AppPalette palette;
    private final Activity activity;
    private final Appearance appearance;
    /**
     * Set once in the constructor. For a system font, timerTypeface uses the font's separate timer
     * family; for an asset font it reuses the regular face.
     */
    private final Typeface regular, bold, timerTypeface;

    ScreenStyle(Activity activity, Appearance appearance) {
        this.activity = activity;
        this.appearance = appearance;
        Appearance.Font font = appearance.font;
        regular = typeface(font, Typeface.NORMAL);
        bold = typeface(font, Typeface.BOLD);
        if (font.asset == null) timerTypeface = Typeface.create(font.timerFamily, Typeface.NORMAL);
        else timerTypeface = regular;
        // The palette depends on the theme and on the current configuration, so picking up a
        // different configuration needs a new ScreenStyle.
        palette = appearance.palette(appearance.theme, activity.getResources().getConfiguration());
        dark = palette.dark;
        canvas = palette.canvas; ink = palette.ink; secondary = palette.muted;
        panelInk = palette.panelInk; panelSecondary = palette.panelMuted;
    }

    /**
     * Sets the text through text() so it is localized, and applies the appearance's text scale and
     * regular face.
     */
    TextView label(String text, int size, int color) {
        TextView view = new TextView(activity); view.setText(text(text)); view.setTextColor(color);
        setTextStyle(view, size, Typeface.NORMAL);
        return view;
    }

    TextView timer(String text) {
        // Starts at base size 58 in the timer family. Tabular figures keep digit widths equal, so
        // the clock does not jitter as it ticks.
        TextView view = label(text, 58, panelInk); view.setTypeface(timerTypeface);
        view.setFontFeatureSettings("tnum"); view.setGravity(Gravity.CENTER); view.setMaxLines(1);
        int maxTextSize = Math.round(appearance.timerSize.apply(58));
        // Autosize shrinks the single line in steps of 2 from the timer-scaled maximum down to 24,
        // so long durations still fit the width.
        view.setAutoSizeTextTypeUniformWithConfiguration(24, maxTextSize, 2, 2);
        return view;
    }

    Button button(String text, boolean primary) {
        Button button = new Button(activity); button.setText(text(text)); button.setAllCaps(false);
        // A primary button gets a 72 dp minimum height, 22 text, the accent colour and a 16 dp
        // corner; a secondary button gets 48 dp, 16, the soft colour and 12 dp.
        button.setMinHeight(dp(primary ? 72 : 48)); button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setTextColor(primary ? palette.onAccent : palette.onSoft);
        setTextStyle(button, primary ? 22 : 16, Typeface.NORMAL);
        button.setBackground(ripple(primary ? palette.accent : palette.soft, primary ? 16 : 12));
        return button;
    }

    Button deleteButton(String text) {
        // The delete colours are fixed values picked only by dark and ignore the palette. Only the
        // colours change from a secondary button.
        Button button = button(text, false); button.setTextColor(dark ? 0xFF32151B : 0xFFFFFFFF);
        button.setBackground(ripple(dark ? 0xFFF4ABB0 : 0xFFA8283B, 12));
        return button;
    }

    /**
     * Adds a two-way selector, contractions and movements, to a header row, taking the row's spare
     * width. The current side is shown selected; tapping the other side runs switchMode, and that
     * button is returned so the caller can disable it.
     */
    Button modeSelector(LinearLayout header, boolean movementsSelected, Runnable switchMode) {
        LinearLayout selector = new LinearLayout(activity);
        Button contractions = modeOption("Contractions", !movementsSelected);
        Button movements = modeOption("Movements", movementsSelected);
        selector.addView(contractions, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        second.setMarginStart(dp(4)); selector.addView(movements, second);
        Button other = movementsSelected ? contractions : movements;
        other.setOnClickListener(view -> switchMode.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginEnd(dp(8)); header.addView(selector, params);
        return other;
    }

    /**
     * The selected side takes the accent colours and is marked selected for accessibility.
     */
    private Button modeOption(String text, boolean selected) {
        Button option = button(text, false); option.setSelected(selected);
        option.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (selected) { option.setTextColor(palette.onAccent); option.setBackground(ripple(palette.accent, 12)); }
        return option;
    }

    ImageButton menuButton() {
        ImageButton button = headerIcon("Menu");
        // Draws the menu glyph as three flat bars in onSoft rather than loading an image resource.
        LayerDrawable icon = new LayerDrawable(new Drawable[] {
                new ColorDrawable(palette.onSoft),
                new ColorDrawable(palette.onSoft),
                new ColorDrawable(palette.onSoft)
        });
        for (int layer = 0; layer < icon.getNumberOfLayers(); layer++) {
            icon.setLayerSize(layer, dp(20), dp(2));
            icon.setLayerGravity(layer, Gravity.TOP | Gravity.LEFT);
            // Each bar is 20 by 2 dp, pinned top-left and pushed down 0, 6 and 12 dp, which leaves
            // a 4 dp gap between bars.
            icon.setLayerInsetTop(layer, dp(layer * 6));
        }
        button.setImageDrawable(icon);
        return button;
    }

    ImageButton plotsButton() {
        ImageButton button = headerIcon("Plots");
        Path chart = new Path();
        // The path is laid out in a 24 by 24 unit box: two axis lines, then a rising zig-zag data
        // line.
        chart.moveTo(3, 4); chart.lineTo(3, 20); chart.lineTo(21, 20);
        chart.moveTo(7, 15); chart.lineTo(11, 10);
        chart.lineTo(15, 13); chart.lineTo(21, 6);
        ShapeDrawable icon = new ShapeDrawable(new PathShape(chart, 24, 24));
        icon.setIntrinsicWidth(dp(24)); icon.setIntrinsicHeight(dp(24));
        Paint paint = icon.getPaint(); paint.setColor(palette.onSoft);
        // PathShape scales its path to the drawable bounds, so this width of 2 is in the 24-unit
        // path space and grows with the icon.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        button.setImageDrawable(icon);
        return button;
    }

    /**
     * Shared by the menu and plots buttons. It gives them the same localized description and
     * tooltip, no padding, a centred unscaled icon and a soft ripple background.
     */
    private ImageButton headerIcon(String label) {
        ImageButton button = new ImageButton(activity); button.setContentDescription(text(label));
        button.setTooltipText(text(label)); button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0); button.setBackground(ripple(palette.soft, 12));
        return button;
    }

    ImageButton recordAction(String time, boolean delete) {
        ImageButton button = new ImageButton(activity);
        // The time is put into the accessibility description, so a screen reader can tell one
        // row's button from another; the tooltip stays short.
        button.setContentDescription(delete
                ? text("Delete contraction at %s", time)
                : text("Edit contraction at %s", time));
        button.setTooltipText(text(delete ? "Delete" : "Edit"));
        button.setImageResource(delete ? android.R.drawable.ic_menu_delete : android.R.drawable.ic_menu_edit);
        button.setImageTintList(ColorStateList.valueOf(palette.onSoft));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(12), dp(12), dp(12), dp(12)); button.setBackground(ripple(palette.soft, 12));
        return button;
    }

    /**
     * Uses the palette argument, which hides the field, so a picker can preview a palette other
     * than the one in use.
     */
    Drawable swatch(AppPalette palette) {
        LayerDrawable colors = new LayerDrawable(new Drawable[] {
                new ColorDrawable(palette.canvas), new ColorDrawable(palette.paper),
                new ColorDrawable(palette.accent), new ColorDrawable(palette.soft),
                new ColorDrawable(palette.chartColor)
        });
        int stripe = dp(10);
        for (int index = 0; index < colors.getNumberOfLayers(); index++) {
            colors.setLayerSize(index, stripe, dp(20));
            colors.setLayerGravity(index, Gravity.TOP | Gravity.LEFT);
            // Five 10 dp stripes, each 20 dp tall, are offset left by 0, 10, 20, 30 and 40 dp. The
            // swatch is 50 dp wide, in the order canvas, paper, accent, soft, chart.
            colors.setLayerInsetLeft(index, index * stripe);
        }
        return colors;
    }

    LinearLayout panel() {
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(18), dp(16), dp(16));
        panel.setBackground(panelBackground());
        return panel;
    }

    /**
     * The panel must come from panel(); otherwise its background is not a GradientDrawable and the
     * cast throws. While recording, the stroke grows from 1 to 2 dp and switches to the plot
     * accent.
     */
    void styleRecordingPanel(LinearLayout panel, boolean recording) {
        GradientDrawable background = (GradientDrawable) panel.getBackground();
        background.setColor(recording ? palette.recordingPaper() : palette.paper);
        background.setStroke(dp(recording ? 2 : 1), recording ? palette.plotAccent : palette.line);
    }

    Dialog confirmContractionDeletion(Runnable delete) {
        return confirmDeletion(
                "Delete this contraction?",
                "This removes the entry from the log and plots.",
                delete);
    }

    /**
     * The dialog has no system title. Its content is a panel inside a ScrollView, so long text or
     * large text scales stay reachable.
     */
    Dialog confirmDeletion(String title, String message, Runnable delete) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = panel();
        scroll.addView(content);
        TextView heading = label(title, 21, panelInk);
        setTextStyle(heading, 21, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        append(content, heading, 0);
        append(content, label(message, 16, panelSecondary), 8);
        Button keep = button("Cancel", false);
        keep.setOnClickListener(view -> dialog.dismiss());
        append(content, keep, 16);
        Button remove = deleteButton("Delete");
        // The dialog is closed before the callback runs, so a callback that rebuilds the screen
        // does not leave it showing.
        remove.setOnClickListener(view -> { dialog.dismiss(); delete.run(); });
        append(content, remove, 8);
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Width is the smaller of 480 dp and the screen width less 48 dp. For example, a 720
            // px screen at density 2 gives min(960, 624) = 624 px.
            int width = Math.min(dp(480),
                    activity.getResources().getDisplayMetrics().widthPixels - dp(48));
            // A transparent window background lets the rounded panel background show as the
            // visible dialog edge.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    PopupWindow dropdown(View anchor, View content, String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) content.setAccessibilityPaneTitle(text(title));
        // The popup is as wide as its anchor and focusable, and outside taps also dismiss it. It
        // reuses the rounded panel background.
        PopupWindow dropdown = new PopupWindow(content, anchor.getWidth(),
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        dropdown.setBackgroundDrawable(panelBackground());
        dropdown.setElevation(dp(8));
        dropdown.setOutsideTouchable(true);
        return dropdown;
    }

    /**
     * Localizes through the activity when it is a LocalizedActivity, and otherwise falls back to
     * English. values are passed through for placeholders such as %s.
     */
    String text(String text, Object... values) {
        return activity instanceof LocalizedActivity
                ? ((LocalizedActivity) activity).text(text, values)
                : UiLanguage.ENGLISH.text(activity, text, values);
    }

    private GradientDrawable panelBackground() {
        GradientDrawable panel = shape(palette.paper, 14);
        panel.setStroke(dp(1), palette.line);
        return panel;
    }

    private RippleDrawable ripple(int color, int radius) {
        // With no mask layer, the ripple is limited to the rounded content shape.
        return new RippleDrawable(ColorStateList.valueOf(0x44888888), shape(color, radius), null);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * The base size is scaled by the appearance's text scale. Only Typeface.BOLD picks the bold
     * face; any other style gets regular.
     */
    void setTextStyle(TextView view, int baseSize, int style) {
        view.setTextSize(appearance.textSize.apply(baseSize));
        view.setTypeface(style == Typeface.BOLD ? bold : regular);
    }

    /**
     * A system font is made with Typeface.create. An asset font is treated as variable, with a
     * wght axis of 400 or 700. If the builder returns null, it falls back to the system family.
     */
    private Typeface typeface(Appearance.Font font, int style) {
        if (font.asset == null) return Typeface.create(font.textFamily, style);
        int weight = style == Typeface.BOLD ? 700 : 400;
        Typeface result = new Typeface.Builder(activity.getAssets(), font.asset)
                .setFontVariationSettings("'wght' " + weight).setWeight(weight).build();
        return result == null ? Typeface.create(font.textFamily, style) : result;
    }

    LinearLayout column(ScrollView scroll) {
        // fillViewport stretches a short column to the full ScrollView height, so the canvas
        // colour reaches the bottom of the screen.
        scroll.setFillViewport(true); scroll.setBackgroundColor(canvas); LinearLayout column = column();
        scroll.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return column;
    }

    void showScrollPosition(ScrollView scroll) {
        // The thumb is a 4 by 24 dp rounded bar in the secondary colour. Fading is turned off, so
        // the scroll position stays visible.
        GradientDrawable thumb = shape(secondary, 2);
        thumb.setSize(dp(4), dp(24));
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scroll.setScrollBarSize(dp(4));
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        // A custom thumb drawable is only supported from API 29; older versions keep the default
        // thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) scroll.setVerticalScrollbarThumbDrawable(thumb);
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(canvas); column.setPadding(dp(24), dp(24), dp(24), dp(32));
        return column;
    }

    /**
     * Every appended view fills the column width with wrap-content height. topDp is converted to
     * pixels for the top margin.
     */
    void append(LinearLayout column, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp); column.addView(view, params);
    }

    /**
     * Rounds to the nearest pixel; for example, 16 dp at density 2.75 is 44 px.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void show(View view) {
        activity.setContentView(view);
        // Bar colours are only set below API 35.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.getWindow().setStatusBarColor(canvas);
            activity.getWindow().setNavigationBarColor(canvas);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the content is drawn edge to edge, and system bar and cutout insets are
            // added to the view's own padding.
            activity.getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insets =
                    activity.getWindow().getInsetsController();
            if (insets != null) {
                // The mask holds both light-bar bits, so they are set for a light palette and
                // cleared for a dark one.
                int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                insets.setSystemBarsAppearance(dark ? 0 : lightBars, lightBars);
            }
            // The original padding is captured once, so repeated inset callbacks add insets to it
            // instead of stacking on earlier results.
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            view.setOnApplyWindowInsetsListener((target, windowInsets) -> {
                Insets safeArea = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                target.setPadding(left + safeArea.left, top + safeArea.top,
                        right + safeArea.right, bottom + safeArea.bottom);
                return windowInsets;
            });
            view.requestApplyInsets();
        } else {
            // The ternary binds looser than |, so a light palette sets both light flags and a dark
            // one clears them.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
