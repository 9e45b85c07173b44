/*
 * Tests the data tools reached from the company screen: the business Excel export, the JSON
 * backup, and the annual closing review, save and listing. DataCase seeds a company through the
 * API, stores a given state and opens that screen. Its builders produce product and sale JSON in
 * the stored shape. Its helpers pick sheets and rows out of the workbooks that ImportFile.read
 * parses back from saved bytes.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.time.Instant;
import java.time.Year;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The data tools' shared steps: a company with given data, and reading the sheets the app writes. */
abstract class DataCase extends AppCase {
  /** A company "Ferretería Sur" holding this state, the app launched and on Mi empresa. */
  void business(JSONObject state) throws Exception {
    // Uses the account's default company and keeps its id in company for later API calls.
    company = account().request("GET", "/api/companies", null, null).getString("defaultCompanyId");
    post("/api/company-profile", new JSONObject().put("profile", new JSONObject().put("name", "Ferretería Sur")));
    // The state is stored before launch, so the app's first load already sees it.
    store(state);
    launch();
    see("Más funciones");
    touch("Configuración y cuenta");
    tap("Mi empresa");
  }

  static JSONObject product(String name, double stock, String unit, long price) throws Exception {
    // Cost is half the price using long division, so 12990 gives 6495 and 3500 gives 1750; these
    // are the cost values the exported sheets show.
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("stock", stock).put("unit", unit)
        .put("price", price).put("cost", price / 2).put("minStock", 1).put("category", "Herramientas").put("supplier", "Sur")
        .put("purchaseInvoice", "").put("catalogVisible", true);
  }

  static JSONObject sale(String date, JSONObject product, double qty) throws Exception {
    // Totals are rounded to whole pesos, so 3500 × 1.5 gives 5250.
    long total = Math.round(product.getLong("price") * qty);
    JSONObject line = new JSONObject().put("id", product.getString("id")).put("name", product.getString("name")).put("qty", qty)
        .put("unit", product.getString("unit")).put("price", product.getLong("price")).put("cost", product.get("cost"));
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("date", date).put("items", new JSONArray().put(line))
        .put("subtotal", total).put("discountPercent", 0).put("discountAmount", 0).put("total", total).put("undone", false)
        .put("credit", JSONObject.NULL).put("customer", "").put("invoiceNumber", "").put("paymentMethod", "efectivo");
  }

  static ImportFile.Sheet sheet(List<ImportFile.Sheet> sheets, String name) {
    for (ImportFile.Sheet s : sheets) if (s.name.equals(name)) return s;
    throw new AssertionError("no sheet " + name);
  }

  /** The cells of the sheet's row that starts with this text. */
  static List<Object> row(ImportFile.Sheet sheet, String first) {
    // Compares only the first cell, with the search text on the left so that a null first cell
    // does not throw.
    for (ImportFile.Row r : sheet.rows) if (first.equals(r.get(0))) return r.cells;
    throw new AssertionError("no row " + first + " in " + sheet.name);
  }
}

public class DataToolsTest extends DataCase {
  JSONObject hammer, nails;

  /**
   * Rebuilt before every test, so each test gets new random ids.
   */
  @Before public void goods() throws Exception {
    hammer = product("Martillo", 4, "unidad", 12990);
    nails = product("Clavos", 2.5, "kilogramo", 3500);
  }

  void shop(JSONArray sales) throws Exception {
    business(new JSONObject().put("products", new JSONArray().put(hammer).put(nails)).put("sales", sales));
  }

