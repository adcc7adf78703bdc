/*
 * Builds and runs an editor for one five-color custom palette. The constructor picks the starting
 * colors from a saved draft, an existing theme or the current screen palette, and open() must then
 * be called to build the views and show the window. The colors array is the single source of
 * truth: the surface picker, color wheel, brightness slider and hex field each write the selected
 * entry and then refresh the other controls and the live preview. saveDraft captures that state so
 * a later instance can restore it, and save hands the result to CustomThemes and turns its outcome
 * into field errors or a banner.
 */
package com.zendanor.standarddelivery;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

final class CustomThemeDialog extends Dialog {
    /**
     * Order matters: index i here is colors[i] and the i-th argument of AppPalette.custom, so 0 is
     * canvas, 1 paper, 2 accent, 3 soft and 4 chart color.
     */
    private static final String[] SURFACES = {
            "Background", "Card", "Accent", "Secondary surface", "Chart color"};

    private final SettingsActivity activity;
    private final CustomThemes themes;
    private final Runnable applied;
    private final ScreenStyle style;
    /**
     * Working copy of the five surface colors; every control writes into it at selectedSurface and
     * the preview is rebuilt from it.
     */
    private final int[] colors;
    private final String initialName;
    private final String initialHex;
    private final int initialScroll;
    /**
     * -1 marks a new theme, which CustomThemes.save stores in its first empty slot; any other
     * value edits that saved slot and enables Delete.
     */
    private final int slot;
    private ScrollView scroll;
    private int selectedSurface;
    /**
     * True only while syncHex writes the hex field, so the field's TextWatcher ignores text the
     * code set itself.
     */
    private boolean binding;
    private EditText name;
    private EditText hex;
    private TextView error;
    private LinearLayout preview;
    private TextView previewTitle;
    private LinearLayout previewCard;
    private TextView previewTimer;
    private TextView previewAccent;
    private TextView previewSecondary;
    private TextView previewChart;
    private Button surfaceChoice;
    private ColorWheel wheel;
    private SeekBar brightness;
    private TextView brightnessLabel;

    CustomThemeDialog(SettingsActivity activity, Appearance appearance, CustomThemes themes,
            CustomThemes.Theme existing, Bundle draft, Runnable applied) {
        super(activity);
        this.activity = activity;
        this.themes = themes;
        this.applied = applied;
        slot = existing == null ? -1 : existing.slot;
        style = new ScreenStyle(activity, appearance);
        AppPalette source = existing == null ? style.palette : existing.palette;
        int[] draftColors = draft == null ? null : draft.getIntArray("theme_colors");
        // A draft array is used only when it has exactly five entries, and it is cloned so later
        // edits do not write into the Bundle's array.
        colors = draftColors != null && draftColors.length == SURFACES.length
                ? draftColors.clone()
                : new int[] {source.canvas, source.paper, source.accent,
                source.soft, source.chartColor};
        // Clamps a restored selection into 0..4, so a stored 7 becomes 4 and -2 becomes 0.
        selectedSurface = Math.max(0, Math.min(
                draft == null ? 0 : draft.getInt("theme_surface"), SURFACES.length - 1));
        // A draft name wins even when empty, so text the user cleared stays cleared after a
        // restore.
        initialName = draft == null
                ? (existing == null ? "" : existing.name)
                : draft.getString("theme_name", "");
        // Null means there is no draft, and the hex field then just shows the formatted color from
        // bindColor.
        initialHex = draft == null ? null : draft.getString("theme_hex");
        initialScroll = draft == null ? 0 : draft.getInt("theme_scroll");
    }

    /**
     * Must run only after open(), because name, hex and scroll are created there. The raw hex text
     * is saved, so a half-typed value comes back exactly as typed.
     */
    void saveDraft(Bundle bundle) {
        bundle.putIntArray("theme_colors", colors.clone());
        bundle.putInt("theme_surface", selectedSurface);
        bundle.putInt("theme_slot", slot);
        bundle.putString("theme_name", name.getText().toString());
        bundle.putString("theme_hex", hex.getText().toString());
        bundle.putInt("theme_scroll", scroll.getScrollY());
    }

