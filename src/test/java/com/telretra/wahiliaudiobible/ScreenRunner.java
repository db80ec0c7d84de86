/*
 * Runs as a single JUnit test: it opens the screen class named by the screen system property
 * through ScreenHost, prints a text summary of it, renders its window to a PNG under target and
 * then closes the host. Native graphics mode makes the decor view draw real pixels into the
 * bitmap. describe reads the action bar title, each laid-out list row and the player bar, using
 * text to look up a TextView.
 */
package com.telretra.wahiliaudiobible;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, as its host would run it: opens the screen that the
 * "screen" property names (the first launcher screen, Audio43087, by default), prints what it
 * shows and writes its picture to target/&lt;screen&gt;.png. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {
    @Test
    public void start() throws Exception {
        // Takes a simple class name in this package; for example, -Dscreen=Audio43548 opens
        // Audio43548, and without the property Audio43087 opens.
        String screen = System.getProperty("screen", "Audio43087");
        ScreenHost host = new ScreenHost();
        // Throws ClassNotFoundException for a name not in the package and ClassCastException for a
        // class that is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // The screen must be an AppCompatActivity, because describe reads its support action bar.
        AppCompatActivity activity = (AppCompatActivity) host.open(type).get();
        System.out.println(describe(activity));
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view laid out during setup; Bitmap.createBitmap throws if either
        // size is zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        // Not reached if drawing or writing throws, so the server is left running in that case.
        host.close();
    }

    /** The title, one line a row (title, description, state) and the player bar. */
    static String describe(AppCompatActivity activity) {
        StringBuilder text = new StringBuilder("Screen: " + activity.getSupportActionBar().getTitle() + "\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Iterates the RecyclerView's child views, so only rows that are laid out are printed, not
        // every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append("  ").append(text(row, R.id.title)).append(" | ").append(text(row, R.id.description));
            // The state column is appended only when visible, giving for example "  Track 2 | … |
            // Playing".
            if (row.findViewById(R.id.state).getVisibility() == View.VISIBLE)
                text.append(" | ").append(text(row, R.id.state));
            text.append('\n');
        }
        // The pause button shows only while a track plays, so its visibility marks the state as
        // [pause] or [play].
        boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        return text.append("Player: ").append(text(activity.getWindow().getDecorView(), R.id.track_title))
                .append(" ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append(playing ? " [pause]" : " [play]").toString();
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
