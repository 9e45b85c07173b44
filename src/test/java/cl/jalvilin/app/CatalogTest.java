package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class CatalogTest extends AppCase {
  View described(String description) {
    return find(View.class, v -> description.contentEquals(nonNull(v.getContentDescription())), v -> false);
  }

  int bitmapWidth(String description) {
    return ((BitmapDrawable) ((ImageView) described(description)).getDrawable()).getBitmap().getWidth();
  }

  void product(StockApi api, String company, String id, String name, long price, int stock, boolean shown) throws Exception {
    long version = api.request("GET", "/api/business", null, company).getLong("version");
    api.request("POST", "/api/inventory", new JSONObject().put("action", "upsert").put("productId", id).put("create", true).put("version", version)
        .put("product", new JSONObject().put("name", name).put("unit", "unidad").put("price", price).put("stock", stock).put("catalogVisible", shown)), company);
  }

  void openCatalog() {
    see("Más funciones");
    tap("Más funciones");
    tap("Catálogo");
    see("Editar vitrina");
  }

  @Test public void customiseStorefront() throws Exception {
    String company = company();
    SessionCookies cookies = new SessionCookies(new SecureSession(context()));
    cookies.restore(System.currentTimeMillis());
    StockApi api = MainActivity.apiFactory.apply(cookies);
    product(api, company, "p1", "Taladro", 50000, 3, true);
    product(api, company, "p2", "Sierra", 20000, 0, true);
    product(api, company, "p3", "Repuesto interno", 1000, 9, false);
    see("Actualizar datos");
    tap("Actualizar datos");
    openCatalog();
    see("Sin publicar · nadie más lo ve");
    see("Productos en el catálogo (2)");
    tap("Editar vitrina");
    choose("Estado del catálogo", "Publicado");
    tap("Color de la vitrina · Elegir color");
    View square = described("Selector táctil de intensidad y luminosidad. También puedes usar las barras inferiores.");
    long now = SystemClock.uptimeMillis();
    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
      square.dispatchTouchEvent(MotionEvent.obtain(now, now, action, square.getWidth() * 0.8f, square.getHeight() * 0.3f, 0));
    TextView preview = find(TextView.class, t -> t.getText().toString().startsWith("Vista previa · #"), t -> false);
    int color = Color.parseColor(preview.getText().toString().substring(15));
    assertFalse(color == Color.parseColor("#2457a7"));
    tap("Usar color");
    tap("Elegir logo");
    RentalTest.give(app, RentalTest.png("logo.png", Color.RED));
    see("Imagen lista. Guarda para conservarla.");
    tap("Elegir portada");
    RentalTest.give(app, RentalTest.png("portada.png", Color.GREEN));
    see("Imagen lista. Guarda para conservarla.");
    tap("Guardar vitrina");
    see("Publicado · tus clientes pueden verlo");

    controller.pause().stop().destroy();
    launch();
    openCatalog();
    see("Publicado · tus clientes pueden verlo");
    View banner = (View) find(TextView.class, t -> t.getText().toString().equals("Ferretería Sur") && t.getParent() != null
        && ((View) t.getParent()).getBackground() instanceof GradientDrawable, t -> false).getParent();
    assertEquals(color, ((GradientDrawable) banner.getBackground()).getColor().getDefaultColor());
    assertEquals(40, bitmapWidth("Logo del catálogo"));
    assertEquals(40, bitmapWidth("Portada del catálogo"));
    see("Productos en el catálogo (2)");
    see("Taladro\n$50.000 / unidad\nDisponible · 3 unidad");
    see("Sierra\n$20.000 / unidad\nAgotado");
    assertFalse(screen().contains("Repuesto interno"));
    assertTrue(described("Taladro, editar producto").performClick());
    settle();
    see("Existencias actuales");
    assertEquals("Taladro", field("Nombre del producto").getText().toString());
  }
}
