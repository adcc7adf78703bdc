/*
 * Loads the saved UI language when the base context is attached and attaches the context returned
 * by its localize call, so this activity's resources follow that language for its whole life.
 * Subclasses read the language, its locale and translated text, and use switchMode for animated
 * switches.
 */
package com.zendanor.standarddelivery;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

abstract class LocalizedActivity extends Activity {
    private UiLanguage language;
    @Override
    protected void attachBaseContext(Context base) {
        language = UiLanguage.load(base);
        super.attachBaseContext(language.localize(base));
    }
    /**
     * Resolves an animation resource by name at run time; getIdentifier returns 0 when no resource
     * of that name exists.
     */
    final int modeAnimation(String name) {
        return getResources().getIdentifier(name, "anim", getPackageName());
    }
    final void switchMode(Intent intent) {
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, modeAnimation("mode_enter"), modeAnimation("mode_exit")).toBundle());
    }
    final UiLanguage language() { return language; }
    final Locale locale() { return language.locale; }
    final String text(String source, Object... args) { return language.text(this, source, args); }
}
