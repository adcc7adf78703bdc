/*
 * The README's start command: resolves the manifest's launcher activity as Android does, starts
 * it and prints the texts its first screen shows. It is left out of the test suite.
 */
package com.zendanor.standarddelivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = launch.getComponent().getClassName();
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        Screens.settle();
        System.out.println("Started " + name);
        System.out.println(Screens.texts(Screens.root(activity)));
    }
}
