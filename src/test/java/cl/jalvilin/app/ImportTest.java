/*
 * Drives the app's spreadsheet import screens with taps and typing, and checks the results both on
 * screen and in the stored business state. One test imports a sheet that holds a duplicate row,
 * and another saves the import template and then loads it back. The last test searches the
 * historical records and undoes the most recent import. Each test seeds the business first with
 * business(...), because the later steps read that state.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ImportTest extends DataCase {
  /**
   * Reads the stored product names in their stored order, so comparing the JSON text checks both
   * which products exist and their order.
   */
  JSONArray names() throws Exception {
    JSONArray products = state().getJSONArray("products"), names = new JSONArray();
    for (int i = 0; i < products.length(); i++) names.put(products.getJSONObject(i).getString("name"));
    return names;
  }

  @Test public void importProducts() throws Exception {
    // Seeds "Martillo" so that the sheet's lowercase "martillo" row collides with it; the expected
    // "1 excluida" shows that this match ignores case.
    business(new JSONObject().put("products", new JSONArray().put(product("Martillo", 4, "unidad", 12990))));
    Map<String, List<Object[]>> sheets = new LinkedHashMap<>();
    // Builds a header row and three data rows; the Cable row gives quantity and price as text
    // ("12,5", "$1.200") with an empty cost, and the review line expected below reads them as 12,5
    // metro at 1200.
    ReportWorkbook.sheet(sheets, "Productos", "Producto", "Cantidad", "Precio de venta", "Costo de compra", "Unidad").addAll(List.of(
        new Object[] {"Taladro", 3.0, 45990L, 30000L, "unidad"},
        new Object[] {"Cable", "12,5", "$1.200", "", "metros"},
        new Object[] {"martillo", 1.0, 100L, null, ""}));
    tap("Elegir Excel o CSV");
    pick(313, file("productos.xlsx", RentalWorkbook.writeSheets(sheets, Set.of("Precio de venta", "Costo de compra"))));
    see("Elegir hoja");
    tap("Configurar hoja");
    see("Productos · Fila de encabezados 1");
    tap("Revisar filas");
    // Taladro and Cable are ready; the duplicate martillo row is the one excluded.
    see("2 filas listas · 1 excluida");
    see("Producto ya existente o repetido.");
    see("12,5 metro · Precio CLP 1200");
    tap("Guardar 2 filas");
    toast("Guardado en línea");
    tap("Inventario");
    see("Taladro");
    see("Cable");
    // The imported products follow the seeded one, in the order of the sheet.
    assertEquals("[\"Martillo\",\"Taladro\",\"Cable\"]", names().toString());
  }

  @Test public void template() throws Exception {
    business(new JSONObject());
    tap("Descargar plantilla de importación");
    byte[] template = save(314);
    toast("Plantilla guardada.");
    assertEquals("jalvilin-plantilla-importacion.xlsx", title);
    // The first sheet of the saved template must begin with exactly these nine headers, in this
    // order.
    assertEquals(List.of("Producto", "Cantidad", "Precio de venta", "Costo de compra", "Unidad", "Categoría", "Proveedor", "Factura de compra", "Stock inicial"),
        ImportFile.read(template, title).get(0).rows.get(0).cells);
    tap("Elegir Excel o CSV");
    pick(313, file(title, template));
    see("Elegir hoja");
    // Picks a second sheet of the template; it has headers but no data rows, so the review finds
    // nothing to import.
    choose("Hoja del archivo", "Compras anteriores");
    tap("Configurar hoja");
    see("Compras anteriores · Fila de encabezados 1");
    see("Factura · 2");
    tap("Revisar filas");
    see("0 filas listas · 0 excluidas");
    see("La hoja no tiene filas para importar.");
  }

  @Test public void historyAndUndo() throws Exception {
    JSONObject hammer = product("Martillo", 4, "unidad", 12990), drill = product("Taladro", 3, "unidad", 45990), cable = product("Cable", 12.5, "metro", 1200);
    // The "imports" entry lists the ids and a snapshot of the last upload (Taladro and Cable), and
    // undoing it is expected to remove those two and keep Martillo.
    business(new JSONObject().put("products", new JSONArray().put(hammer).put(drill).put(cable))
        .put("imports", new JSONArray().put(new JSONObject().put("name", "productos.xlsx")
            .put("ids", new JSONArray().put(drill.getString("id")).put(cable.getString("id"))).put("snapshot", new JSONArray().put(drill).put(cable))))
        .put("historical", new JSONArray()
            .put(new JSONObject().put("type", "purchase").put("name", "Taladro").put("invoice", "F-77").put("date", "2024-05-02").put("qty", 3)
                .put("unit", "unidad").put("source", "compras.xlsx").put("sheet", "Compras anteriores"))
            .put(new JSONObject().put("type", "sale").put("name", "Cable").put("invoice", "B-12").put("date", "2024-06-10").put("qty", 4.5)
                .put("unit", "metro").put("source", "ventas.xlsx").put("sheet", "Ventas anteriores"))));
    tap("Consultar historial anterior");
    see("Mostrando 2 de 2 registros");
    // Lowercase "f-77" finds "F-77", so the history search ignores case.
    type("Buscar en historial anterior", "f-77");
    see("Mostrando 1 de 1 registros");
    see("Factura F-77 · 3 unidad");
    type("Buscar en historial anterior", "tornillo");
    see("No hay registros que coincidan.");
    // Clearing the search before choosing a type makes the Ventas filter alone narrow the list to
    // one record.
    type("Buscar en historial anterior", "");
    choose("Tipo", "Ventas");
    see("Mostrando 1 de 1 registros");
    see("Factura B-12 · 4,5 metro");
    assertFalse(screen().contains("F-77"));
    tap("Cerrar");
    see("Última carga de inventario · productos.xlsx");
    tap("Deshacer última carga");
    see("Se retirarán 2 productos de la última carga.");
    tap("Confirmar reversión");
    toast("Guardado en línea");
    assertEquals("[\"Martillo\"]", names().toString());
    tap("Inventario");
    see("Martillo");
    assertFalse(screen().contains("Taladro"));
  }
}
