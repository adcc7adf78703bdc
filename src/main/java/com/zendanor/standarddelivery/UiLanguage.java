/*
 * Supplies a fixed set of UI languages, saves the chosen one in shared preferences as a language
 * tag, and wraps a context so Android resources use that locale. text translates by looking up the
 * English string in a per-language map read once from a tab-separated asset, falling back to the
 * English string itself. It then formats the result with the language's locale.
 */
package com.zendanor.standarddelivery;

import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

enum UiLanguage {
    ENGLISH("English", "en-US"),
    TURKISH("Türkçe", "tr-TR"),
    JAPANESE("日本語", "ja-JP"),
    FRENCH("Français", "fr-FR");

    final Locale locale;
    private final String label;
    /**
     * Filled by translations, which is synchronized; each constant holds its own map.
     */
    private Map<String, String> strings;

    UiLanguage(String label, String tag) {
        this.label = label;
        this.locale = Locale.forLanguageTag(tag);
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * A missing or unrecognized saved tag matches no option, so English is returned.
     */
    static UiLanguage load(Context context) {
        String saved = context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .getString("choice", "");
        for (UiLanguage option : values()) {
            if (option.locale.toLanguageTag().equals(saved)) {
                return option;
            }
        }
        return ENGLISH;
    }

    void save(Context context) {
        context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .edit().putString("choice", locale.toLanguageTag()).apply();
    }

    Context localize(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    String text(Context context, String key, Object... arguments) {
        // English skips the table because the keys already are English text.
        String value = this == ENGLISH
                ? key
                : translations(context).getOrDefault(key, key);
        // Without arguments the value is returned unformatted, so a literal percent sign survives.
        return arguments.length == 0 ? value : String.format(locale, value, arguments);
    }

    // Each line of the table has one tab-separated column per language, in enum order;
    // the English column is the lookup key. The map is cached only after a successful read.
    private synchronized Map<String, String> translations(Context context) {
        if (strings != null) {
            return strings;
        }
        Map<String, String> result = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("localization/strings.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty columns, so every full row has exactly one
                // field per language. An empty cell is not translated yet, so it stays out and
                // the English key is shown.
                String[] parts = line.split("\t", -1);
                if (parts.length == values().length && !parts[ordinal()].isEmpty()) {
                    // Escaped newlines become real ones in both key and value, so callers pass
                    // real newlines.
                    result.put(parts[0].replace("\\n", "\n"), parts[ordinal()].replace("\\n", "\n"));
                }
            }
            strings = result;
        } catch (IOException ignored) {
        }
        return result;
    }
}
