/*
 * Exercises the continuity tools on the company screen: recovering products from a JSON backup,
 * and resetting the inventory or all data. A reset requires a saved backup and a typed
 * confirmation. The file also checks the exact text BusinessBackup.encode produces. Backups built
 * with encode are fed in through the file picker, and results are checked against the server
 * state.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ContinuityTest extends DataCase {
  @Test public void recoverProducts() throws Exception {
    JSONObject hammer = product("Martillo", 4, "unidad", 12990), drill = product("Taladro", 3, "unidad", 45990), cable = product("Cable", 12.5, "metro", 1200);
    business(new JSONObject().put("products", new JSONArray().put(hammer)));
    // The backup repeats the stored hammer under a padded lowercase name, so only the drill and
    // the cable count as new.
    JSONObject saved = new JSONObject().put("profile", new JSONObject().put("name", "Ferretería Sur"))
        .put("state", new JSONObject().put("products", new JSONArray().put(product(" martillo ", 1, "unidad", 100)).put(drill).put(cable)));
    tap("Recuperar productos desde JSON");
    // A backup stamped with a different company id is refused before any preview is shown.
    pick(315, file("respaldo.json", BusinessBackup.encode(saved, "otra-empresa", new JSONArray(), Instant.now())));
    toast("El respaldo pertenece a otra empresa.");
    tap("Recuperar productos desde JSON");
    pick(315, file("respaldo.json", BusinessBackup.encode(saved, company, new JSONArray(), Instant.parse("2025-03-10T15:00:00Z"))));
    see("2 productos para recuperar · 1 ya existentes o repetidos");
    // The preview shows the backup's export instant as a day-month-year date.
    see("Copia del 10-03-2025");
    tap("Recuperar productos");
    toast("Guardado en línea");
    JSONArray products = state().getJSONArray("products");
    assertEquals(3, products.length());
    // Recovered products are appended after the existing one, in backup order, with catalogVisible
    // turned off. The put also changes drill itself, so the expected text includes that flag.
    assertEquals(drill.put("catalogVisible", false).toString(), products.getJSONObject(1).toString());
    assertEquals("Cable", products.getJSONObject(2).getString("name"));
    tap("Inventario");
    see("Taladro");
  }

  @Test public void resetBusiness() throws Exception {
    JSONObject hammer = product("Martillo", 4, "unidad", 12990);
    business(new JSONObject().put("products", new JSONArray().put(hammer).put(product("Clavos", 2.5, "kilogramo", 3500)))
        .put("sales", new JSONArray().put(sale(TODAY.toString(), hammer, 1))));
    tap("Revisar opciones de reinicio");
    see("2 productos · 0 pedidos");
    tap("Guardar respaldo previo (JSON)");
    JSONObject backup = new JSONObject(new String(save(316), StandardCharsets.UTF_8));
    see("Respaldo previo guardado");
    assertTrue(title, title.startsWith("jalvilin-respaldo-previo-ferreteria-sur-"));
    assertEquals(2, backup.getJSONObject("data").getJSONArray("products").length());
    choose("Qué quieres reiniciar", "Vaciar inventario");
    see("Vacía productos y cargas de inventario.");
    // Typing the word in lowercase keeps the confirm button disabled, so the check is
    // case-sensitive.
    type("Escribe BORRAR", "borrar");
    Button confirm = button("Confirmar reinicio");
    assertFalse(confirm.isEnabled());
    see("Guarda primero el respaldo de esta versión. Escribe BORRAR para confirmar.");
    type("Escribe BORRAR", "BORRAR");
    assertTrue(confirm.isEnabled());
    tap("Confirmar reinicio");
    toast("Reinicio confirmado.");
    // Emptying the inventory removes the products but leaves the sales in place.
    assertEquals(0, state().getJSONArray("products").length());
    assertEquals(1, state().getJSONArray("sales").length());

    tap("Revisar opciones de reinicio");
    see("0 productos · 0 pedidos");
    tap("Guardar respaldo previo (JSON)");
    // A fresh backup must be saved again before the second reset is allowed.
    save(316);
    see("Respaldo previo guardado");
    choose("Qué quieres reiniciar", "Reinicio completo");
    type("Escribe BORRAR", "BORRAR");
    tap("Confirmar reinicio");
    toast("Reinicio confirmado.");
    assertEquals(0, state().getJSONArray("sales").length());
  }

  @Test public void backupFormat() throws Exception {
    JSONObject business = new JSONObject().put("profile", new JSONObject().put("name", "Sur")).put("state", new JSONObject().put("products", new JSONArray()));
    String text = new String(BusinessBackup.encode(business, "c-1", new JSONArray().put(new JSONObject().put("id", "p")), Instant.parse("2025-01-01T03:00:01.123456789Z")), StandardCharsets.UTF_8);
    // The output is indented by two spaces with format as the first key. The export instant is cut
    // to milliseconds, so .123456789 becomes .123.
    assertTrue(text, text.startsWith("{\n  \"format\": \"amano-backup-v1\",\n  \"exportedAt\": \"2025-01-01T03:00:01.123Z\""));
    JSONObject backup = new JSONObject(text);
    assertEquals("Sur", backup.getJSONObject("company").getString("name"));
    assertEquals("c-1", backup.getString("companyId"));
    assertEquals("p", backup.getJSONArray("orders").getJSONObject(0).getString("id"));
    // The profile becomes company, the state becomes data, and the orders array is passed through.
    assertEquals("{\"products\":[]}", backup.getJSONObject("data").toString());
    // Removing either profile or state must make encode throw JSONException. The AssertionError is
    // not caught here, so it fails the test whenever encoding succeeds.
    for (String missing : new String[] {"profile", "state"})
      try {
        JSONObject partial = new JSONObject(business.toString());
        partial.remove(missing);
        BusinessBackup.encode(partial, "c-1", new JSONArray(), Instant.now());
        throw new AssertionError("encoded without " + missing);
      } catch (JSONException expected) { }
  }
}
