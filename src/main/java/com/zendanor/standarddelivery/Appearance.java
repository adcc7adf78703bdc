/*
 * Holds the user's theme, font, text-size and timer-size choices together with a custom palette,
 * and persists them in the private "appearance" preferences. load reads each enum by name with a
 * fallback. It gets the custom palette by rebuilding one from the per-color keys and passing it to
 * CustomThemes.selectedPalette. save writes the same keys back, and sameAs compares exactly what
 * save stores. Callers resolve colors through palette, which sends CUSTOM to the stored palette
 * and every other theme to its preset or to system night mode.
 */
package com.zendanor.standarddelivery;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

final class Appearance {
  enum Theme {
    SYSTEM("System", null),
    LIGHT("Light", AppPalette.CURRENT_LIGHT),
    DARK("Dark", AppPalette.CURRENT_DARK),
    PANTRY("Warm pantry", AppPalette.PANTRY),
    STUDIO("Modern studio", AppPalette.STUDIO),
    SAGE("Pastel sage", AppPalette.SAGE),
    SAGE_NIGHT("Sage night", AppPalette.SAGE_NIGHT),
    PEACH("Pastel peach", AppPalette.PEACH),
    PEACH_NIGHT("Peach night", AppPalette.PEACH_NIGHT),
    SOLARIZED("Solarized light", AppPalette.SOLARIZED),
    CATPPUCCIN("Catppuccin latte", AppPalette.CATPPUCCIN),
    MIDNIGHT("Midnight kitchen", AppPalette.MIDNIGHT),
    CHARCOAL("Charcoal", AppPalette.CHARCOAL),
    BERRY_FIZZ("Berry fizz", AppPalette.BERRY_FIZZ),
    OCEAN_ARCADE("Ocean arcade", AppPalette.OCEAN_ARCADE),
    CITRUS_POP("Citrus pop", AppPalette.CITRUS_POP),
    CUSTOM("Custom", null);

    private final String label;
    private final AppPalette preset;

    Theme(String label, AppPalette preset) {
      this.label = label;
      this.preset = preset;
    }

