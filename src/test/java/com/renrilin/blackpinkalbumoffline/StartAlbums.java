/*
 * Drives each listed screen through create, start, resume and visible under Robolectric, then has
 * the single shared Host run its services before reading the screen. Screens are handled strictly
 * one at a time: each is printed, drawn and then torn down before the next is built, and all
 * screenshots land in one directory.
 */
package com.renrilin.blackpinkalbumoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (see README): opens each album screen under Robolectric as Android would,
 * does the host's part with its services, prints its album name and track titles and writes a
 * screenshot of it to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAlbums {
    /**
     * Order here is the order of printed output; every class must lay out a ListView with id
     * tracks, or the cast and adapter lookup below fail.
     */
    private static final List<Class<? extends AudioActivity>> SCREENS = Arrays.asList(Audio471013.class,
            Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final File screenshots = new File("target/screenshots");
        // The result is ignored because mkdirs returns false when the directory already exists; a
        // real failure surfaces as an exception from FileOutputStream.
        screenshots.mkdirs();
        for (Class<? extends AudioActivity> type : SCREENS) {
            final ActivityController<? extends AudioActivity> controller =
                    Robolectric.buildActivity(type).create().start().resume().visible();
            // Runs after visible(), so the services act on a screen that has already been created
            // and resumed.
            host.runServices();
            final AudioActivity screen = controller.get();
            System.out.println(screen.getTitle());
            final ListAdapter tracks = ((ListView) screen.findViewById(R.id.tracks)).getAdapter();
            for (int i = 0; i < tracks.getCount(); i++) System.out.println("  " + tracks.getItem(i));

            final View window = screen.getWindow().getDecorView();
            // Sizes come from the laid-out decor view, and native graphics mode makes draw render
            // real pixels into the bitmap.
            final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(screenshots, type.getSimpleName() + ".png"))) {
                // Quality 100 has no effect for lossless PNG; naming by class means a rerun
                // overwrites the previous file.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Destroying each screen before the next one keeps only one activity alive at a time.
            controller.pause().stop().destroy();
        }
    }
}
