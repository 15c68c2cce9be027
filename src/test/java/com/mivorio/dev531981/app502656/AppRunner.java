/*
 * Builds one activity by reflection and runs its services and pending main-looper work. Then it
 * prints the title and visible text to standard output and renders the decor view to a PNG. The
 * screen name is joined to the application package, so it must be a class in that package.
 */
package com.mivorio.dev531981.app502656;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric: the home screen, or the screen named by {@code -Dscreen=...}
 * (a simple class name). Prints the title and the text the screen shows, and saves a screenshot
 * to {@code target/<screen>.png}. The services that the screen starts run (StationServices). Run
 * it with README's start command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "HomeActivity");
        // An unknown name throws ClassNotFoundException, and a class that is not an Activity fails
        // in asSubclass with ClassCastException.
        Class<? extends Activity> screen = Class.forName(
                RuntimeEnvironment.getApplication().getPackageName() + "." + name).asSubclass(Activity.class);
        // Created before the screen is set up and run only after setup, so whatever setup starts
        // is already in place when run is called.
        StationServices services = new StationServices();
        Activity activity = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        services.run();
        // Runs main-looper tasks due within the next two seconds, so that callbacks delayed by
        // setup or the services land before any text is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        System.out.println("== " + name + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);

        // The decor view is not laid out on its own here, so a fixed 480x800 pass is forced and
        // the bitmap matches it exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path: target must already exist under the working directory, or
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first in child order; an invisible or gone view hides its whole subtree, and TextView
     * subclasses such as buttons print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
