/*
 * Checks the incoming-orders screen end to end against the stub server. It covers listing,
 * searching and filtering orders, confirming an order into a sale against live stock, cancelling,
 * which returns units and voids the sale, and delivery. It also covers the guards that stop a
 * cancel when active payments exist or when the server state has moved on.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertFalse;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OrderTest extends AppCase {
  /**
   * Builds order lines from alternating id and quantity arguments. The argument count must be
   * even, or the loop reads past the end.
   */
  static JSONArray lines(Object... idAndQty) throws Exception {
    JSONArray lines = new JSONArray();
    for (int i = 0; i < idAndQty.length; i += 2) lines.put(new JSONObject().put("id", idAndQty[i]).put("qty", idAndQty[i + 1]));
    return lines;
  }

  /**
   * Searches by customer and taps the first "Ver pedido". This relies on the search leaving that
   * customer's order on top.
   */
  void open(String customer) {
    type("Buscar pedidos", customer);
    settle();
    tap("Ver pedido");
  }

  @Test public void reviewIncomingOrders() throws Exception {
    company();
    String hammer = product("Martillo", 8000, 10, "cost", 5000), nails = product("Clavos", 1500, 40, "cost", 900);
    // Totals are 2 × 8000 + 3 × 1500 = 20500 for Ana and 5 × 1500 = 7500 for Luis.
    server.order(company, "Ana Pérez", "+56 9 1111 2222", "", lines(hammer, 2, nails, 3));
    server.order(company, "Luis Soto", "luis@correo.cl", "Retiro en tienda", lines(nails, 5));
    menu("Pedidos");
    see("Mostrando 2 de 2 pedidos");
    // The later order, P-0002, is listed above P-0001.
    see("Luis Soto\nPendiente de confirmar\nP-0002");
    see("1 artículo · $7.500");
    see("Ana Pérez\nPendiente de confirmar\nP-0001");
    see("2 artículos · $20.500");
    // The search also matches product names, so "clavos" keeps both orders.
    type("Buscar pedidos", "clavos");
    see("Mostrando 2 de 2 pedidos");
    choose("Estado", "Confirmados");
    see("No hay pedidos que coincidan con la búsqueda y el estado.");
    choose("Estado", "Pendientes");
    open("luis");
    see("Mostrando 1 de 1 pedidos");
    see("Pedido P-0002");
    see("Retiro en tienda");
    see("Clavos × 5 unidad");
    see("Total solicitado: $7.500");
  }

  @Test public void confirmDeliverOrCancel() throws Exception {
    company();
    String hammer = product("Martillo", 8000, 10, "cost", 5000), nails = product("Clavos", 1500, 4, "cost", 900);
    server.order(company, "Ana Pérez", "", "", lines(hammer, 2, nails, 3));
    server.order(company, "Luis Soto", "", "", lines(nails, 2));
    reload();
    menu("Pedidos");
    open("Ana");
    tap("Confirmar y registrar venta");
    // Only 4 nails are in stock, so confirming Ana's 3 leaves 1, which is less than Luis's 2.
    see("Disponible: 4 unidad");
    tap("Confirmar pedido");
    see("Ana Pérez\nConfirmado");
    toast("Pedido confirmado y venta registrada");
    open("Luis");
    tap("Confirmar y registrar venta");
    see("Disponible: 1 unidad\nExistencias insuficientes.");
    assertFalse(button("Confirmar pedido").isEnabled());
    tap("Volver");
    tap("Cerrar");
    open("Ana");
    tap("Cancelar y devolver unidades");
    see("Clavos × 3 unidad");
    // Cancelling Ana's order returns her 3 nails, so Luis later sees 4 available again.
    tap("Confirmar cancelación");
    see("Ana Pérez\nCancelado");
    open("Luis");
    tap("Confirmar y registrar venta");
    see("Disponible: 4 unidad");
    tap("Confirmar pedido");
    see("Luis Soto\nConfirmado");
    tap("Ver pedido");
    tap("Marcar entregado");
    tap("Confirmar entrega");
    see("Luis Soto\nEntregado");
    tap("Mis ventas");
    // The delivered cash order shows 2 × 1500 with no payment tracking, and Ana's cancelled
    // order's sale shows as "Anulada".
    see("$3.000 · Sin seguimiento de cobro\nClavos × 2 unidad");
    see("$20.500 · Anulada\nMartillo × 2 unidad\nClavos × 3 unidad");
  }

  @Test public void cancelChecks() throws Exception {
    company();
    String nails = product("Clavos", 1500, 40, "cost", 900);
    String paid = server.order(company, "Ana Pérez", "", "", lines(nails, 2)).getString("id"), other = server.order(company, "Luis Soto", "", "", lines(nails, 1)).getString("id");
    for (String id : new String[] {paid, other}) api.request("POST", "/api/orders", new JSONObject().put("id", id).put("action", "confirm"), company);
    String today = TODAY.toString();
    // The sale created for a confirmed order has the id "pedido:" plus the order id. The credit
    // and the active payment are attached to it, and that payment is what blocks the cancel.
    post("/api/sales", new JSONObject().put("action", "credit").put("saleId", "pedido:" + paid).put("customer", "Ana Pérez").put("invoiceNumber", "F-9")
        .put("credit", new JSONObject().put("days", 30).put("issuedOn", today)));
    post("/api/sales", new JSONObject().put("action", "payment").put("saleId", "pedido:" + paid).put("paymentId", UUID.randomUUID().toString())
        .put("amount", 1000).put("date", today).put("method", "efectivo"));
    reload();
    menu("Pedidos");
    open("Ana");
    tap("Cancelar y devolver unidades");
    see("Revisa y anula primero los abonos activos desde Factura y cobros.");
    assertFalse(button("Confirmar cancelación").isEnabled());
    tap("Volver");
    tap("Cerrar");
    open("Luis");
    // The server cancels the order after the app loaded it, so the app's cancel finds a changed
    // state.
    api.request("POST", "/api/orders", new JSONObject().put("id", other).put("action", "cancel"), company);
    tap("Cancelar y devolver unidades");
    tap("Confirmar cancelación");
    see("El pedido cambió de estado. Actualiza los pedidos antes de cancelar.");
    tap("Consultar estado actual");
    see("Luis Soto\nCancelado");
  }
}
