/*
 * Stores up to ten named five-color palettes in the app's shared preferences, each under a
 * "named_theme_<slot>_" key prefix, together with the index of the active slot. A slot exists
 * exactly when its name key is present. The constructor runs a one-time migration guarded by a
 * flag; after that, save and activate also switch the "theme" preference to CUSTOM, while deleting
 * the active theme clears the active slot and falls back to SYSTEM if CUSTOM was selected.
 * selectedPalette is static so code holding only the preferences can resolve the active colors.
 */
package com.zendanor.standarddelivery;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class CustomThemes {
    static final int LIMIT = 10;
    static final int NAME_LIMIT = 40;
    /**
     * Means "no slot": a new theme in save, and no active theme in activeSlot.
     */
    private static final int NEW = -1;

    private static final String ACTIVE_SLOT = "named_theme_active";
    private static final String MIGRATED = "named_themes_migrated";

    private final SharedPreferences preferences;

    CustomThemes(Context context) {
        preferences = Appearance.preferences(context);
        if (preferences.getBoolean(MIGRATED, false)) return;
        // The flag goes into the same editor as the migrated theme, so both are written together
        // and the migration never repeats.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(MIGRATED, true);
        // Moves a single legacy custom palette into slot 0 when it was in use or customized.
        if (preferences.contains("custom_canvas")) {
            AppPalette legacy = Appearance.legacyCustom(preferences);
            AppPalette current = AppPalette.CURRENT_LIGHT;
            // The older default custom palette; the legacy colors are kept only when CUSTOM was
            // the selected theme or they differ from this default.
            AppPalette previous = AppPalette.custom(
                    current.canvas, current.paper, current.accent);
            boolean selected = Appearance.Theme.CUSTOM.name().equals(
                    preferences.getString("theme", ""));
            if (selected || !sameColors(legacy, previous)) {
                String name = UiLanguage.load(context).text(context, "Custom theme");
                // The migrated theme takes slot 0 and becomes the active one.
                write(editor, 0, name, legacy).putInt(ACTIVE_SLOT, 0);
            }
        }
        editor.apply();
    }

    /**
     * Empty slots are skipped, so with themes in slots 0 and 3 this returns two themes in slot
     * order.
     */
    List<Theme> all() {
        List<Theme> themes = new ArrayList<>();
        for (int i = 0; i < LIMIT; i++) {
            Theme theme = find(i);
            if (theme != null) themes.add(theme);
        }
        return themes;
    }

    /**
     * Out-of-range slots and slots without a name key return null; missing color keys fall back to
     * the current light palette.
     */
    Theme find(int slot) {
        if (slot < 0 || slot >= LIMIT) return null;
        String key = key(slot);
        String name = preferences.getString(key + "name", null);
        return name == null ? null : new Theme(slot, name, readPalette(preferences, key));
    }

    int activeSlot() {
        return preferences.getInt(ACTIVE_SLOT, NEW);
    }

    boolean activate(int slot) {
        if (find(slot) == null) return false;
        select(preferences.edit(), slot).apply();
        return true;
    }

    /**
     * Checks run in order: name, stale slot, duplicate name, capacity. Names are compared trimmed
     * and without regard to case, skipping the theme's own slot, so saving an edited theme under
     * its old name is allowed while "night" clashes with a saved "Night".
     */
    SaveResult save(int slot, String value, AppPalette palette) {
        String name = value.trim();
        if (name.isEmpty() || name.length() > NAME_LIMIT) return SaveResult.INVALID_NAME;
        if (slot != NEW && find(slot) == null) return SaveResult.MISSING;
        int empty = NEW;
        for (int index = 0; index < LIMIT; index++) {
            Theme theme = find(index);
            // Remembers the first free slot; with slots 0 and 1 used, a new theme goes to 2. With
            // all ten used, save returns FULL, but only after the duplicate check.
            if (theme == null && empty == NEW) empty = index;
            if (theme != null && theme.slot != slot && theme.name.equalsIgnoreCase(name)) {
                return SaveResult.DUPLICATE_NAME;
            }
        }
        int destination = slot == NEW ? empty : slot;
        if (destination == NEW) return SaveResult.FULL;
        // Colors, name, active slot and theme choice are written in one editor, so a saved theme
        // is always active at once.
        select(write(preferences.edit(), destination, name, palette), destination).apply();
        return SaveResult.SAVED;
    }

    void delete(int slot) {
        if (find(slot) == null) return;
        String key = key(slot);
        // Removes all six keys of the slot; a slot that does not exist is left untouched.
        SharedPreferences.Editor editor = preferences.edit()
                .remove(key + "name").remove(key + "canvas").remove(key + "card")
                .remove(key + "accent").remove(key + "secondary").remove(key + "chart");
        if (slot == activeSlot()) {
            editor.remove(ACTIVE_SLOT);
            String base = preferences.getString("theme", "");
            if (Appearance.Theme.CUSTOM.name().equals(base)) {
                editor.putString("theme", Appearance.Theme.SYSTEM.name());
            }
        }
        editor.apply();
    }

    static AppPalette selectedPalette(SharedPreferences preferences, AppPalette fallback) {
        int slot = preferences.getInt(ACTIVE_SLOT, NEW);
        // Falls back when no theme is active, the index is out of range or the active slot has
        // since been emptied.
        if (slot < 0 || slot >= LIMIT || !preferences.contains(key(slot) + "name")) {
            return fallback;
        }
        return readPalette(preferences, key(slot));
    }

    private static SharedPreferences.Editor select(SharedPreferences.Editor editor, int slot) {
        return editor.putInt(ACTIVE_SLOT, slot)
                .putString("theme", Appearance.Theme.CUSTOM.name());
    }

    private static SharedPreferences.Editor write(SharedPreferences.Editor editor, int slot,
            String name, AppPalette palette) {
        String key = key(slot);
        return editor.putString(key + "name", name)
                .putInt(key + "canvas", palette.canvas)
                .putInt(key + "card", palette.paper)
                .putInt(key + "accent", palette.accent)
                .putInt(key + "secondary", palette.soft)
                .putInt(key + "chart", palette.chartColor);
    }

    private static AppPalette readPalette(SharedPreferences preferences, String key) {
        AppPalette current = AppPalette.CURRENT_LIGHT;
        return AppPalette.custom(
                preferences.getInt(key + "canvas", current.canvas),
                preferences.getInt(key + "card", current.paper),
                preferences.getInt(key + "accent", current.accent),
                preferences.getInt(key + "secondary", current.soft),
                preferences.getInt(key + "chart", current.chartColor));
    }

    private static boolean sameColors(AppPalette first, AppPalette second) {
        return first.canvas == second.canvas && first.paper == second.paper
                && first.accent == second.accent && first.soft == second.soft
                && first.chartColor == second.chartColor;
    }

    private static String key(int slot) {
        // Slot 3 gives "named_theme_3_", so its name key is "named_theme_3_name".
        return "named_theme_" + slot + "_";
    }

    enum SaveResult { SAVED, INVALID_NAME, DUPLICATE_NAME, FULL, MISSING }

    static final class Theme {
        final int slot;
        final String name;
        final AppPalette palette;

        Theme(int slot, String name, AppPalette palette) {
            this.slot = slot;
            this.name = name;
            this.palette = palette;
        }
    }
}
