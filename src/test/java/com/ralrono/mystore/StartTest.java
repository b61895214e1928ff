/*
 * Resolves the launcher activity from the package manager's launch intent and builds it through
 * its lifecycle with Robolectric. It then checks that the activity's WebView loads the bundled
 * page with scripting, file access and the "demo" bridge enabled, and that storage permission is
 * requested.
 */
package com.ralrono.mystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start: the launcher entry of the manifest starts the store page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsStorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, so the test fails if that entry
        // names a class that is not an Activity.
        Class<? extends Activity> started = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(started, launch).setup().get();

        WebView browser = activity.findViewById(R.id.mybrowser);
        // The page receives the absolute external files path as the value of intsd, so a directory
        // /x gives index.html?intsd=/x.
        assertEquals("file:///android_asset/index.html?intsd=" + activity.getExternalFilesDir(null).getAbsolutePath(),
                shadowOf(browser).getLastLoadedUrl());
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertTrue(browser.getSettings().getAllowFileAccess());
        assertNotNull(shadowOf(browser).getJavascriptInterface("demo"));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // open throws if index.html is missing from the assets, which fails the test.
        activity.getAssets().open("index.html").close();
    }
}