    void open() {
        // Android needs window features requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        scroll = new ScrollView(activity);
        style.showScrollPosition(scroll);
        LinearLayout layout = style.panel();
        // Together with requestFocus below and the hidden soft input, this keeps initial focus on
        // the panel instead of opening the keyboard on the name field.
        layout.setFocusableInTouchMode(true);
        scroll.addView(layout);

        TextView title = style.label(slot < 0
                ? "New custom theme" : "Edit custom theme", 23, style.panelInk);
        style.setTextStyle(title, 23, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        style.append(layout, title, 0);

        name = field("Theme name", CustomThemes.NAME_LIMIT, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(initialName);
        style.append(layout, name, 8);
        addPreview(layout);
        addColorControls(layout);

        error = style.label("", 14, style.panelInk);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        style.append(layout, error, 4);
        Button save = style.button("Save custom theme", true);
        save.setOnClickListener(view -> save());
        style.append(layout, save, 12);
        Button cancel = style.button("Cancel", false);
        cancel.setOnClickListener(view -> dismiss());
        style.append(layout, cancel, 8);
        if (slot >= 0) {
            Button delete = style.deleteButton("Delete theme");
            // Deletion runs only after confirmation; storage is changed before dismissing, so the
            // applied callback sees the theme already gone.
            delete.setOnClickListener(view -> style.confirmDeletion(
                    "Delete this custom theme?", "This removes the saved palette.", () -> {
                        themes.delete(slot);
                        dismiss();
                        applied.run();
                    }));
            style.append(layout, delete, 8);
        }

        // bindColor needs every control built, so it runs last. The draft's raw hex text then
        // replaces the formatted one; if it parses, the TextWatcher stores it in the selected
        // color.
        bindColor();
        if (initialHex != null) hex.setText(initialHex);
        setContentView(scroll);
        layout.requestFocus();
        show();
        Window window = getWindow();
        if (window != null) {
            // Caps the dialog at 480dp but keeps a 32dp margin, so on a 360dp-wide screen it is
            // 328dp wide.
            int width = Math.min(style.dp(480),
                    activity.getResources().getDisplayMetrics().widthPixels - style.dp(32));
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Deferred with post so the restored offset is applied after the content has been laid out
        // and has height to scroll.
        scroll.post(() -> scroll.scrollTo(0, initialScroll));
    }

    /**
     * Shared factory for the name and hex inputs: single line, length capped by the filter, and
     * styled in the panel's ink colors.
     */
    private EditText field(String hint, int maxLength, int inputType) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        field.setMinHeight(style.dp(48));
        field.setTextColor(style.panelInk);
        field.setHintTextColor(style.panelSecondary);
        field.setBackgroundTintList(ColorStateList.valueOf(
                style.panelSecondary));
        style.setTextStyle(field, 16, Typeface.NORMAL);
        field.setHint(style.text(hint));
        return field;
    }

    private void save() {
        // Invalid hex text blocks saving even though colors still holds the last valid value, so
        // what is shown in the field always matches what gets saved.
        Integer parsed = readHex(hex.getText());
        if (parsed == null) {
            hex.setError(style.text("Enter a six-digit hex color."));
            hex.requestFocus();
            return;
        }
        // The name is passed untrimmed; CustomThemes trims it and checks length and duplicates.
        CustomThemes.SaveResult result = themes.save(slot, name.getText().toString(), palette());
        // Name problems are shown on the name field; storage problems that the user cannot fix by
        // typing go to the banner.
        switch (result) {
            case SAVED:
                dismiss();
                applied.run();
                return;
            case INVALID_NAME:
                name.setError(style.text("Enter a theme name."));
                name.requestFocus();
                return;
            case DUPLICATE_NAME:
                name.setError(style.text("A theme with this name already exists."));
                name.requestFocus();
                return;
            case FULL:
                showError("10 themes saved. Delete one to add another.");
                return;
            case MISSING:
                showError("This theme is no longer saved.");
                return;
        }
    }

    /**
     * The banner starts hidden and, once shown, stays visible with the latest message.
     */
    private void showError(String message) {
        error.setText(style.text(message));
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a miniature screen: the outer block shows the canvas, the inner card the paper color,
     * and three labels show accent, secondary surface and chart color; renderPreview paints them.
     */
    private void addPreview(LinearLayout layout) {
        preview = new LinearLayout(activity);
        preview.setOrientation(LinearLayout.VERTICAL);
        int padding = style.dp(10);
        preview.setPadding(padding, padding, padding, padding);
        previewTitle = style.label("Theme preview", 14, style.panelInk);
        style.append(preview, previewTitle, 0);
        previewCard = new LinearLayout(activity);
        previewCard.setOrientation(LinearLayout.VERTICAL);
        previewCard.setPadding(padding, padding, padding, padding);
        // A fixed sample duration formatted for the activity's locale, so the preview shows
        // realistic timer text.
        previewTimer = style.label(DurationText.runningClock(48_300L, activity.locale()),
                26, style.panelInk);
        previewTimer.setGravity(Gravity.CENTER);
        style.append(previewCard, previewTimer, 0);
        previewAccent = style.label("Accent", 14, style.panelInk);
        previewAccent.setGravity(Gravity.CENTER);
        previewAccent.setPadding(padding, style.dp(6), padding, style.dp(6));
        style.append(previewCard, previewAccent, 4);
        previewSecondary = style.label("Secondary surface", 14, style.panelInk);
        previewSecondary.setGravity(Gravity.CENTER);
        style.append(previewCard, previewSecondary, 4);
        previewChart = style.label("Chart color", 14, style.panelInk);
        previewChart.setGravity(Gravity.CENTER);
        style.append(previewCard, previewChart, 4);
        style.append(preview, previewCard, 6);
        style.append(layout, preview, 12);
    }

    private void addColorControls(LinearLayout layout) {
        surfaceChoice = style.button("", false);
        // The picker lists all five surfaces and marks the current one; choosing one reloads every
        // control for it through bindColor.
        surfaceChoice.setOnClickListener(view -> activity.showPicker(style, surfaceChoice,
                "Color to edit", options -> {
                    for (int i = 0; i < SURFACES.length; i++) {
                        // Copied into a local so each lambda captures its own index rather than
                        // the loop variable.
                        int surface = i;
                        activity.addOption(style, options, style.text(SURFACES[i]), null,
                                selectedSurface == i, () -> {
                                    selectedSurface = surface;
                                    bindColor();
                                });
                    }
                }));
        style.append(layout, surfaceChoice, 12);

        // The wheel is the source of this change, so it is not resynced; only the slider, hex
        // field and preview are updated.
        wheel = new ColorWheel(activity, style, selected -> {
            colors[selectedSurface] = selected;
            syncBrightness();
            syncHex(selected);
            renderPreview();
        });
        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wheelParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(wheel, wheelParams);

        brightnessLabel = style.label("", 15, style.panelInk);
        style.append(layout, brightnessLabel, 0);
        brightness = new SeekBar(activity);
        // Progress 0..100 maps to wheel brightness 0..1, so 37 becomes 0.37f.
        brightness.setMax(100);
        brightness.setMinHeight(style.dp(48));
        ColorStateList ink = ColorStateList.valueOf(style.panelInk);
        brightness.setProgressTintList(ink);
        brightness.setThumbTintList(ink);
        brightness.setProgressBackgroundTintList(
                ColorStateList.valueOf(style.panelSecondary));
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // The label follows every change, but only user drags change the color; progress
                // set by syncBrightness stops here and does not feed back into the wheel.
                updateBrightnessLabel(value);
                if (!fromUser) return;
                int selected = wheel.setBrightness(value / 100f);
                colors[selectedSurface] = selected;
                syncHex(selected);
                renderPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        style.append(layout, brightness, 0);

        hex = field("Hex color", 7, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        hex.setSelectAllOnFocus(true);
        hex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Partial input that does not parse is ignored and leaves the last valid color in
                // place.
                if (binding) return;
                Integer parsed = readHex(text);
                if (parsed == null) return;
                colors[selectedSurface] = parsed;
                wheel.setColor(parsed);
                syncBrightness();
                renderPreview();
            }
        });
        style.append(layout, hex, 0);
    }

    /**
     * Pushes the selected surface's color into every control. The wheel goes first because
     * syncBrightness reads brightness back from it.
     */
    private void bindColor() {
        int selected = colors[selectedSurface];
        surfaceChoice.setText(style.text("Color to edit") + "\n"
                + style.text(SURFACES[selectedSurface]));
        wheel.setColor(selected);
        syncBrightness();
        syncHex(selected);
        renderPreview();
    }

    private void syncBrightness() {
        // Rounds to a whole percent, so 0.456 becomes 46.
        int value = Math.round(wheel.brightness() * 100f);
        brightness.setProgress(value);
        updateBrightnessLabel(value);
    }

    private void syncHex(int color) {
        // setText fires the TextWatcher synchronously, so the flag must be set around it. Any
        // stale validation error is cleared as well.
        binding = true;
        hex.setError(null);
        // Drops the alpha byte, so 0xFF1A2B3C is shown as "#1A2B3C".
        hex.setText(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
        binding = false;
    }

    private void updateBrightnessLabel(int value) {
        String text = style.text("Brightness: %d%%", value);
        brightnessLabel.setText(text);
        // The same text is used as the slider's content description, so the slider reports its
        // current value.
        brightness.setContentDescription(text);
    }

    /**
     * Accepts exactly six hex digits in either case, with an optional leading "#", and returns an
     * opaque ARGB color: "#1a2b3c" gives 0xFF1A2B3C, while "#FFF" or "12345G" give null.
     */
    private static Integer readHex(CharSequence source) {
        String value = source.toString();
        if (value.startsWith("#")) value = value.substring(1);
        if (!value.matches("[0-9A-Fa-f]{6}")) return null;
        return 0xFF000000 | Integer.parseInt(value, 16);
    }

    private void renderPreview() {
        // The palette is rebuilt from all five entries every time, so the text colors come from
        // AppPalette.custom rather than from the stored values.
        AppPalette palette = palette();
        preview.setBackgroundColor(palette.canvas);
        previewTitle.setTextColor(palette.ink);
        previewCard.setBackgroundColor(palette.paper);
        previewTimer.setTextColor(palette.panelInk);
        previewAccent.setBackgroundColor(palette.accent);
        previewAccent.setTextColor(palette.onAccent);
        previewSecondary.setBackgroundColor(palette.soft);
        previewSecondary.setTextColor(palette.onSoft);
        previewChart.setBackgroundColor(palette.chartColor);
        // The chart label's text color is derived from the chart color itself, because the palette
        // supplies no ink for that surface.
        previewChart.setTextColor(AppPalette.readableInk(palette.chartColor));
    }

    private AppPalette palette() {
        return AppPalette.custom(colors[0], colors[1], colors[2],
                colors[3], colors[4]);
    }
}
