/*
 * Settings screen for the language, the theme (preset or saved custom), the font, the text and
 * timer scales, the custom theme editor and backups. Each change saves a new Appearance and
 * rebuilds the whole view tree through buildScreen with a fresh ScreenStyle, keeping the scroll
 * position. A language change recreates the activity instead. Each setting is a button that opens
 * a dropdown built by showPicker and filled through addOption. The open popup and the editor
 * dialog live in fields, so lifecycle callbacks can close them and a saved bundle can reopen the
 * editor.
 */
package com.zendanor.standarddelivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

public final class SettingsActivity extends LocalizedActivity {
    private Appearance appearance;
    private CustomThemeDialog colorEditor;
    private ScrollView page;
    private PopupWindow picker;
    private CustomThemes themes;

    /**
     * Rebuilds the page at the saved scroll offset, or at the top when there is no saved state.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        themes = new CustomThemes(this);
        appearance = Appearance.load(this);
        buildScreen(state == null ? 0 : state.getInt("scroll"));
        // If the saved bundle holds editor colours, the editor is reopened for the saved slot (-1
        // when none was saved), and the whole bundle is passed to it.
        if (state != null && state.containsKey("theme_colors")) {
            editCustomTheme(state.getInt("theme_slot", -1), state);
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // page is always set by then, because onCreate builds the screen before any state can be
        // saved.
        super.onSaveInstanceState(state); state.putInt("scroll", page.getScrollY());
        if (colorEditor != null) colorEditor.saveDraft(state);
    }

    /**
     * Closing the popup on stop also clears picker through its dismiss listener.
     */
    @Override protected void onStop() { dismissPicker(); super.onStop(); }

    @Override protected void onDestroy() {
        if (colorEditor != null) colorEditor.dismiss();
        super.onDestroy();
    }

