/*
 * Robolectric UI tests for the Inventario tab. Each test seeds a company and its products through
 * the AppCase helpers, reloads the app and opens the tab, then drives it by taps and typing. They
 * check the visible text and, in some tests, the stored state or a saved file. The helper shop
 * seeds the data and calls open, which waits for the tab; more reaches actions that live in each
 * card's overflow menu.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

public class InventoryTest extends AppCase {
  /** The company with these products (name, price, stock, category), on the Inventario tab. */
  void shop(Object... rows) throws Exception {
    company();
    // Reads the rows in groups of four, so price and stock must be Integer; a length that is not a
    // multiple of four indexes past the array on the last group.
    for (int i = 0; i < rows.length; i += 4) product((String) rows[i], (Integer) rows[i + 1], (Integer) rows[i + 2], "category", rows[i + 3]);
    // The count expected in the heading is the number of groups, e.g. twelve arguments give "Tu
    // inventario (3)".
    open(rows.length / 4);
  }

  /** Reloads the business from Inicio and opens the Inventario tab. */
  void open(int products) {
    reload();
    // Waits for Inicio to finish loading before it switches tabs.
    see("Actualizar datos");
    tap("Inventario");
    see("Tu inventario (" + products + ")");
  }

  /** The product card's "Más acciones" menu entry. */
  void more(String product, String action) {
    // Walks the views in traversal order and clicks the first "Más acciones" button after the
    // product's name, so it depends on each card's button following its own title.
    boolean card = false;
    for (View v : views(app.getWindow().getDecorView())) {
      if (v instanceof TextView t && t.getText().toString().equals(product)) card = true;
      else if (card && v instanceof Button b && b.getText().toString().equals("Más acciones")) { b.performClick(); break; }
    }
    // Takes the popup that was opened last; if no button was clicked, this is whichever popup came
    // before.
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // Fires the shadow's click listener directly for every item with a matching title, since the
    // items are not views that could be clicked.
    for (int i = 0; i < menu.getMenu().size(); i++)
      if (menu.getMenu().getItem(i).getTitle().toString().equals(action)) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
    // Lets pending UI work finish before the test reads the screen.
    settle();
  }

  @Test public void browseSearchAndFilter() throws Exception {
    shop("Martillo", 5990, 12, "Herramientas", "Clavos", 1990, 3, "Fijaciones", "Taladro", 45990, 8, "Herramientas");
    see("Mostrando 3 de 3 productos");
    // "herramientas" matches the category of two products, so the search covers categories and
    // ignores case.
    type("Buscar productos", "herramientas");
    see("Mostrando 2 de 2 coincidencias");
    assertFalse(screen().contains("Clavos"));
    // Only Clavos (stock 3) needs restocking, and the search has already hidden it, so together
    // the filters match nothing.
    check("Por reponer", true);
    see("Ningún producto coincide con estos filtros");
    tap("Limpiar búsqueda y filtros");
    see("Mostrando 3 de 3 productos");
    check("Por reponer", true);
    see("Mostrando 1 de 1 coincidencias · Por reponer");
    see("Clavos");
    assertFalse(screen().contains("Taladro"));
  }

  @Test public void createProduct() throws Exception {
    shop();
    tap("＋ Nuevo producto");
    type("Precio de venta ($, sin puntos)", "4500");
    type("Existencias iniciales", "20");
    tap("Guardar");
    // Saving without a name shows this validation message instead of creating the product.
    see("Escribe el nombre del producto.");
    type("Nombre del producto", "Pala");
    tap("Categoría y aviso de reposición");
    type("Categoría · opcional", "Jardín");
    tap("Guardar");
    see("Tu inventario (1)");
    see("$4.500 / un.");
    // The label and the value share one text, separated by a newline.
    see("Existencias\n20 un.");
    see("Jardín");
  }

  @Test public void editProduct() throws Exception {
    shop("Martillo", 5990, 12, "Herramientas");
    tap("Editar");
    see("Editar producto");
    // In edit mode the stock field is disabled, so stock changes go through an adjustment.
    assertFalse(field("Existencias actuales · usa Ajustar para corregir").isEnabled());
    type("Nombre del producto", "Martillo carpintero");
    type("Precio de venta ($, sin puntos)", "6490");
    tap("Guardar cambios");
    see("Martillo carpintero");
    see("$6.490 / un.");
    see("Existencias\n12 un.");
  }

  @Test public void managePhotos() throws Exception {
    shop("Martillo", 5990, 12, "Herramientas");
    tap("Editar");
    tap("Fotos del producto");
    see("Fotos: 0 de 6");
    tap("Elegir foto");
    pick(301, image("a.png", Color.RED), image("b.jpg", Color.BLUE));
    see("Fotos listas. Pulsa Guardar para conservarlas en línea.");
    see("Fotos: 2 de 6 · la primera es la portada");
    tap("Usar de portada");
    tap("Guardar cambios");
    gone("Editar producto");
    tap("Editar");
    see("Fotos: 2 de 6 · la primera es la portada");
    JSONObject saved = state().getJSONArray("products").getJSONObject(0);
    assertEquals(2, saved.getJSONArray("images").length());
    // After "Usar de portada" the stored cover image must equal the first entry of the images
    // array.
    assertEquals(saved.getJSONArray("images").getString(0), saved.getString("image"));
  }

  @Test public void receiveMerchandise() throws Exception {
    shop("Martillo", 5990, 12, "Herramientas", "Clavos", 1990, 3, "Fijaciones");
    tap("＋ Ingresar mercadería");
    row("Clavos");
    type("Cantidad que ingresa", "20");
    // Clavos starts at 3, and 3 + 20 = 23.
    see("Después del ingreso: 23 un. (+20)");
    tap("Guardar ingreso");
    see("Existencias\n23 un.");
    more("Martillo", "Ingresar mercadería");
    type("Cantidad que ingresa", "5");
    tap("Proveedor y referencia");
    type("Factura, guía o referencia · opcional", "Guía 88");
    tap("Guardar ingreso");
    // Martillo goes from 12 to 12 + 5 = 17, and Clavos stays at 23.
    see("Existencias\n17 un.");
    see("Existencias\n23 un.");
  }

  @Test public void adjustToCount() throws Exception {
    shop("Martillo", 5990, 12, "Herramientas");
    more("Martillo", "Ajustar existencias");
    type("Cantidad total contada", "10");
    // A count of 10 against a stock of 12 gives a difference of minus 2.
    see("12 → 10 un. · Se restarán 2 un.");
    tap("Guardar ajuste");
    // The adjustment is refused while the reason is empty.
    see("Escribe el motivo del ajuste.");
    type("Motivo del ajuste (obligatorio)", "Dos dañados");
    tap("Guardar ajuste");
    see("Existencias\n10 un.");
  }

  @Test public void historyAndReverseReceipt() throws Exception {
    company();
    String pid = product("Martillo", 5990, 12, "category", "Herramientas");
    // Records the receipt through the API with a fresh requestId, so after the reload the stock
    // shows 12 + 5 = 17.
    post("/api/inventory", new JSONObject().put("action", "receipt").put("productId", pid).put("requestId", UUID.randomUUID().toString())
        .put("quantity", 5).put("date", TODAY.toString()).put("reference", "Guía 77"));
    open(1);
    see("Existencias\n17 un.");
    more("Martillo", "Historial e ingresos");
    see("Ingresos registrados (1)");
    see("Ingreso de mercadería");
    tap("Anular este ingreso");
    // Voiding the receipt takes back its 5 units: 17 → 12.
    see("Martillo: 17 → 12 un.");
    type("Motivo de anulación (obligatorio)", "Guía duplicada");
    tap("Confirmar anulación");
    see("Existencias\n12 un.");
    more("Martillo", "Historial e ingresos");
    // The voided receipt stays listed, marked Anulado, and a separate reversal entry is added.
    see("Guía 77 · Anulado");
    see("Anulación de ingreso");
  }

  @Test public void deleteProduct() throws Exception {
    shop("Martillo", 5990, 12, "Herramientas", "Serrucho", 9990, 0, "Herramientas");
    more("Martillo", "Eliminar producto");
    // Martillo still has 12 units, so deletion is refused; Serrucho, with 0, can be deleted.
    see("Este producto todavía tiene existencias.");
    tap("Entendido");
    more("Serrucho", "Eliminar producto");
    see("Se retirará del inventario y del catálogo al confirmar.");
    press("Eliminar producto");
    see("Tu inventario (1)");
    assertFalse(screen().contains("Serrucho"));
  }

  @Test public void rentOutProduct() throws Exception {
    shop("Andamio", 15000, 10, "Equipos");
    more("Andamio", "Arrendar");
    see("Inventario compartido · 10 disponibles");
    type("Cliente", "Constructora Sur");
    type("Cantidad a entregar · Andamio", "3");
    type("Precio total acordado en pesos", "30000");
    tap("Confirmar entrega");
    gone("Confirmar entrega");
    tap("Inventario");
    // Handing out 3 of 10 leaves 7 available and 3 out on rent.
    see("7 disponibles · 3 en arriendo/revisión");
  }

  @Test public void downloadExcel() throws Exception {
    shop("Martillo", 5990, 12, "Herramientas", "Clavos", 1990, 3, "Fijaciones");
    tap("↓ Descargar Excel");
    // Parses the saved bytes with the same reader the import uses; numbers come back as doubles
    // and the empty columns as empty strings.
    List<ImportFile.Row> rows = ImportFile.read(save(302), "inventario.xlsx").get(0).rows;
    toast("Inventario guardado en Excel.");
    assertEquals(List.of("Producto", "Cantidad", "Unidad", "Precio de venta", "Costo de compra", "Categoría", "Proveedor", "Factura de compra"), rows.get(0).cells);
    assertEquals("[Martillo, 12.0, unidad, 5990.0, , Herramientas, , ]", rows.get(1).cells.toString());
    assertEquals("[Clavos, 3.0, unidad, 1990.0, , Fijaciones, , ]", rows.get(2).cells.toString());
  }

  @Test public void recoverDraft() throws Exception {
    shop();
    tap("＋ Nuevo producto");
    type("Nombre del producto", "Pala");
    type("Precio de venta ($, sin puntos)", "4500");
    // Relaunches between typing and saving, so the draft must survive a restart.
    relaunch();
    see("Actualizar datos");
    tap("Inventario");
    tap("＋ Nuevo producto");
    see("Hay un borrador guardado en este teléfono.");
    tap("Guardar");
    // Saving is blocked until the draft is recovered or discarded.
    see("Recupera o descarta el borrador antes de guardar.");
    tap("Recuperar borrador");
    see("Borrador recuperado. Revisa los datos antes de guardar.");
    assertEquals("Pala", field("Nombre del producto").getText().toString());
    // Only name and price were typed before the relaunch, so stock is entered after recovering the
    // draft.
    type("Existencias iniciales", "7");
    tap("Guardar");
    see("$4.500 / un.");
    see("Existencias\n7 un.");
  }
}