    /**
     * Presets answer directly; SYSTEM, and CUSTOM if asked here, get the current light or dark
     * palette from the night bits of uiMode.
     */
    AppPalette palette(Configuration configuration) {
      if (preset != null) return preset;
      boolean night = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
          == Configuration.UI_MODE_NIGHT_YES;
      return night ? AppPalette.CURRENT_DARK : AppPalette.CURRENT_LIGHT;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  enum Font {
    /**
     * Text and timer families are set separately, so DEFAULT pairs sans-serif text with a
     * monospace timer.
     */
    DEFAULT("Default", "sans-serif", "monospace", null),
    SERIF("Serif", "serif", "serif", null),
    MONOSPACE("Monospace", "monospace", "monospace", null),
    CONDENSED("Roboto Condensed", "sans-serif-condensed", "sans-serif-condensed", null),
    INTER("Inter", "sans-serif", "sans-serif", "fonts/inter.ttf"),
    OPEN_SANS("Open Sans", "sans-serif", "sans-serif", "fonts/open-sans.ttf");

    private final String label;
    final String textFamily;
    final String timerFamily;
    final String asset;

    Font(String label, String textFamily, String timerFamily, String asset) {
      this.label = label;
      this.textFamily = textFamily;
      this.timerFamily = timerFamily;
      this.asset = asset;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  enum Scale {
    STANDARD("Standard", 1f),
    LARGE("Large", 1.15f),
    EXTRA_LARGE("Extra large", 1.3f);

    private final String label;
    private final float multiplier;

    Scale(String label, float multiplier) {
      this.label = label;
      this.multiplier = multiplier;
    }

    /**
     * For example, 16sp at LARGE gives 16 * 1.15 = 18.4.
     */
    float apply(int spSize) {
      return spSize * multiplier;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  final Theme theme;
  final Font font;
  final Scale textSize;
  final Scale timerSize;
  final AppPalette custom;

  Appearance(Theme theme, Font font, Scale textSize, Scale timerSize) {
    // Defaults the custom palette to the light preset, which keeps custom non-null for save and
    // sameAs.
    this(theme, font, textSize, timerSize, AppPalette.CURRENT_LIGHT);
  }

  Appearance(Theme theme, Font font, Scale textSize, Scale timerSize, AppPalette custom) {
    this.theme = theme;
    this.font = font;
    this.textSize = textSize;
    this.timerSize = timerSize;
    this.custom = custom;
  }

  static Appearance load(Context context) {
    SharedPreferences preferences = preferences(context);
    // The palette from the older custom_* keys is rebuilt first and passed to
    // CustomThemes.selectedPalette. Each enum falls back to its default when its key is missing or
    // unreadable.
    AppPalette legacy = legacyCustom(preferences);
    AppPalette selected = CustomThemes.selectedPalette(preferences, legacy);
    return new Appearance(read(preferences, "theme", Theme.SYSTEM),
        read(preferences, "font", Font.DEFAULT),
        read(preferences, "text_size", Scale.STANDARD),
        read(preferences, "timer_size", Scale.STANDARD), selected);
  }

  static AppPalette legacyCustom(SharedPreferences preferences) {
    AppPalette fallback = AppPalette.CURRENT_LIGHT;
    // Built in two passes. The three-color build supplies default soft and chart values (soft
    // derived from canvas, chart equal to accent), then the palette is rebuilt with any stored
    // soft and chart. Missing color keys take the light preset's colors.
    AppPalette theme = AppPalette.custom(readColor(preferences, "custom_canvas", fallback.canvas),
        readColor(preferences, "custom_paper", fallback.paper),
        readColor(preferences, "custom_accent", fallback.accent));
    return AppPalette.custom(theme.canvas, theme.paper, theme.accent,
        readColor(preferences, "custom_soft", theme.soft),
        readColor(preferences, "custom_chart", theme.chartColor));
  }

  AppPalette palette(Theme theme, Configuration configuration) {
    // CUSTOM must be caught here because its enum entry has no preset and would otherwise resolve
    // like SYSTEM.
    return theme == Theme.CUSTOM ? custom : theme.palette(configuration);
  }

  void save(Context context) {
    // Enums are stored by name for read to turn back with valueOf. apply updates memory at once
    // and writes to disk asynchronously.
    preferences(context).edit()
        .putString("theme", theme.name())
        .putString("font", font.name())
        .putString("text_size", textSize.name())
        .putString("timer_size", timerSize.name())
        .putInt("custom_canvas", custom.canvas)
        .putInt("custom_paper", custom.paper)
        .putInt("custom_accent", custom.accent)
        .putInt("custom_soft", custom.soft)
        .putInt("custom_chart", custom.chartColor)
        .apply();
  }

  boolean sameAs(Appearance other) {
    // Compares only the five custom colors that save writes.
    return theme == other.theme && font == other.font
        && textSize == other.textSize && timerSize == other.timerSize
        && custom.canvas == other.custom.canvas
        && custom.paper == other.custom.paper
        && custom.accent == other.custom.accent
        && custom.soft == other.custom.soft
        && custom.chartColor == other.custom.chartColor;
  }

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
  }

  private static <T extends Enum<T>> T read(
      SharedPreferences preferences, String key, T fallback) {
    try {
      // A name the enum does not know throws IllegalArgumentException, and a non-string value
      // under the key throws ClassCastException; both yield the fallback.
      return Enum.valueOf(fallback.getDeclaringClass(),
          preferences.getString(key, fallback.name()));
    } catch (IllegalArgumentException | ClassCastException ignored) {
      return fallback;
    }
  }

  private static int readColor(
      SharedPreferences preferences, String key, int fallback) {
    try {
      // A value of another type under the key throws ClassCastException, which yields the default
      // color.
      return preferences.getInt(key, fallback);
    } catch (ClassCastException ignored) {
      return fallback;
    }
  }
}
