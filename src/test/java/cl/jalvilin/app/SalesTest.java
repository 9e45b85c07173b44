/*
 * Works the Ventas screens on top of sales seeded through the api. sale posts a create request and
 * returns its id, sales reloads and opens Mis ventas, and each test then taps and types through a
 * form and checks the texts. Quantities and totals are checked against the stock set by product,
 * for example that a sale or its cancellation moves the available count. The draft test relaunches
 * the app mid-form so the unsaved sale has to come back from the phone.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertFalse;

import java.time.LocalDate;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Ventas jobs and the sale form's draft, run through the screens. */
public class SalesTest extends AppCase {
  /** A sale of the product ids and quantities given in pairs; credit is 30 days from today. */
  String sale(String customer, String invoice, boolean credit, Object... lines) throws Exception {
    JSONArray items = new JSONArray();
    // Arguments alternate product id and quantity; an odd count throws.
    for (int i = 0; i < lines.length; i += 2) items.put(new JSONObject().put("productId", lines[i]).put("quantity", lines[i + 1]));
    String id = UUID.randomUUID().toString();
    // The discount is fixed at 0 and the payment method at transferencia, so the sale total is the
    // plain sum of price times quantity.
    JSONObject op = new JSONObject().put("action", "create").put("saleId", id).put("items", items).put("discountPercent", 0)
        .put("customer", customer).put("invoiceNumber", invoice).put("paymentMethod", "transferencia");
    // Only credit sales get the credit object; the others start without payment tracking.
    if (credit) op.put("credit", new JSONObject().put("days", 30).put("issuedOn", TODAY.toString()));
    post("/api/sales", op);
    return id;
  }

  /** Reloads what the api set up and opens Mis ventas. */
  void sales() {
    reload();
    see("Mis ventas");
    tap("Mis ventas");
    see("Historial de ventas");
  }

  /**
   * Two-digit day and month then the year, so 5 June 2024 becomes "05-06-2024", the form the due
   * date takes on screen.
   */
  static String day(LocalDate date) { return String.format("%02d-%02d-%d", date.getDayOfMonth(), date.getMonthValue(), date.getYear()); }

  @Test public void registerSale() throws Exception {
    company();
    product("Martillo", 5000, 3);
    product("Clavos", 1200, 10);
    sales();
    tap("＋ Registrar venta");
    tap("Agregar producto");
    tap("Agregar");
    tap("Agregar producto");
    tap("Agregar");
    // 5 hammers exceed the 3 in stock, so confirmation is refused.
    type("Cantidad de Martillo", "5");
    tap("Confirmar venta");
    see("Usa una cantidad positiva, válida para la unidad y no mayor que la disponible.");
    type("Cantidad de Martillo", "2");
    type("Cantidad de Clavos", "4");
    type("Descuento de la venta (%)", "10");
    // 2 × 5000 + 4 × 1200 = 14800, and 10% off leaves 13320.
    see("Subtotal: $14.800");
    see("Total a registrar: $13.320");
    type("Cliente (opcional)", "Pedro Soto");
    tap("Confirmar venta");
    see("Pedro Soto");
    see("$13.320 · Sin seguimiento de cobro");
    see("Martillo × 2 unidad\nClavos × 4 unidad");
    tap("＋ Registrar venta");
    tap("Agregar producto");
    // After 2 of the 3 hammers are sold, 1 remains available.
    see("$5.000 / unidad · 1 disponibles");
  }

  @Test public void browseAndSearch() throws Exception {
    company();
    String nails = product("Clavos", 1200, 10), paint = product("Pintura", 9000, 5);
    sale("José Díaz", "F-10", false, nails, 2);
    sale("Ana Ruiz", "F-11", false, paint, 1);
    sales();
    see("Mostrando 2 de 2 registros · 2 vigentes en esta sección");
    // The search ignores accents and case: "diaz" finds José Díaz, and "pintura" finds Ana Ruiz
    // through her product.
    type("Buscar ventas", "diaz");
    see("Mostrando 1 de 1 coincidencias");
    assertFalse(screen().contains("Ana Ruiz"));
    type("Buscar ventas", "pintura");
    see("Ana Ruiz");
    assertFalse(screen().contains("José Díaz"));
    tap("Limpiar búsqueda");
    see("José Díaz");
    see("Ana Ruiz");
  }

  @Test public void editReferenceData() throws Exception {
    company();
    sale("Ana Ruiz", "F-11", true, product("Pintura", 9000, 5), 1);
    sales();
    tap("Editar datos");
    // Emptying the customer on a credit sale is refused, because credit needs both a customer and
    // an invoice.
    type("Cliente", "");
    type("Número de factura", "F-88");
    choose("Medio de pago", "Efectivo");
    tap("Guardar");
    see("Una venta a crédito necesita cliente y factura.");
    type("Cliente", "Ana María Ruiz");
    tap("Guardar");
    see("Ana María Ruiz");
    see("Factura: F-88");
    see("Medio de pago: Efectivo");
  }

