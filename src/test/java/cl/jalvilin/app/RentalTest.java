/*
 * Drives the rentals feature end to end. Data is seeded through post calls to the rentals and
 * inventory endpoints, then the Arriendos screens are worked by tapping, typing and checking the
 * texts shown. start creates the shared fixture (item i1 with 5 units, product p1 with 3); rent
 * posts a delivery against it and returns the new rental id; op builds the base of a follow-up
 * event such as a return or refund for that id. Tests call start before rent or op, because the
 * items those requests name come from it. Rental lines name inventory products as "inv:" plus the
 * product id.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.widget.ImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RentalTest extends AppCase {
  /** A company with the rent-only item Andamio (5 units) and the inventory product Taladro (3 units). */
  void start() throws Exception {
    company();
    // The rent-only item gets the id i1 that rent and op pass as itemId; its 3000 rate per day is
    // what the item list and the Excel sheet later report.
    post("/api/rentals", new JSONObject().put("action", "item").put("itemId", "i1").put("create", true)
        .put("item", new JSONObject().put("name", "Andamio").put("total", 5).put("code", "A-1").put("rate", 3000).put("period", "day")));
    // p1 carries 3 units of stock, so the delivery form lists Taladro with 3 available and rental
    // lines reach it as "inv:p1".
    post("/api/inventory", new JSONObject().put("action", "upsert").put("productId", "p1").put("create", true)
        .put("product", new JSONObject().put("name", "Taladro").put("unit", "unidad").put("price", 50000).put("stock", 3)));
  }

  /** Reloads the business and opens the Arriendos page. */
  void open() {
    reload();
    menu("Arriendos");
    see("＋ Registrar arriendo");
  }

  /**
   * Offsets count days from TODAY, and negative ones reach back; rent uses day(-ago) for the start
   * and day(due) for the due date.
   */
  static String day(int plus) { return TODAY.plusDays(plus).toString(); }

  /** A delivery made `ago` days back, due `due` days from today, of {itemId, qty} pairs. */
  String rent(String customer, int ago, int due, long total, long paid, long deposit, Object... items) throws Exception {
    JSONArray lines = new JSONArray();
    // items alternates id and quantity, so ("i1", 3, "inv:p1", 1) yields two lines; an odd count
    // reads past the array end and throws.
    for (int i = 0; i < items.length; i += 2) lines.put(new JSONObject().put("itemId", items[i]).put("qty", items[i + 1]));
    // A fresh id per call lets one test hold several rentals and aim later events at each one
    // through the returned value.
    String id = java.util.UUID.randomUUID().toString();
    // A negative due puts the due date in the past, which is how browseRentalsAndReceivables gets
    // its overdue rental.
    post("/api/rentals", new JSONObject().put("action", "create").put("rentalId", id).put("customer", customer).put("start", day(-ago))
        .put("due", day(due)).put("total", total).put("paid", paid).put("deposit", deposit).put("items", lines));
    return id;
  }

  /**
   * Each call gets a new eventId and today's date; callers add the remaining fields and may
   * overwrite date, as the return dated day(-16) does.
   */
  JSONObject op(String action, String rental) throws Exception {
    return new JSONObject().put("action", action).put("rentalId", rental).put("eventId", java.util.UUID.randomUUID().toString()).put("date", day(0));
  }

  @Test public void deliverTwoItems() throws Exception {
    start();
    open();
    tap("＋ Registrar arriendo");
    type("Cliente", "Constructora Norte");
    tap("Agregar artículo a la entrega");
    row("Andamio · A-1 · 5 disponibles");
    tap("Agregar artículo a la entrega");
    row("Taladro · Inventario · 3 disponibles");
    see("2 de 100 artículos seleccionados");
    // 9 exceeds the 5 Andamio units, so the first confirmation is refused and nothing is delivered
    // until the quantity drops to 2.
    type("Cantidad a entregar · Andamio", "9");
    type("Precio total acordado en pesos", "60000");
    type("Cobro recibido al entregar", "20000");
    type("Garantía recibida", "10000");
    // The receivable is the 60000 total minus the 20000 collected; the 10000 deposit is shown
    // apart and does not reduce it.
    see("Por cobrar: $40.000\nGarantía recibida: $10.000");
    tap("Confirmar entrega");
    see("La cantidad supera las unidades disponibles.");
    type("Cantidad a entregar · Andamio", "2");
    tap("Confirmar entrega");
    see("Andamio × 2");
    see("Taladro × 1");
    see("Entregado");
    see("Total del arriendo: $60.000");
    see("Por cobrar: $40.000");
    tap("Artículos para arrendar");
    see("Disponibles: 3");
    see("Entregadas: 2 · En revisión: 0");
    see("Entregadas: 1 · En revisión: 0");
  }

  @Test public void browseRentalsAndReceivables() throws Exception {
    start();
    rent("Constructora Norte", 10, -3, 30000, 0, 0, "i1", 1);
    rent("Vecina Rosa", 2, 5, 20000, 5000, 0, "inv:p1", 1);
    String back = rent("Club Deportivo", 20, -15, 10000, 10000, 0, "i1", 2);
    // Both Club Deportivo units come back in good state on day -16, so that rental counts as
    // returned, not overdue, although its due date is 15 days back.
    post("/api/rentals", op("return", back).put("date", day(-16)).put("items", new JSONArray().put(new JSONObject().put("itemId", "i1").put("good", 2).put("repair", 0))));
    String gone = rent("Juan Pérez", 1, 1, 99000, 0, 0, "i1", 1);
    post("/api/rentals", new JSONObject().put("action", "cancel").put("rentalId", gone).put("reason", "Error"));
    open();
    // 45000 is Constructora Norte's 30000 plus Vecina Rosa's 20000 − 5000; Club Deportivo is fully
    // paid and the cancelled Juan Pérez rental adds nothing.
    see("Por cobrar: $45.000");
    see("1 arriendos atrasados");
    // The count of 4 includes the cancelled rental; only Constructora Norte is both past due and
    // unreturned, and the pending filter keeps Constructora Norte and Vecina Rosa.
    see("Mostrando 4 de 4 arriendos");
    choose("Mostrar", "Atrasados");
    see("Mostrando 1 de 1 arriendos");
    see("Constructora Norte\nDevolución atrasada");
    choose("Mostrar", "Devueltos");
    see("Club Deportivo\nDevuelto");
    choose("Mostrar", "Anulados");
    see("Juan Pérez\nAnulado");
    choose("Mostrar", "Pendientes de devolución");
    see("Mostrando 2 de 2 arriendos");
    // The search matches the Taladro line in Vecina Rosa's rental, and the receivable narrows to
    // that rental's 15000.
    type("Buscar en arriendos", "taladro");
    see("Mostrando 1 de 1 arriendos");
    see("Vecina Rosa\nEntregado");
    see("Por cobrar: $15.000");
    tap("Limpiar búsqueda y filtros");
    see("Mostrando 4 de 4 arriendos");
  }

  @Test public void manageRentOnlyItems() throws Exception {
    start();
    open();
    tap("Artículos para arrendar");
    tap("＋ Agregar artículo");
    type("Cantidad total propia", "4");
    tap("＋ Identificación y tarifa · opcional");
    type("Identificación, talla o modelo", "T-40");
    type("Tarifa orientativa en pesos", "2500");
    tap("＋ Foto del artículo · opcional");
    tap("Elegir foto del artículo");
    pick(303, image("carpa.png", Color.BLUE));
    see("Foto lista. Guarda los cambios para conservarla en línea.");
    // The first create has no name and is refused; the count, identification, rate and photo typed
    // before it still appear on the item created afterwards.
    tap("Crear artículo");
    see("Escribe el nombre del artículo.");
    type("Nombre del artículo", "Carpa");
    tap("Crear artículo");
    see("Carpa\nExclusivo para arriendo");
    see("Identificación: T-40");
    see("Tarifa orientativa: $2.500 por día");
    assertNotNull(((ImageView) described("Foto de Carpa")).getDrawable());
    type("Buscar en arriendos", "carpa");
    tap("Editar artículo");
    type("Cantidad total propia", "6");
    // Switching the rate reference to per period keeps the 2500 amount, and raising the total from
    // 4 to 6 shows 6 available, since none are out.
    choose("Referencia de tarifa", "Por período");
    tap("Guardar cambios");
    see("Disponibles: 6");
    see("Total propio: 6");
    see("Tarifa orientativa: $2.500 por período");
  }

  @Test public void recordReturn() throws Exception {
    start();
    rent("Constructora Norte", 1, 3, 40000, 0, 0, "i1", 3, "inv:p1", 1);
    open();
    tap("Ver arriendo");
    tap("Registrar devolución");
    // 3 good plus 1 for review is 4, above the 3 Andamio units pending, so the form warns until
    // the good count drops to 1.
    type("Vuelven disponibles · Andamio", "3");
    type("Pasan a revisión · Andamio", "1");
    see("La suma supera las unidades pendientes.");
    type("Vuelven disponibles · Andamio", "1");
    type("Vuelven disponibles · Taladro", "1");
    // 4 units went out (3 Andamio, 1 Taladro) and 1 + 1 + 1 are now accounted for, leaving 1 to
    // return.
    see("Quedan por devolver: 1");
    type("Observaciones · opcional", "Un andamio doblado");
    tap("Confirmar devolución");
    see("Devolución parcial");
    tap("Ver arriendo");
    see("3 entregadas · 1 pendientes");
    see("Andamio: 1 disponibles · 1 en revisión");
    see("Taladro: 1 disponibles · 0 en revisión");
    see("Un andamio doblado");
  }

  @Test public void releaseReviewedUnits() throws Exception {
    start();
    String id = rent("Constructora Norte", 1, 3, 40000, 0, 0, "i1", 3);
    // Of the 3 delivered units, 1 returns good and 2 go to review, leaving 5 − 3 + 1 = 3
    // available.
    post("/api/rentals", op("return", id).put("items", new JSONArray().put(new JSONObject().put("itemId", "i1").put("good", 1).put("repair", 2))));
    open();
    tap("Artículos para arrendar");
    see("Entregadas: 0 · En revisión: 2");
    tap("Habilitar unidades revisadas");
    see("En revisión: 2 · Disponibles: 3");
    // 3 exceeds the 2 units under review and is refused; 2 brings availability back to 5 and
    // removes the release button.
    type("Unidades que vuelven disponibles", "3");
    type("Motivo de habilitación", "Reparados");
    tap("Confirmar habilitación");
    see("Indica una cantidad entre 1 y las unidades en revisión.");
    type("Unidades que vuelven disponibles", "2");
    see("Disponibles después: 5 · En revisión: 0");
    tap("Confirmar habilitación");
    see("Disponibles: 5");
    see("Entregadas: 0 · En revisión: 0");
    assertFalse(screen().contains("Habilitar unidades revisadas"));
  }

  @Test public void chargeAndRefundDeposit() throws Exception {
    start();
    rent("Constructora Norte", 0, 3, 50000, 10000, 20000, "i1", 1);
    open();
    tap("Ver arriendo");
    tap("Registrar cobro");
    see("Por cobrar: $40.000");
    // 50000 is above the 40000 balance (50000 total less 10000 paid), so the charge is refused;
    // Completar saldo fills in the exact balance.
    type("Monto efectivamente recibido", "50000");
    tap("Confirmar cobro");
    see("Ingresa un monto entero mayor que cero y dentro del saldo.");
    tap("Completar saldo");
    see("Por cobrar después: $0");
    type("Observación o referencia · opcional", "Transferencia");
    tap("Confirmar cobro");
    see("Por cobrar: $0");
    tap("Ver arriendo");
    see("Cobro · $40.000");
    assertFalse(screen().contains("Registrar cobro"));
    tap("Devolver garantía");
    // Refunding 5000 of the 20000 deposit leaves 15000 still to return.
    type("Monto efectivamente devuelto", "5000");
    see("Garantía por devolver después: $15.000");
    tap("Confirmar devolución");
    gone("Confirmar devolución");
    tap("Ver arriendo");
    see("Devuelta: $5.000");
    see("Por devolver: $15.000");
    see("Garantía devuelta · $5.000");
  }

  @Test public void annulChargeRefundAndDelivery() throws Exception {
    start();
    rent("Sin garantía", 0, 2, 8000, 0, 0, "inv:p1", 1);
    String id = rent("Constructora Norte", 0, 3, 30000, 10000, 5000, "i1", 1);
    post("/api/rentals", op("refund", id).put("amount", 5000));
    open();
    // 28000 is Sin garantía's 8000 plus Constructora Norte's 30000 − 10000; annulling the 10000
    // charge raises it to 38000.
    see("Por cobrar: $28.000");
    tap("Ver arriendo");
    assertFalse(screen().contains("Anular entrega"));
    tap("Anular cobro");
    see("Por cobrar después: $30.000");
    tap("Confirmar anulación");
    see("Indica el motivo de anulación.");
    type("Motivo de anulación", "Cobro duplicado");
    tap("Confirmar anulación");
    see("Por cobrar: $38.000");
    tap("Ver arriendo");
    see("Anulado: Cobro duplicado");
    tap("Anular devolución de garantía");
    type("Motivo de anulación", "No se devolvió");
    tap("Confirmar anulación");
    gone("Confirmar anulación");
    tap("Ver arriendo");
    // Annulling the 5000 refund puts the whole deposit back as owed to the customer.
    see("Por devolver: $5.000");
    see("Anulado: No se devolvió");
    tap("Cerrar");
    type("Buscar en arriendos", "sin garantia");
    tap("Ver arriendo");
    tap("Anular entrega");
    type("Motivo de anulación", "No se llevó");
    tap("Confirmar anulación");
    see("Sin garantía\nAnulado");
    // Annulling the 8000 delivery drops it from the receivable: 38000 − 8000 = 30000.
    see("Por cobrar: $30.000");
    tap("Ver arriendo");
    see("Anulada: No se llevó");
  }

  @Test public void downloadRentalsAsExcel() throws Exception {
    start();
    String id = rent("Constructora Norte", 0, 3, 40000, 15000, 10000, "i1", 2, "inv:p1", 1);
    post("/api/rentals", op("refund", id).put("amount", 4000));
    open();
    tap("↓ Descargar Excel");
    List<ImportFile.Sheet> book = ImportFile.read(save(304), "arriendos.xlsx");
    toast("Arriendos guardados en Excel.");
    assertEquals("jalvilin-arriendos-ferreteria-sur-" + day(0) + ".xlsx", title);
    assertEquals("Arriendos", book.get(0).name);
    // Columns 4 to 9 of the first data row hold the status, the 40000 total, 15000 paid, 25000
    // balance, 10000 deposit and 4000 refunded.
    assertEquals(List.of("Entregado", 40000.0, 15000.0, 25000.0, 10000.0, 4000.0), book.get(0).rows.get(1).cells.subList(4, 10));
    assertEquals("Artículos para arrendar", book.get(3).name);
    // Andamio has 5 owned, 3 available, 2 out, 0 in review and a rate of 3000 per day. Taladro,
    // below, uses shared inventory stock: 2 of 3 are left after 1 went out, and it has no rate of
    // its own.
    assertEquals(List.of("Andamio", "A-1", "Exclusivo para arriendo", 5.0, 3.0, 2.0, 0.0, 3000.0, "Por día"), book.get(3).rows.get(1).cells);
    assertEquals(List.of("Taladro", "Inventario", "Inventario compartido", 3.0, 2.0, 1.0, 0.0, "", "Por período"), book.get(3).rows.get(2).cells);
  }
}
