/*
 * Runs each supply flow through the UI: a simple and an itemized supply, attaching a purchase
 * receipt and saving it back, the detail view with credit and a linked expense, adding an expense,
 * and cancelling. Tests that need an existing supply create it through the API with supply(), then
 * call supplies(). Each expected result is the sale total minus the purchase cost and any live
 * linked expenses.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Abastecimientos jobs, run through the screens. */
public class SupplyTest extends AppCase {
  /** A simple supply delivered today; extra adds or replaces fields of the operation. */
  void supply(long purchase, long total, JSONObject extra) throws Exception {
    // One item of quantity 1 at the purchase price makes the purchase cost equal purchase, and
    // total is the sale amount. The tests use 140.000 − 100.000 = 40.000.
    JSONObject op = new JSONObject().put("action", "createSupply").put("saleId", UUID.randomUUID().toString()).put("customer", "Pesquera Austral")
        .put("date", TODAY.toString()).put("items", new JSONArray().put(new JSONObject().put("name", "Repuestos de motor").put("qty", 1).put("unit", "unidad").put("unitCost", purchase)))
        .put("purchaseMode", "simple").put("purchaseSupplier", "").put("purchaseDescription", "Repuestos de motor").put("purchaseReceipt", JSONObject.NULL)
        .put("total", total).put("invoiceNumber", "").put("paymentMethod", "otro");
    // Copies every key of extra over op, either replacing a default such as invoiceNumber or
    // adding initialExpense or credit. A null extra gives a null iterator, and the loop does
    // nothing.
    for (java.util.Iterator<String> keys = extra == null ? null : extra.keys(); keys != null && keys.hasNext(); ) { String key = keys.next(); op.put(key, extra.get(key)); }
    post("/api/sales", op);
  }

  /** Reloads what the api set up and opens the Abastecimientos section of Mis ventas. */
  void supplies() {
    reload();
    see("Mis ventas");
    tap("Mis ventas");
    tap("Abastecimientos");
    see("Historial de abastecimientos");
  }

  /** A save redraws Mis ventas on its inventory section (no sales here); back to Abastecimientos. */
  void back() {
    see("Cada venta cuenta");
    tap("Abastecimientos");
  }

  @Test public void simpleSupply() throws Exception {
    company();
    supplies();
    see("Todavía no hay abastecimientos");
    tap("＋ Nuevo abastecimiento");
    type("Descripción de la compra", "Repuestos de motor");
    type("Total de compra en pesos", "100000");
    type("Total de venta en pesos", "140000");
    // The result preview is 140.000 − 100.000.
    see("Resultado estimado: $40.000");
    tap("Registrar abastecimiento");
    // The first submit has no customer and is expected to be refused with this message.
    see("Indica el cliente o embarcación.");
    type("Cliente o embarcación", "Pesquera Austral");
    tap("Registrar abastecimiento");
    back();
    see("Pesquera Austral");
    // No credit terms were given, so the supply shows no collection tracking.
    see("$140.000 · Sin seguimiento de cobro");
    see("Repuestos de motor × 1 unidad");
  }

  @Test public void purchaseReceipt() throws Exception {
    // Any bytes would do here; the test only checks that the saved copy equals them.
    byte[] bytes = "%PDF-1.4\n% boleta de prueba\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    company();
    supplies();
    tap("＋ Nuevo abastecimiento");
    tap("Adjuntar boleta o factura");
    pick(307, file("boleta-mayo.pdf", bytes));
    see("boleta-mayo.pdf · listo para guardar con el abastecimiento.");
    type("Cliente o embarcación", "Pesquera Austral");
    type("Total de compra en pesos", "100000");
    type("Total de venta en pesos", "140000");
    tap("Registrar abastecimiento");
    back();
    tap("Detalle y anulación");
    see("boleta-mayo.pdf");
    tap("Guardar comprobante de compra");
    assertArrayEquals(bytes, save(308));
    toast("Comprobante guardado");
  }

