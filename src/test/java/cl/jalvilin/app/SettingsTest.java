package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

public class SettingsTest extends AppCase {
  void gear() {
    find(View.class, v -> "Configuración y cuenta".contentEquals(nonNull(v.getContentDescription())), v -> false).performClick();
    settle();
  }

  /** The bottom bar's labels, one a line. */
  String bar() {
    ViewGroup bar = (ViewGroup) find(TextView.class, t -> t.getText().toString().equals("Más funciones") && t.getParent() instanceof ViewGroup g && g.getChildCount() == 4, t -> false).getParent();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < bar.getChildCount(); i++) out.append(((TextView) bar.getChildAt(i)).getText()).append('\n');
    return out.toString();
  }

  @Test public void shortcuts() throws Exception {
    company();
    assertEquals("Mi negocio\nInventario\nMis ventas\nMás funciones\n", bar());
    gear();
    tap("Personalizar accesos");
    choose("Acceso 1", "Catálogo");
    choose("Acceso 2", "Catálogo");
    tap("Aplicar");
    see("Elige tres funciones distintas.");
    choose("Acceso 2", "Pedidos");
    choose("Acceso 3", "Gastos");
    tap("Aplicar");
    assertEquals("Catálogo\nPedidos\nGastos\nMás funciones\n", bar());
    controller.pause().stop().destroy();
    launch();
    assertEquals("Catálogo\nPedidos\nGastos\nMás funciones\n", bar());
  }

  String opened() {
    Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
    return intent.getAction() + " " + intent.getData() + "\n";
  }

  @Test public void links() throws Exception {
    company();
    gear();
    tap("Política de privacidad");
    String seen = opened();
    tap("Solicitar eliminación de cuenta");
    seen += opened();
    tap("＋ Sobre JalviLin");
    tap("Abrir versión web completa");
    seen += opened();
    assertEquals(Intent.ACTION_VIEW + " https://app.example/privacidad\n" + Intent.ACTION_VIEW + " https://app.example/eliminar-cuenta\n"
        + Intent.ACTION_VIEW + " https://app.example/workspace\n", seen);
  }

  @Test public void refresh() throws Exception {
    String id = company();
    SessionCookies cookies = new SessionCookies(new SecureSession(context()));
    cookies.restore(System.currentTimeMillis());
    StockApi api = MainActivity.apiFactory.apply(cookies);
    JSONObject business = api.request("GET", "/api/business", null, id);
    api.request("POST", "/api/company-profile", new JSONObject().put("version", business.getLong("version"))
        .put("profile", business.getJSONObject("profile").put("name", "Ferretería Norte")), id);
    see("Ferretería Sur");
    tap("Actualizar datos");
    see("Ferretería Norte");
  }
}
