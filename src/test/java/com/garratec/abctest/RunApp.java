package com.garratec.abctest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Runs the app as a user starts it: Loading from the launcher on a landscape tablet, with the
 * server stand-in up. Saves target/screen-loading.png and prints the texts on the screen.
 * Run with: mvn -q test -Dtest=RunApp -Dtests.quiet=false
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Host.device();
        Loading loading = Host.start();
        if (GlobalApp.DialogOne != null) GlobalApp.DialogOne.dismiss();
        Host.waitFor(() -> true);
        View screen = loading.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen-loading.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        Host.texts(screen, texts);
        System.out.println("Screen saved to target/screen-loading.png\nTexts on the screen:\n" + texts);
    }
}
