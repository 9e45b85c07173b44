/*
 * Checks the business notices: unpaid credit invoices close to or past their due date, rentals
 * close to or past their return date, and a low-stock summary. `collect` turns raw sales,
 * payments, rentals and products into ordered `Notice` records for a given day, and `show` renders
 * them in a filterable dialog. The first case drives the whole app through the stub server; the
 * others call `NativeNotices` directly with a fixed date.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NoticeTest extends AppCase {
  String hammer;

  /**
   * Posts a one-hammer credit sale issued `ago` days before the app's date and due `days` after
   * issue. For example, ago 10 and days 5 is due five days ago.
   */
  void credit(String customer, String invoice, int ago, int days) throws Exception {
    post("/api/sales", new JSONObject().put("action", "create").put("saleId", StubServer.uuid()).put("customer", customer).put("invoiceNumber", invoice)
        .put("paymentMethod", "Transferencia").put("items", new JSONArray().put(new JSONObject().put("productId", hammer).put("quantity", 1)))
        .put("credit", new JSONObject().put("days", days).put("issuedOn", AppCase.TODAY.minusDays(ago).toString())));
  }

  @Test public void notices() throws Exception {
    company();
    // Tornillos has stock 2 against a minimum of 2, so it counts as low stock. Martillo keeps 17
    // after three sales and does not.
    product("Tornillos", 10000, 2, "minStock", 2);
    hammer = product("Martillo", 10000, 20, "minStock", 2);
    credit("Comercial Ana", "F-10", 10, 5);
    credit("Bodega Luis", "F-11", 0, 1);
    credit("Casa Pía", "F-12", 0, 30);
    relaunch();
    // F-10 (overdue), F-11 (due tomorrow) and the stock summary make the three pending notices.
    // F-12, due in 30 days, is left out.
    assertEquals("Avisos de tu negocio: 3 pendientes", described("Avisos de tu negocio").getContentDescription());
    touch("Avisos de tu negocio");
    String shown = top();
    assertTrue(shown, shown.contains("Factura por cobrar · Atrasado 5 días\nComercial Ana\nFactura F-10 · $10.000 por cobrar\n"));
    // Overdue invoices come first, then tomorrow's, and the stock summary comes last.
    assertTrue(shown, shown.indexOf("Comercial Ana") < shown.indexOf("Factura por cobrar · Vence mañana\nBodega Luis")
        && shown.indexOf("Bodega Luis") < shown.indexOf("Inventario · Por reponer\n1 producto con pocas existencias"));
    assertFalse(shown.contains("Casa Pía"));
    choose("Mostrar", "Inventario por reponer");
    assertFalse(top().contains("Comercial Ana"));
    tap("Revisar inventario");
    see("Mostrando 1 de 1 coincidencias · Por reponer");
    see("Tornillos");
  }

  /**
   * Joins the text of every TextView under the first root view, one per line. This lets a test
   * match label sequences in on-screen order.
   */
  String top() {
    StringBuilder out = new StringBuilder();
    for (View v : views(roots().get(0))) if (v instanceof TextView t) out.append(t.getText()).append('\n');
    return out.toString();
  }

  /**
   * The fixed day passed to `collect`, so the day offsets in the expected strings are stable.
   */
  static final LocalDate TODAY = LocalDate.of(2025, 3, 10);

  /**
   * The invoice number is derived from the total, and a null `dueOn` stores JSON null as a cash
   * sale with no credit.
   */
  static JSONObject sale(String id, String customer, long total, String dueOn) throws Exception {
    return new JSONObject().put("id", id).put("customer", customer).put("total", total).put("invoiceNumber", "F-" + total)
        .put("credit", dueOn == null ? JSONObject.NULL : new JSONObject().put("dueOn", dueOn));
  }

  /**
   * One rented line of item "a" with `qty` units and one return of `good` units of the same item.
   */
  static JSONObject rental(String id, String customer, String due, int qty, int good) throws Exception {
    return new JSONObject().put("id", id).put("customer", customer).put("due", due)
        .put("items", new JSONArray().put(new JSONObject().put("itemId", "a").put("qty", qty)))
        .put("returns", new JSONArray().put(new JSONObject().put("items", new JSONArray().put(new JSONObject().put("itemId", "a").put("good", good)))));
  }

  static JSONObject payment(String sale, long amount, boolean cancelled) throws Exception {
    return new JSONObject().put("saleId", sale).put("amount", amount).put("cancelled", cancelled);
  }

  static String list(JSONObject data) {
    StringBuilder out = new StringBuilder();
    for (NativeNotices.Notice n : NativeNotices.collect(data, TODAY)) out.append(n.kind()).append(' ').append(n.title()).append(' ').append(n.days()).append(' ').append(n.amount()).append('\n');
    return out.toString();
  }

  @Test public void whichNoticesAndAmounts() throws Exception {
    // Item "a" has 2 out and 5 returned, and "b" has 1 out and none returned. The expected pending
    // amount of 1 shows that extra returns of one item do not offset another item.
    JSONObject sobra = rental("r5", "Sobra", "2025-03-02", 2, 5);
    sobra.getJSONArray("items").put(new JSONObject().put("itemId", "b").put("qty", 1));
    JSONObject undone = sale("s3", "Anulada", 9000, "2025-03-01").put("undone", true);
    JSONObject data = new JSONObject()
        .put("sales", new JSONArray().put(sale("s1", "Ana", 100000, "2025-03-13")).put(sale("s2", "Tarde", 9000, "2025-03-14")).put(undone)
            .put(sale("s4", "Contado", 9000, null)).put(sale("s5", "Pagada", 5000, "2025-03-01")).put(sale("s1", "Repetida", 9000, "2025-03-01"))
            .put(sale("", "Sin id", 9000, "2025-03-01")).put(sale("s8", "  ", 7000, "2025-03-09")))
        .put("payments", new JSONArray().put(payment("s1", 30000, false)).put(payment("s1", 20000, false)).put(payment("s1", 10000, true)).put(payment("s5", 5000, false)))
        .put("rentals", new JSONArray().put(rental("s1", "Beto", "2025-03-10", 3, 1)).put(rental("r2", "Anulado", "2025-03-01", 3, 0).put("cancelled", true))
            .put(rental("r3", "Devuelto", "2025-03-01", 2, 2)).put(rental("r4", "Lejos", "2025-03-14", 2, 0)).put(sobra));
    // Ana is 100000 minus the active payments 30000 and 20000, which is 50000; the cancelled 10000
    // is ignored. She is due in 3 days, while Tarde at 4 days is left out. The duplicate id s1,
    // the empty id, the undone sale, the cash sale and the fully paid sale drop out. A blank
    // customer becomes "Sin cliente registrado". Rentals that are cancelled, fully returned or due
    // in 4 days also drop out.
    assertEquals("RENTAL Sobra -8 1\nCREDIT Sin cliente registrado -1 7000\nRENTAL Beto 0 2\nCREDIT Ana 3 50000\n", list(data));
    assertEquals("", list(new JSONObject()));
  }

  @Test public void orderAndStockSummary() throws Exception {
    JSONObject data = new JSONObject()
        .put("sales", new JSONArray().put(sale("s1", "Beto", 1000, "2025-03-10")).put(sale("s2", "Zoe", 1000, "2025-03-05")))
        .put("rentals", new JSONArray().put(rental("r1", "Álvaro", "2025-03-10", 1, 0)).put(rental("r2", "Ñandú", "2025-03-12", 1, 0)).put(rental("r3", "Oscar", "2025-03-12", 1, 0)))
        .put("products", new JSONArray().put(new JSONObject().put("stock", 2)).put(new JSONObject().put("stock", 5).put("minStock", 5))
            .put(new JSONObject().put("stock", 6)).put(new JSONObject().put("stock", 1).put("minStock", 0)));
    // Ties on days are broken by title in an accent-aware order, so Álvaro sorts before Beto and
    // Ñandú before Oscar. A missing minStock still counts stock 2 as low but not stock 6. An
    // explicit minStock 0 keeps stock 1 off the list.
    assertEquals("CREDIT Zoe -5 1000\nRENTAL Álvaro 0 1\nCREDIT Beto 0 1000\nRENTAL Ñandú 2 1\nRENTAL Oscar 2 1\nSTOCK 2 productos con pocas existencias 0 2\n", list(data));
    // With one low product the label is singular, and the amount is the product count.
    assertEquals("STOCK 1 producto con pocas existencias 0 1\n", list(new JSONObject().put("products", new JSONArray().put(new JSONObject().put("stock", 0)))));
  }

  @Test public void dialogLabelsFilterAndAction() throws Exception {
    launch();
    JSONObject data = new JSONObject()
        .put("sales", new JSONArray().put(sale("s1", "Ana", 12000, "2025-03-09")).put(sale("s2", "Beto", 3000, "2025-03-12").put("invoiceNumber", "")))
        .put("rentals", new JSONArray().put(rental("r1", "Carla", "2025-03-10", 1, 0)).put(rental("r2", "Dina", "2025-03-11", 3, 0)));
    java.util.List<NativeNotices.Notice> opened = new java.util.ArrayList<>();
    NativeNotices.show(app, new NativeSales(app, null, null), "Tienda", NativeNotices.collect(data, TODAY), opened::add);
    settle();
    // Labels use singular "día" and "unidad" for one, and "hoy", "mañana" and "en N días" for
    // today and later. Dates show as dd-MM-yyyy. An empty invoice number drops the "Factura …"
    // prefix from the amount line.
    assertTrue(top(), top().contains("Factura por cobrar · Atrasado 1 día\nAna\nFactura F-12000 · $12.000 por cobrar\nFecha prevista: 09-03-2025\n"
        + "Ver factura y cobros\nArriendo por devolver · Vence hoy\nCarla\n1 unidad pendiente de devolución\nFecha prevista: 10-03-2025\nVer arriendo\n"
        + "Arriendo por devolver · Vence mañana\nDina\n3 unidades pendientes de devolución\nFecha prevista: 11-03-2025\nVer arriendo\n"
        + "Factura por cobrar · Vence en 2 días\nBeto\n$3.000 por cobrar\n"));
    choose("Mostrar", "Inventario por reponer");
    // A category with no notices shows a placeholder instead of an empty list.
    assertTrue(top().contains("Todo al día por aquí\nNo hay avisos pendientes en esta categoría.\n"));
    choose("Mostrar", "Arriendos por devolver");
    assertFalse(top().contains("Ana"));
    // The action hands the chosen notice to the callback and closes the dialog.
    tap("Ver arriendo");
    assertEquals("Carla", opened.get(0).title());
    assertFalse(screen().contains("Avisos de tu negocio"));
  }
}