  @Test public void creditFollowUp() throws Exception {
    company();
    sale("Ana Ruiz", "", false, product("Pintura", 9000, 5), 1);
    sales();
    see("$9.000 · Sin seguimiento de cobro");
    tap("Factura y cobros");
    tap("Activar seguimiento de cobro");
    choose("Seguimiento", "30 días");
    String due = day(TODAY.plusDays(30));
    see("Vencimiento: " + due);
    tap("Guardar");
    // The sale was created with an empty invoice, so enabling credit fails until one is typed; the
    // due date is 30 days after TODAY.
    see("Una venta a crédito necesita cliente y factura.");
    type("Número de factura", "F-12");
    tap("Guardar");
    see("$9.000 · Por cobrar");
    tap("Factura y cobros");
    see("Pendiente: $9.000");
    see("Vencimiento: " + due);
  }

  @Test public void recordPayment() throws Exception {
    company();
    sale("Ana Ruiz", "F-11", true, product("Martillo", 5000, 3), 2);
    sales();
    tap("Factura y cobros");
    tap("Registrar abono");
    see("Saldo pendiente: $10.000");
    // 12000 exceeds the 10000 balance; 4000 leaves 6000, and the status becomes Abono parcial.
    type("Monto en pesos", "12000");
    tap("Confirmar abono");
    see("Ingresa un monto entero mayor que cero y no superior al saldo pendiente.");
    type("Monto en pesos", "4000");
    see("Saldo después del abono: $6.000");
    tap("Confirmar abono");
    see("$10.000 · Abono parcial");
    tap("Factura y cobros");
    see("Cobrado: $4.000");
    see("Pendiente: $6.000");
    see("1 vigentes · 0 anulados");
  }

  @Test public void voidPayment() throws Exception {
    company();
    String id = sale("Ana Ruiz", "F-11", true, product("Martillo", 5000, 3), 2);
    // The 4000 payment is seeded through the api, so the test starts from a partial payment.
    post("/api/sales", new JSONObject().put("action", "payment").put("saleId", id).put("paymentId", UUID.randomUUID().toString())
        .put("amount", 4000).put("date", TODAY.toString()).put("method", "efectivo").put("reference", ""));
    sales();
    see("$10.000 · Abono parcial");
    tap("Factura y cobros");
    tap("Anular este abono");
    see("Saldo después de anular: $10.000");
    tap("Confirmar anulación");
    // A void needs a reason; once one is given, the balance returns to 10000 and the payment is
    // listed as voided.
    see("Indica el motivo de la anulación.");
    type("Motivo de anulación (obligatorio)", "Pago duplicado");
    tap("Confirmar anulación");
    see("$10.000 · Por cobrar");
    tap("Factura y cobros");
    see("Cobrado: $0");
    see("0 vigentes · 1 anulados");
    see("Motivo de anulación: Pago duplicado");
  }

  @Test public void cancelSale() throws Exception {
    company();
    sale("Pedro Soto", "", false, product("Martillo", 5000, 3), 2, product("Clavos", 1200, 10), 4);
    sales();
    tap("Detalle y anulación");
    see("Total de la venta: $14.800");
    tap("Anular venta");
    see("Martillo · devolver 2 unidad");
    tap("Confirmar anulación");
    see("Indica el motivo de la anulación.");
    type("Motivo de anulación", "Cliente desistió");
    tap("Confirmar anulación");
    see("$14.800 · Anulada");
    tap("Detalle y anulación");
    see("Anulada · unidades devueltas");
    see("Motivo de anulación: Cliente desistió");
    tap("Cerrar");
    tap("＋ Registrar venta");
    tap("Agregar producto");
    // Cancelling returns the sold units, so both products show their starting stock again.
    see("$5.000 / unidad · 3 disponibles");
    see("$1.200 / unidad · 10 disponibles");
  }

  @Test public void saleDraft() throws Exception {
    company();
    product("Martillo", 5000, 3);
    sales();
    tap("＋ Registrar venta");
    tap("Agregar producto");
    tap("Agregar");
    type("Cantidad de Martillo", "2");
    type("Cliente (opcional)", "Pedro Soto");
    // The relaunch comes before any save, so only the draft kept on the phone can bring the hammer
    // quantity and the customer back.
    relaunch();
    see("Mis ventas");
    tap("Mis ventas");
    tap("＋ Registrar venta");
    see("Hay un borrador guardado en este teléfono.");
    tap("Recuperar borrador");
    see("Borrador recuperado. Revisa los datos antes de guardar.");
    see("Total a registrar: $10.000");
    see("Pedro Soto");
  }
}
