/*
 * Starts the app into its home page under a fixed w411dp by h891dp screen with native graphics,
 * lets the looper's clock advance so late work such as images can finish, prints every visible
 * text, and saves the drawn window as a PNG. It asserts nothing beyond what startApp already
 * checks.
 */
package ir.torravel.prestashop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import ir.torravel.prestashop.Activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a unit test; surefire runs it only when named with -Dtest):
 * the host launches the manifest's launcher against the stand-in web service, runs until the
 * home page shows, prints the texts on screen and writes a PNG screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart extends AppHarness {
    @Test
    public void start() throws Exception {
        MainActivity main = startApp();
        // time passes on the device's clock while the images arrive and are drawn
        for (int i = 0; i < 30; i++) {
            // Each round moves the looper clock 250 ms and runs the delayed work due by then;
            // thirty rounds make 7.5 s of device time, while the 100 ms real sleeps (3 s in all)
            // let background work finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
        System.out.println("AppStart: " + main.getClass().getSimpleName() + " shows:");
        for (String text : textsOf(main)) System.out.println("  " + text);

        View root = main.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view, whose size the configured qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dshot.file overrides the output path; otherwise target/start.png is used, relative to
        // the working directory.
        File file = new File(System.getProperty("shot.file", "target/start.png"));
        // The path is made absolute first because a bare file name has a null parent; missing
        // directories are then created.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: screenshot " + file.getAbsolutePath());
    }
}
