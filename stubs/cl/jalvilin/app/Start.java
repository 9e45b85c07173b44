/*
 * The host's part, as a phone's launcher: starts the stand-in server (StubServer.install points
 * the app at it), runs MainActivity under Robolectric, waits for its first screen, prints the
 * screen's texts and writes a screenshot to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package cl.jalvilin.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
  @Test public void start() throws Exception {
    StubServer server = StubServer.install();
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      View screen = activity.getWindow().getDecorView();
      // The first screen is there once the loading screen (its progress spinner) is gone.
      for (long end = System.currentTimeMillis() + 30_000; busy(screen) && System.currentTimeMillis() < end; ) {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
      }
      List<String> texts = new ArrayList<>();
      texts(screen, texts);
      System.out.println("Pantalla inicial:");
      for (String text : texts) System.out.println("  " + text);
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      File png = new File("target", "start.png");
      try (OutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
      System.out.println("Captura: " + png.getAbsolutePath());
      if (busy(screen)) throw new AssertionError("La primera pantalla no apareció.");
    } finally { server.stop(); }
  }

  static boolean busy(View view) {
    if (view instanceof ProgressBar && view.isShown()) return true;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (busy(((ViewGroup) view).getChildAt(i))) return true;
    return false;
  }

  static void texts(View view, List<String> out) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
  }
}
