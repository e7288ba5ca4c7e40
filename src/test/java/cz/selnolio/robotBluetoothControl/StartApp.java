/*
 * Resolves the package's launch intent, builds that activity under Robolectric at a fixed screen
 * size, and draws its decor view into a PNG. The main looper is idled between setup and drawing so
 * that work the activity posts during startup is reflected in the picture.
 */
package cz.selnolio.robotBluetoothControl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: the launcher activity of the manifest's MAIN/LAUNCHER intent, in Robolectric,
 * and saves its window as target/start.png. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Returns the manifest's MAIN/LAUNCHER intent with its component set; without such an
        // entry it is null and the next line fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast is unchecked, which is why the method suppresses the warning.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent makes getIntent() inside the activity return it; setup()
        // drives create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so the bitmap's size follows the dp values of the class
        // qualifier; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream cannot be opened.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + launcher.getName() + "; its window is saved as " + out.getAbsolutePath());
    }
}
