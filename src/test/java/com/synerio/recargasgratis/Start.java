/*
 * Takes the MainActivity that ServerTest.startApp hands back and reports its screen in two ways.
 * It prints the text of every visible view, read depth first from the decor view and then from
 * each dialog fragment's own window, and it writes a PNG of the decor view drawn into a bitmap.
 */
package com.synerio.recargasgratis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric, against a server already running at api_url
 * (tools/start.sh starts both): the launcher activity runs until MainActivity shows, then the
 * screen's visible text is printed and a picture of it written. Not a test: surefire leaves it
 * out unless asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity main = ServerTest.startApp().get();

        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        printText(screen);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // A dialog fragment draws in a separate window, so its text is not under the
            // activity's decor view; one whose getDialog() is null has no dialog window to read
            // and is passed over.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                System.out.println("== dialog ==");
                printText(((DialogFragment) f).getDialog().getWindow().getDecorView());
            }
        }

        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
        // class is what makes draw() put real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file);
    }

    private static void printText(View view) {
        // An invisible or gone view ends the walk of its whole subtree, so text inside hidden
        // containers is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
