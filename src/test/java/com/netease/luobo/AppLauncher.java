/*
 * Starts the app as a host would, under Robolectric, through a plain main that runs the single
 * test with JUnitCore. main first starts a local server that takes the JVM's http traffic, so
 * requests made during launch reach it. The test resolves the launcher activity from the manifest,
 * takes it through its lifecycle, prints the view tree with ids, texts and hidden flags, and draws
 * the decor view into a PNG. Native graphics and the fixed screen qualifiers give the window a
 * real size to draw.
 */
package com.netease.luobo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the host's part. Creates the application from the manifest, opens the launcher activity,
 * prints its views and writes a screenshot (target/app.png). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        LocalServer.start(0).useAsProxy(); // the backend stand-in; every http:// request of the app reaches it
        // JUnitCore supplies the Robolectric runner and its sandbox, which main alone does not
        // have; failures are printed with their stack traces.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
    }

    @Test
    public void launch() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The launcher intent is limited to the app's own package, so only its manifest's launcher
        // activity can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        System.out.println("launcher activity: " + info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out.
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // The qualifiers' 360×640 dp at xhdpi, a density of 2, give a 720×1280 px window; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        File out = new File("target/app.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // Views without an id print none; the others show their resource entry name after "#".
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String hidden = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + hidden);
        // Children print under their parent, each level indented two more spaces.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