  @Test public void detailedSupply() throws Exception {
    company();
    supplies();
    tap("＋ Nuevo abastecimiento");
    tap("Usar registro detallado por artículos");
    tap("Cambiar");
    type("Cliente o embarcación", "Pesquera Austral");
    // The index picks the article row: 0 is the first row, and 1 is the row added below it.
    type("Artículo", 0, "Filtro de aceite");
    type("Cantidad", 0, "2");
    type("Costo unitario en pesos", 0, "15000");
    tap("＋ Agregar artículo");
    type("Cantidad", 1, "3");
    type("Costo unitario en pesos", 1, "8000");
    type("Total de venta en pesos", "80000");
    // 2 × 15.000 + 3 × 8.000 = 54.000 purchase against an 80.000 sale gives 26.000.
    see("Resultado estimado: $26.000");
    tap("Registrar abastecimiento");
    // The second row still has no name, so the submit is refused until one is typed.
    see("Escribe el nombre del artículo.");
    type("Artículo", 1, "Aceite 15W40");
    tap("Registrar abastecimiento");
    back();
    see("$80.000 · Sin seguimiento de cobro");
    tap("Detalle y anulación");
    see("Compra: $54.000");
    see("Artículos de la compra");
    see("Filtro de aceite\n2 unidad × $15.000\nCosto de esta línea: $30.000");
    see("Aceite 15W40\n3 unidad × $8.000\nCosto de esta línea: $24.000");
  }

  @Test public void supplyDetail() throws Exception {
    company();
    // extra adds invoice F-200, a 15.000 expense filed with the supply, and 30-day credit issued
    // today.
    supply(100000, 140000, new JSONObject().put("invoiceNumber", "F-200")
        .put("initialExpense", new JSONObject().put("id", UUID.randomUUID().toString()).put("description", "Flete a muelle").put("amount", 15000))
        .put("credit", new JSONObject().put("days", 30).put("issuedOn", TODAY.toString())));
    supplies();
    // With credit terms, the list shows "Por cobrar" rather than "Sin seguimiento de cobro".
    see("$140.000 · Por cobrar");
    tap("Detalle y anulación");
    see("Compra: $100.000");
    see("Gastos asociados vigentes: $15.000");
    see("Venta de la entrega: $140.000");
    // 140.000 − 100.000 − 15.000 = 25.000.
    see("Resultado estimado: $25.000");
    see("Compra registrada por su total, sin desglose de artículos.");
    see("Factura: F-200");
    // The due date is the issue date (today) plus the 30 credit days.
    see("Vencimiento: " + SalesTest.day(TODAY.plusDays(30)));
    tap("Gastos asociados de la entrega");
    see("Flete a muelle");
    see("$15.000 · " + SalesTest.day(TODAY) + " · Vigente");
  }

  @Test public void supplyExpense() throws Exception {
    company();
    supply(100000, 140000, null);
    supplies();
    tap("Detalle y anulación");
    tap("Agregar gasto de la entrega");
    // Before the expense the result is 140.000 − 100.000. The preview below subtracts the typed
    // 15.000.
    see("Resultado actual: $40.000");
    type("Monto en pesos", "15000");
    see("Resultado después del gasto: $25.000");
    tap("Registrar gasto asociado");
    // An amount alone is refused; the expense also needs a description.
    see("Describe el gasto asociado.");
    type("Descripción del gasto", "Flete a muelle");
    tap("Registrar gasto asociado");
    back();
    tap("Detalle y anulación");
    see("Gastos asociados vigentes: $15.000");
    see("Resultado estimado: $25.000");
  }

  @Test public void cancelSupply() throws Exception {
    company();
    supply(100000, 140000, null);
    supplies();
    tap("Detalle y anulación");
    tap("Anular abastecimiento");
    see("Al confirmar, este abastecimiento dejará de contar como venta.");
    // Confirming without a reason is refused. The reason is typed and then confirmed again.
    tap("Confirmar anulación");
    see("Indica el motivo de la anulación.");
    type("Motivo de anulación del abastecimiento", "Entrega duplicada");
    tap("Confirmar anulación");
    back();
    // A cancelled supply keeps its total in the list, marked "Anulada".
    see("$140.000 · Anulada");
    tap("Detalle y anulación");
    see("Abastecimiento anulado");
    see("Resultado: registro anulado");
    see("Motivo de anulación: Entrega duplicada");
  }
}
