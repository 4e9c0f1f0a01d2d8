/*
 * main runs the launch test through JUnit so it can start outside Maven, exiting 0 or 1 by the
 * result. launch resolves the launcher activity, builds it with Robolectric, prints its decor view
 * through dump and draws that view into a PNG. dump walks the tree depth first, indenting each
 * child two spaces deeper than its parent.
 */
package com.mivorio.dev430593.app578365;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "starts" the app under Robolectric. Finds the MAIN/LAUNCHER activity
 * declared in the manifest, runs it to the resumed state, prints its view tree and
 * saves a screenshot to target/launch.png.
 *   mvn -q test -Dtest=AppLauncher            (or: java -cp ... com.example.proto.AppLauncher)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // runClasses reports only through the Result, so failures are printed here.
        Result r = JUnitCore.runClasses(AppLauncher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the query to the app's own package leaves out other packages' launcher
        // activities.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        // Naming the resolved class makes the intent explicit, as the activity would receive it
        // from the system.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the views are laid out
        // before the dump and the drawing.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

        System.out.println("Started " + info.activityInfo.name + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        dump(root, "");

        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder fails the
        // write.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + png.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        // A runtime-generated id has no resource entry and throws Resources.NotFoundException,
        // which is skipped.
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // id without a name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        // Bounds print as left,top widthxheight within the parent, e.g. "android.widget.TextView
        // id/title \"Home\" [0,56 1080x48]".
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop())
                .append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        // VISIBLE is the unmarked case; anything else is shown as GONE or INVISIBLE.
        if (v.getVisibility() != View.VISIBLE) {
            line.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