  @Test public void businessExcel() throws Exception {
    shop(new JSONArray());
    post("/api/sales", new JSONObject().put("action", "create").put("saleId", UUID.randomUUID().toString())
        .put("items", new JSONArray().put(new JSONObject().put("productId", hammer.getString("id")).put("quantity", 1))).put("customer", "Obras Sur"));
    // An order for 1.5 of the nails still leaves their stock at 2.5 in the export, so orders do
    // not move inventory.
    server.order(company, "Ana", "", "", new JSONArray().put(new JSONObject().put("id", nails.getString("id")).put("qty", 1.5)));
    tap("Descargar negocio en Excel");
    // A reply pointing at a plain file path is refused with a toast, and the export has to be
    // started again.
    reply(started(310), new Intent().setData(Uri.fromFile(new File("/tmp/negocio.xlsx"))));
    toast("Elige una ubicación válida para guardar el archivo.");
    tap("Descargar negocio en Excel");
    List<ImportFile.Sheet> sheets = ImportFile.read(save(310), title);
    toast("Negocio guardado en Excel.");
    assertTrue(title, title.startsWith("jalvilin-negocio-ferreteria-sur-"));
    assertEquals("Resumen", sheets.get(0).name);
    assertEquals(List.of("Empresa", "Ferretería Sur"), row(sheets.get(0), "Empresa"));
    // Inventory columns are name, stock, unit, cost, price and supplier, and the numbers read back
    // as doubles.
    assertEquals(List.of("Martillo", 3.0, "unidad", 6495.0, 12990.0, "Sur"), row(sheet(sheets, "Inventario"), "Martillo"));
    assertEquals(List.of("Clavos", 2.5, "kilogramo", 1750.0, 3500.0, "Sur"), row(sheet(sheets, "Inventario"), "Clavos"));
    List<Object> sold = row(sheet(sheets, "Ventas"), "Venta 1");
    // Columns 2 to 5 of a sale row hold the product, quantity, unit and price, and column 10 holds
    // the customer.
    assertEquals(List.of("Martillo", 1.0, "unidad", 12990.0), sold.subList(2, 6));
    assertEquals("Obras Sur", sold.get(10));
    assertEquals("Ana", row(sheet(sheets, "Pedidos"), "P-0001").get(2));
  }

  @Test public void jsonBackup() throws Exception {
    shop(new JSONArray());
    server.order(company, "Ana", "+56 9 5555 0000", "", new JSONArray().put(new JSONObject().put("id", nails.getString("id")).put("qty", 1.5)));
    tap("Descargar respaldo de datos (JSON)");
    JSONObject backup = new JSONObject(new String(save(311), "UTF-8"));
    toast("Respaldo JSON guardado.");
    // The file name is the business slug followed by a yyyy-MM-dd day.
    assertTrue(title, title.matches("jalvilin-respaldo-ferreteria-sur-\\d{4}-\\d\\d-\\d\\d\\.json"));
    assertEquals("amano-backup-v1", backup.getString("format"));
    assertEquals(company, backup.getString("companyId"));
    assertEquals("Ferretería Sur", backup.getJSONObject("company").getString("name"));
    JSONArray products = backup.getJSONObject("data").getJSONArray("products");
    // Products come back exactly as stored, in the same order.
    assertEquals(hammer.toString(), products.getJSONObject(0).toString());
    assertEquals(nails.toString(), products.getJSONObject(1).toString());
    assertEquals("Ana", backup.getJSONArray("orders").getJSONObject(0).getString("customer"));
  }

  @Test public void annualClosing() throws Exception {
    String today = TODAY.toString();
    shop(new JSONArray().put(sale(today, hammer, 2)).put(sale(Instant.now().toString(), nails, 1.5))
        .put(sale(today, hammer, 1).put("undone", true)).put(sale("2000-06-01", hammer, 1)));
    int year = Year.now(SalesMath.ZONE).getValue();
    tap("Revisar y guardar cierre");
    see("Revisar cierre " + year);
    see("Ventas vigentes del año · 2 · $31.230");
    see("Productos al corte · 2");
    // Writing the same state back still counts as a change. Saving the reviewed closing is
    // therefore refused until it is reviewed again.
    store(state());
    tap("Guardar copia del cierre");
    toast("Hubo cambios en tu empresa. Vuelve a revisar el cierre.");
    tap("Revisar y guardar cierre");
    see("Revisar cierre " + year);
    tap("Guardar copia del cierre");
    toast("Cierre guardado.");
    see("Copia guardada al ");
    JSONArray closures = api.request("GET", "/api/annual", null, company).getJSONArray("closures");
    assertEquals(1, closures.length());
    assertEquals(year, closures.getJSONObject(0).getInt("year"));
  }

