/*
 * Runs the storefront editor end to end. A company gets two products shown in the catalog and one
 * hidden from it. The storefront is then published with a colour picked by touch, a logo and a
 * cover. After a relaunch the test checks the saved colour, the image sizes, the product cards and
 * the link back to product editing.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class CatalogTest extends AppCase {
  /**
   * Finds the image view by its content description and returns the width of the bitmap it shows.
   * It fails with a cast error if the view holds any other kind of drawable.
   */
  int bitmapWidth(String description) {
    return ((BitmapDrawable) ((ImageView) described(description)).getDrawable()).getBitmap().getWidth();
  }

  /**
   * Waits for the editor button, so later steps act on a catalog screen that has finished loading.
   */
  void openCatalog() {
    menu("Catálogo");
    see("Editar vitrina");
  }

  @Test public void customiseStorefront() throws Exception {
    company();
    product("Taladro", 50000, 3, "catalogVisible", true);
    product("Sierra", 20000, 0, "catalogVisible", true);
    product("Repuesto interno", 1000, 9, "catalogVisible", false);
    reload();
    openCatalog();
    see("Sin publicar · nadie más lo ve");
    // The count is 2 because the product with catalogVisible false is left out, while the product
    // with zero stock still counts.
    see("Productos en el catálogo (2)");
    tap("Editar vitrina");
    choose("Estado del catálogo", "Publicado");
    tap("Color de la vitrina · Elegir color");
    View square = described("Selector táctil de intensidad y luminosidad. También puedes usar las barras inferiores.");
    long now = SystemClock.uptimeMillis();
    // A press and a release at 80% across and 30% down the square pick a colour; both events carry
    // the same timestamp.
    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
      square.dispatchTouchEvent(MotionEvent.obtain(now, now, action, square.getWidth() * 0.8f, square.getHeight() * 0.3f, 0));
    TextView preview = find(TextView.class, t -> t.getText().toString().startsWith("Vista previa · #"), t -> false);
    // The prefix "Vista previa · " is 15 characters long, so the substring starts at the '#' and
    // parseColor receives the hex text.
    int color = Color.parseColor(preview.getText().toString().substring(15));
    // Proves that the touch moved the colour away from #2457a7.
    assertFalse(color == Color.parseColor("#2457a7"));
    tap("Usar color");
    tap("Elegir logo");
    pick(305, image("logo.png", Color.RED));
    see("Imagen lista. Guarda para conservarla.");
    tap("Elegir portada");
    pick(306, image("portada.png", Color.GREEN));
    see("Imagen lista. Guarda para conservarla.");
    tap("Guardar vitrina");
    see("Publicado · tus clientes pueden verlo");

    relaunch();
    openCatalog();
    see("Publicado · tus clientes pueden verlo");
    // The banner is the parent of the business name whose background is a GradientDrawable. Its
    // fill must equal the colour picked before the relaunch.
    View banner = (View) find(TextView.class, t -> t.getText().toString().equals("Ferretería Sur") && t.getParent() != null
        && ((View) t.getParent()).getBackground() instanceof GradientDrawable, t -> false).getParent();
    assertEquals(color, ((GradientDrawable) banner.getBackground()).getColor().getDefaultColor());
    // Both chosen images read back 40 pixels wide after saving and relaunching.
    assertEquals(40, bitmapWidth("Logo del catálogo"));
    assertEquals(40, bitmapWidth("Portada del catálogo"));
    see("Productos en el catálogo (2)");
    see("Taladro\n$50.000 / unidad\nDisponible · 3 unidad");
    // A product with zero stock shows Agotado instead of an available amount.
    see("Sierra\n$20.000 / unidad\nAgotado");
    assertFalse(screen().contains("Repuesto interno"));
    touch("Taladro, editar producto");
    see("Existencias actuales");
    assertEquals("Taladro", field("Nombre del producto").getText().toString());
  }
}
