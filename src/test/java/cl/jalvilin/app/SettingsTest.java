/*
 * Tests the settings screen: the bottom bar shortcuts, the links it opens and the data refresh.
 * bar reads the bar's labels in order, and opened reports the action and data of a started intent.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends AppCase {
  /** The bottom bar's labels, one a line. */
  String bar() {
    // Requiring a parent with four children singles out the bar's own "Más funciones" label.
    ViewGroup bar = (ViewGroup) find(TextView.class, t -> t.getText().toString().equals("Más funciones") && t.getParent() instanceof ViewGroup g && g.getChildCount() == 4, t -> false).getParent();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < bar.getChildCount(); i++) out.append(((TextView) bar.getChildAt(i)).getText()).append('\n');
    return out.toString();
  }

  @Test public void shortcuts() throws Exception {
    company();
    assertEquals("Mi negocio\nInventario\nMis ventas\nMás funciones\n", bar());
    touch("Configuración y cuenta");
    tap("Personalizar accesos");
    choose("Acceso 1", "Catálogo");
    choose("Acceso 2", "Catálogo");
    tap("Aplicar");
    // Two slots on the same function are refused; the set finally applied survives a relaunch.
    see("Elige tres funciones distintas.");
    choose("Acceso 2", "Pedidos");
    choose("Acceso 3", "Gastos");
    tap("Aplicar");
    assertEquals("Catálogo\nPedidos\nGastos\nMás funciones\n", bar());
    relaunch();
    assertEquals("Catálogo\nPedidos\nGastos\nMás funciones\n", bar());
  }

  String opened() {
    Intent intent = started(-1);
    return intent.getAction() + " " + intent.getData() + "\n";
  }

  @Test public void links() throws Exception {
    company();
    touch("Configuración y cuenta");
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
    company();
    // The profile is read, renamed and saved through the api, so the screen keeps the old name
    // until the refresh.
    post("/api/company-profile", new JSONObject().put("profile", api.request("GET", "/api/business", null, company).getJSONObject("profile").put("name", "Ferretería Norte")));
    see("Ferretería Sur");
    tap("Actualizar datos");
    see("Ferretería Norte");
  }
}
