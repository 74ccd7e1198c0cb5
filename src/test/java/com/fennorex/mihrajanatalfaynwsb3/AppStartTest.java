/*
 * Runs the app under Robolectric the way the launcher would. It checks the manifest's application
 * class, finds the one launcher activity and starts it through setup. It then walks the visible
 * view tree for texts and draws the window into a PNG. NATIVE graphics mode makes that drawing
 * render real pixels.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the manifest's application and launcher activity), prints the
 * texts its first screen shows and writes a picture of it to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void appStartsOnTheLauncherShowingTheScreenTitles() throws Exception {
        // The application object Robolectric created must be the manifest's AndromoApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent is limited to this package, so exactly one activity must answer it.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        // The activity class comes from the manifest entry rather than a fixed name, so a changed
        // launcher activity is still found.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        // setup drives create, start, postCreate, resume and visible, so the first screen is laid
        // out before it is read.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("First screen shows: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));
        assertTrue(texts.contains(activity.getString(R.string.Audio174399_activity_title)));

        // The bitmap takes the decor view's laid-out size, so the picture covers exactly the
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        // mkdirs creates target/ when it is missing; without it the FileOutputStream would fail.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of it: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden or gone views and everything under them are skipped, so only texts a user could
        // see are listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
