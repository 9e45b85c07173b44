package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends AppCase {
  /** A StockApi on the app's stored session, to set up what a job needs. */
  static StockApi api() throws Exception {
    SessionCookies cookies = new SessionCookies(new SecureSession(context()));
    cookies.restore(System.currentTimeMillis());
    return MainActivity.apiFactory.apply(cookies);
  }

  static String product(String company, String name, long price, Object cost, double stock) throws Exception {
    String id = UUID.randomUUID().toString();
    StockApi api = api();
    api.request("POST", "/api/inventory", new JSONObject().put("action", "upsert").put("productId", id).put("create", true)
        .put("version", api.request("GET", "/api/business", null, company).getLong("version"))
        .put("product", new JSONObject().put("name", name).put("price", price).put("stock", stock).put("unit", "unidad").put("cost", cost)), company);
    return id;
  }

  /** Appends these rows to the company's state under key, as the app's forms would. */
  static void append(String company, String key, JSONObject... rows) throws Exception {
    StockApi api = api();
    JSONObject business = api.request("GET", "/api/business", null, company), state = business.getJSONObject("state");
    for (JSONObject row : rows) state.append(key, row);
    api.request("POST", "/api/business", new JSONObject().put("profile", business.get("profile")).put("state", state).put("version", business.getLong("version")), company);
  }

  static long version(StockApi api, String company) throws Exception { return api.request("GET", "/api/business", null, company).getLong("version"); }

  static JSONArray lines(Object... idAndQty) throws Exception {
    JSONArray lines = new JSONArray();
    for (int i = 0; i < idAndQty.length; i += 2) lines.put(new JSONObject().put("id", idAndQty[i]).put("qty", idAndQty[i + 1]));
    return lines;
  }

  TextView button(String text) { return find(TextView.class, t -> t.getText().toString().equals(text), t -> false); }

  void open(String customer) {
    type("Buscar pedidos", customer);
    settle();
    tap("Ver pedido");
  }

  @Test public void reviewIncomingOrders() throws Exception {
    String company = company();
    String hammer = product(company, "Martillo", 8000, 5000, 10), nails = product(company, "Clavos", 1500, 900, 40);
    server.order(company, "Ana Pérez", "+56 9 1111 2222", "", lines(hammer, 2, nails, 3));
    server.order(company, "Luis Soto", "luis@correo.cl", "Retiro en tienda", lines(nails, 5));
    see("Más funciones");
    tap("Más funciones");
    tap("Pedidos");
    see("Mostrando 2 de 2 pedidos");
    see("Luis Soto\nPendiente de confirmar\nP-0002");
    see("1 artículo · $7.500");
    see("Ana Pérez\nPendiente de confirmar\nP-0001");
    see("2 artículos · $20.500");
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
    String company = company();
    String hammer = product(company, "Martillo", 8000, 5000, 10), nails = product(company, "Clavos", 1500, 900, 4);
    server.order(company, "Ana Pérez", "", "", lines(hammer, 2, nails, 3));
    server.order(company, "Luis Soto", "", "", lines(nails, 2));
    see("Actualizar datos");
    tap("Actualizar datos");
    see("Más funciones");
    tap("Más funciones");
    tap("Pedidos");
    open("Ana");
    tap("Confirmar y registrar venta");
    see("Disponible: 4 unidad");
    tap("Confirmar pedido");
    see("Ana Pérez\nConfirmado");
    assertEquals("Pedido confirmado y venta registrada", ShadowToast.getTextOfLatestToast());
    open("Luis");
    tap("Confirmar y registrar venta");
    see("Disponible: 1 unidad\nExistencias insuficientes.");
    assertFalse(button("Confirmar pedido").isEnabled());
    tap("Volver");
    tap("Cerrar");
    open("Ana");
    tap("Cancelar y devolver unidades");
    see("Clavos × 3 unidad");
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
    see("$3.000 · Sin seguimiento de cobro\nClavos × 2 unidad");
    see("$20.500 · Anulada\nMartillo × 2 unidad\nClavos × 3 unidad");
  }

  @Test public void cancelChecks() throws Exception {
    String company = company();
    String nails = product(company, "Clavos", 1500, 900, 40);
    String paid = server.order(company, "Ana Pérez", "", "", lines(nails, 2)).getString("id"), other = server.order(company, "Luis Soto", "", "", lines(nails, 1)).getString("id");
    StockApi api = api();
    for (String id : new String[] {paid, other}) api.request("POST", "/api/orders", new JSONObject().put("id", id).put("action", "confirm"), company);
    String today = LocalDate.now(SalesMath.ZONE).toString();
    api.request("POST", "/api/sales", new JSONObject().put("action", "credit").put("saleId", "pedido:" + paid).put("customer", "Ana Pérez").put("invoiceNumber", "F-9")
        .put("credit", new JSONObject().put("days", 30).put("issuedOn", today)).put("version", version(api, company)), company);
    api.request("POST", "/api/sales", new JSONObject().put("action", "payment").put("saleId", "pedido:" + paid).put("paymentId", UUID.randomUUID().toString())
        .put("amount", 1000).put("date", today).put("method", "efectivo").put("version", version(api, company)), company);
    see("Actualizar datos");
    tap("Actualizar datos");
    see("Más funciones");
    tap("Más funciones");
    tap("Pedidos");
    open("Ana");
    tap("Cancelar y devolver unidades");
    see("Revisa y anula primero los abonos activos desde Factura y cobros.");
    assertFalse(button("Confirmar cancelación").isEnabled());
    tap("Volver");
    tap("Cerrar");
    open("Luis");
    api.request("POST", "/api/orders", new JSONObject().put("id", other).put("action", "cancel"), company);
    tap("Cancelar y devolver unidades");
    tap("Confirmar cancelación");
    see("El pedido cambió de estado. Actualiza los pedidos antes de cancelar.");
    tap("Consultar estado actual");
    see("Luis Soto\nCancelado");
  }
}