    /**
     * Called again after every appearance change. It replaces the page and rebuilds every view
     * with the new colours and fonts.
     */
    private void buildScreen(int scroll) {
        ScreenStyle style = new ScreenStyle(this, appearance);
        page = new ScrollView(this);
        LinearLayout column = style.column(page);
        Button back = style.button("Back to timer", false);
        back.setOnClickListener(view -> finish());
        // Wrap-content parameters keep the back button at its natural width, instead of the full
        // width append would give it.
        column.addView(back, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = style.label("Settings", 28, style.ink); style.setTextStyle(title, 28, Typeface.BOLD);
        style.append(column, title, 20);
        addChoice(style, column, "Language", UiLanguage.values(), language(), value -> {
            // Unlike the other settings, a language change saves and then recreates the activity,
            // so every text() call runs again in the new language.
            value.save(this); recreate();
        });
        LinearLayout preview = style.panel(); style.append(column, preview, 20);
        TextView previewLabel = style.label("Timer preview", 16, style.panelSecondary);
        previewLabel.setGravity(Gravity.CENTER); style.append(preview, previewLabel, 0);
        style.append(preview, style.timer(DurationText.runningClock(48_300, locale())), 2);
        addThemes(style, column);
        // The edit button only appears while a custom theme is active and its slot still exists.
        if (appearance.theme == Appearance.Theme.CUSTOM && themes.find(themes.activeSlot()) != null) {
            Button edit = style.button("Edit custom theme", false);
            edit.setOnClickListener(view -> editCustomTheme(themes.activeSlot(), null));
            style.append(column, edit, 8);
        }
        TextView typography = style.label("Typography", 20, style.ink);
        style.setTextStyle(typography, 20, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) typography.setAccessibilityHeading(true);
        style.append(column, typography, 24);
        addChoice(style, column, "Font", Appearance.Font.values(), appearance.font,
                value -> updateAppearance(new Appearance(appearance.theme, value,
                        appearance.textSize, appearance.timerSize, appearance.custom)));
        addChoice(style, column, "Text size", Appearance.Scale.values(), appearance.textSize,
                value -> updateAppearance(new Appearance(appearance.theme, appearance.font,
                        value, appearance.timerSize, appearance.custom)));
        addChoice(style, column, "Timer size", Appearance.Scale.values(), appearance.timerSize,
                value -> updateAppearance(new Appearance(appearance.theme, appearance.font,
                        appearance.textSize, value, appearance.custom)));
        Button backups = style.button("Backups", false);
        backups.setOnClickListener(view -> startActivity(new Intent(this, BackupActivity.class)));
        style.append(column, backups, 24);
        style.show(page);
        ScrollView page = this.page;
        // The scroll is posted because the new ScrollView has no laid-out child yet and would
        // clamp the offset to 0. The local copy keeps the lambda on this page even if the field is
        // replaced first.
        page.post(() -> page.scrollTo(0, scroll));
    }

    private <T extends Enum<T>> void addChoice(
            ScreenStyle style, LinearLayout column, String label, T[] options, T current,
            Consumer<T> selected) {
        // The button shows the label and the current value on two lines. The option list is only
        // built when the button is tapped.
        Button button = pickerButton(style, text(label) + "\n" + text(current.toString()), null);
        style.append(column, button, 12);
        button.setOnClickListener(view -> showPicker(style, button, label, list -> {
            for (T option : options) {
                addOption(style, list, text(option.toString()), null, option == current,
                        () -> {
                            // Enum identity marks the current option. Tapping it only closes the
                            // popup, so the screen is not rebuilt for no change.
                            if (option != current) selected.accept(option);
                        });
            }
        }));
    }

    private void addThemes(ScreenStyle style, LinearLayout column) {
        // A custom theme counts as current only if the theme is CUSTOM and the active slot
        // resolves. Its saved name then replaces the preset name.
        CustomThemes.Theme activeCustom = appearance.theme == Appearance.Theme.CUSTOM
                ? themes.find(themes.activeSlot()) : null;
        String currentName = activeCustom == null
                ? text(appearance.theme.toString()) : activeCustom.name;
        Button button = pickerButton(
                style, text("Theme") + "\n" + currentName, style.palette);
        style.append(column, button, 12);
        button.setOnClickListener(view -> showPicker(style, button, "Theme", options -> {
            for (Appearance.Theme preset : Appearance.Theme.values()) {
                // CUSTOM is skipped as a preset; saved custom themes are listed on their own after
                // the presets, each with its palette swatch.
                if (preset == Appearance.Theme.CUSTOM) continue;
                addOption(style, options, text(preset.toString()),
                        appearance.palette(preset, getResources().getConfiguration()),
                        preset == appearance.theme, () -> selectPreset(preset));
            }
            List<CustomThemes.Theme> saved = themes.all();
            for (CustomThemes.Theme custom : saved) {
                addOption(style, options, custom.name, custom.palette,
                        activeCustom != null && activeCustom.slot == custom.slot, () -> {
                            // The screen is reloaded only when activate reports success.
                            if (themes.activate(custom.slot)) refreshAppearance();
                        });
            }
            // A New custom theme option is offered while fewer than the limit are saved. Otherwise
            // a notice is shown instead.
            if (saved.size() < CustomThemes.LIMIT) {
                addOption(style, options, text("New custom theme"), null, false,
                        () -> editCustomTheme(-1, null));
            } else {
                TextView limit = style.label("10 themes saved. Delete one to add another.",
                        14, style.panelInk);
                style.append(options, limit, 8);
            }
        }));
    }

    void addOption(ScreenStyle style, LinearLayout column, String name,
                   AppPalette optionPalette, boolean active, Runnable action) {
        // The active option gets a second line, In use, and is marked selected. showPicker uses
        // that mark to scroll it into view.
        Button option = pickerButton(style, name + (active ? "\n" + text("In use") : ""),
                optionPalette);
        option.setSelected(active);
        option.setOnClickListener(view -> {
            // The popup is closed before the action runs, since actions may rebuild the page or
            // open the editor dialog.
            dismissPicker(); action.run();
        });
        // The first option gets no top margin, and each later one gets 6 dp.
        style.append(column, option, column.getChildCount() == 0 ? 0 : 6);
    }

    void dismissPicker() {
        if (picker != null) picker.dismiss();
    }

    void showPicker(ScreenStyle style, Button anchor, String label,
                    Consumer<LinearLayout> options) {
        // Only one popup is open at a time. A new picker closes the previous one, and its dismiss
        // listener then clears the field.
        dismissPicker();
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int spacing = style.dp(8);
        list.setPadding(spacing, spacing, spacing, spacing);
        scroll.addView(list);
        PopupWindow menu = style.dropdown(anchor, scroll, label);
        menu.setOnDismissListener(() -> picker = null);
        // The options are added before measuring, so the measured height reflects the real list.
        options.accept(list);
        // Limits the popup to the space the window has for it below the anchor at the 8 dp offset;
        // longer lists scroll. If that space is 0 or less, the height stays wrap-content.
        int availableHeight = menu.getMaxAvailableHeight(anchor, spacing);
        if (availableHeight > 0) {
            scroll.measure(
                    View.MeasureSpec.makeMeasureSpec(anchor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                            availableHeight, View.MeasureSpec.AT_MOST));
            menu.setHeight(scroll.getMeasuredHeight());
        }
        picker = menu;
        menu.showAsDropDown(anchor, 0, spacing, Gravity.START);
        // Scroll the list so the option in use is visible.
        for (int index = 0; index < list.getChildCount(); index++) {
            View option = list.getChildAt(index);
            if (option.isSelected()) {
                // Posted so the heights are known after the popup is laid out. The list scrolls
                // just enough to show the selected option's bottom plus spacing, clamped at 0. For
                // example, bottom 900, spacing 22 and height 600 scroll to 322.
                scroll.post(() -> scroll.scrollTo(0, Math.max(
                        0, option.getBottom() + spacing - scroll.getHeight())));
                break;
            }
        }
    }

    /**
     * The text is set directly, not through style.button, because callers pass text that is
     * already localized. A palette adds a swatch at the end side.
     */
    private Button pickerButton(ScreenStyle style, String text, AppPalette optionPalette) {
        Button button = style.button("", false);
        button.setText(text);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (optionPalette != null) {
            button.setCompoundDrawablePadding(style.dp(8));
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, style.swatch(optionPalette), null);
        }
        return button;
    }