  @Test public void savedClosings() throws Exception {
    shop(new JSONArray().put(sale(TODAY.toString(), nails, 1)));
    int year = Year.now(SalesMath.ZONE).getValue();
    // The same year is closed twice. The second post follows a state cut down to the nails with no
    // sales, and that later snapshot is what the screen shows.
    JSONObject close = new JSONObject().put("year", year).put("confirmation", "GUARDAR");
    post("/api/annual", close);
    store(new JSONObject().put("products", new JSONArray().put(nails)));
    post("/api/annual", close);
    tap("Consultar cierres guardados");
    see("Año del cierre");
    choose("Año del cierre", "" + year);
    see("Cierre " + year + " · ");
    tap("Ver cierre");
    see("Productos al corte · 1");
    see("Ventas vigentes del año · 0 · $0");
    tap("Descargar cierre en Excel");
    List<ImportFile.Sheet> sheets = ImportFile.read(save(312), title);
    toast("Cierre guardado en Excel.");
    assertTrue(title, title.matches("jalvilin-cierre-ferreteria-sur-" + year + "-\\d{4}-\\d\\d-\\d\\d\\.xlsx"));
    // Summary values are numeric cells, so the year and the product count read back as doubles.
    assertEquals((double) year, row(sheets.get(0), "Año del cierre").get(1));
    assertEquals(1.0, row(sheets.get(0), "Productos de inventario").get(1));
    assertEquals(List.of("Clavos", 2.5, "kilogramo", 1750.0, 3500.0, "Sur"), row(sheet(sheets, "Inventario"), "Clavos"));
    // Exactly one data row sits under the header.
    assertEquals(1, sheet(sheets, "Inventario").rows.size() - 1);
  }

  /** Issue 7: a plain date of 1 January and an instant just after local midnight are both in that year's closing. */
  @Test public void closingYearOfNewYearSales() throws Exception {
    // Held in an array so the anonymous API subclass below can read the year the test changes
    // later.
    int[] year = {2025};
    server();
    MainActivity.apiFactory = c -> new StockApi(c, server::open) {
      @Override JSONObject request(String method, String path, JSONObject body, String company) throws Exception {
        JSONObject reply = super.request(method, path, body, company);
        // Only replies from the annual endpoint get currentYear replaced; all other replies pass
        // through unchanged.
        return path.equals("/api/annual") ? reply.put("currentYear", year[0]) : reply;
      }
    };
    try {
      // The first sale has a plain date. The two instants sit just after and just before 03:00Z,
      // which the results show to be local midnight in SalesMath.ZONE. The later instant therefore
      // falls in the new year and the earlier one in the year before.
      shop(new JSONArray().put(sale("2025-01-01", hammer, 1)).put(sale("2025-01-01T03:00:01Z", nails, 1))
          .put(sale("2025-01-01T02:59:59Z", nails, 0.5)));
      tap("Revisar y guardar cierre");
      see("Revisar cierre 2025");
      // The total is 12990 + 3500 = 16490, from the plain-date hammer sale and the nails sold just
      // after midnight.
      see("Ventas vigentes del año · 2 · $16.490");
      tap("Volver");
      year[0] = 2024;
      tap("Revisar y guardar cierre");
      see("Revisar cierre 2024");
      // Only the half unit sold just before midnight counts: 0.5 × 3500 = 1750.
      see("Ventas vigentes del año · 1 · $1.750");
    } finally {
      // Restores the plain factory so the overridden year does not leak into later tests.
      MainActivity.apiFactory = c -> new StockApi(c, server::open);
    }
  }
}
