/*
 * Draws a view into an ARGB_8888 bitmap and writes it as a lossless PNG, creating the folder as
 * needed.
 */
package com.solmetro.gd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/** Writes what a window shows to target/screens/NAME.png (tests run with native graphics). */
public final class Screens {
    public static File save(View root, String name) throws Exception {
        // Each side is at least 1 because createBitmap rejects a zero size, which a view has
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