    private void updateAppearance(Appearance value) {
        // The scroll offset is read before buildScreen replaces page; the appearance is saved
        // first, so a later load returns it.
        int scroll = page.getScrollY(); appearance = value; appearance.save(this); buildScreen(scroll);
    }

    private void selectPreset(Appearance.Theme value) {
        if (value == appearance.theme) return;
        updateAppearance(new Appearance(value, appearance.font, appearance.textSize,
                appearance.timerSize, appearance.custom));
    }

    /**
     * Reloads the appearance from storage, because custom theme activation or the editor may have
     * changed it outside this activity.
     */
    private void refreshAppearance() {
        appearance = Appearance.load(this);
        buildScreen(page.getScrollY());
    }

    private void editCustomTheme(int slotNumber, Bundle state) {
        CustomThemes.Theme theme = themes.find(slotNumber);
        // A non-negative slot that no longer resolves is ignored. A negative slot goes on to the
        // editor with whatever find returned.
        if (slotNumber >= 0 && theme == null) return;
        colorEditor = new CustomThemeDialog(
                this, appearance, themes, theme, state, this::refreshAppearance);
        // Clearing the field on dismiss stops onSaveInstanceState and onDestroy from reaching a
        // closed editor.
        colorEditor.setOnDismissListener(value -> colorEditor = null);
        colorEditor.open();
    }
}
