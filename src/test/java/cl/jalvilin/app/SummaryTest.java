/*
 * Drives the summary and monthly report screens end to end. business() seeds one company with two
 * sales dated today, one of them on credit with a partial payment, plus one live and one cancelled
 * expense. It then reloads the app and opens the summary menu. Both tests call it first, and every
 * amount they expect comes from that data.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SummaryTest extends AppCase {
  /** Two sales today (one on credit with a payment, one line without cost) and an expense, then the app reloads. */
  void business() throws Exception {
    company();
    // Only the hammer gets a cost field (5.000 per unit) and the nails get none, so one sold line
    // lacks a cost; the tests expect the "parcial" labels and a missing-cost warning for it.
    String hammer = product("Martillo", 8000, 10, "cost", 5000), nails = product("Clavos", 1500, 40);
    String credit = UUID.randomUUID().toString();
    // Each row holds saleId, customer, invoice number, credit terms and lines. The first is a cash
    // sale of 2 hammers and 3 nails (16.000 + 4.500). The second is a 30-day credit sale of 1
    // hammer (8.000) with invoice F-101. Sales therefore total 28.500.
    for (Object[] sale : new Object[][] {{UUID.randomUUID().toString(), "Ana Pérez", "", JSONObject.NULL, new JSONArray().put(item(hammer, 2)).put(item(nails, 3))},
        {credit, "Luis Soto", "F-101", new JSONObject().put("days", 30).put("issuedOn", TODAY.toString()), new JSONArray().put(item(hammer, 1))}})
      post("/api/sales", new JSONObject().put("action", "create").put("saleId", sale[0]).put("customer", sale[1]).put("invoiceNumber", sale[2])
          .put("credit", sale[3]).put("items", sale[4]).put("discountPercent", 0).put("paymentMethod", "transferencia"));
    // This 3.000 payment leaves 8.000 − 3.000 = 5.000 pending on the credit sale, the figure both
    // tests expect at the close.
    post("/api/sales", new JSONObject().put("action", "payment").put("saleId", credit).put("paymentId", UUID.randomUUID().toString()).put("amount", 3000)
        .put("date", TODAY.toString()).put("method", "transferencia"));
    // e2 is marked cancelled, so only the 25.000 freight expense is expected in the totals and
    // under Transporte.
    append("expenses", ExpenseTest.expense("e1", TODAY, "Flete", 25000, "transporte", ""),
        ExpenseTest.expense("e2", TODAY, "Luz", 42000, "servicios", "").put("cancelled", true));
    reload();
    menu("Resumen e informes");
  }

  static JSONObject item(String id, int qty) throws Exception { return new JSONObject().put("productId", id).put("quantity", qty); }

  void date(String button, LocalDate day) {
    tap(button);
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePicker months run 0–11 while java.time months run 1–12, hence the minus one.
    picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
  }

  @Test public void businessSummary() throws Exception {
    business();
    // The default period runs from the first of the current month to today, and both seeded sales
    // fall in it.
    see(NativeStyle.date(TODAY.withDayOfMonth(1).toString()) + " al " + NativeStyle.date(TODAY.toString()) + " · 2 ventas vigentes");
    see("Ventas del período\n$28.500");
    see("Costo de lo vendido · parcial\n$15.000");
    // −16.000 works out as the 24.000 of hammer lines that have a cost, minus their 15.000 cost
    // and the 25.000 live expense; the 4.500 nails line has no cost and is reported as missing
    // instead.
    see("Resultado estimado · parcial\n$-16.000");
    see("Gastos registrados\n$25.000");
    see("Hay ventas sin costo registrado.");
    tap("Cobros y crédito del período");
    see("Abonos recibidos\n$3.000");
    see("Crédito pendiente al cierre\n$5.000");
    see("Ventas por día · pesos chilenos");
    // 3 hammers × 8.000 = 24.000 and 3 nails × 1.500 = 4.500, listed highest first.
    see("5 productos con más ingresos\nOrdenados por monto vendido después de descuentos.\nMartillo\n$24.000\nClavos\n$4.500");
    choose("Período", "Elegir fechas");
    date("Desde", TODAY.plusDays(1));
    tap("Consultar");
    see("La fecha inicial debe ser anterior o igual a la final (2000–2100).");
    // A range of 120 days spans several months, and the chart title is expected to change from per
    // day to per month.
    date("Desde", TODAY.minusDays(120));
    tap("Consultar");
    see(NativeStyle.date(TODAY.minusDays(120).toString()) + " al " + NativeStyle.date(TODAY.toString()) + " · 2 ventas vigentes");
    see("Ventas por mes · pesos chilenos");
    see("Cambiar fechas");
  }

  @Test public void monthlyReport() throws Exception {
    business();
    tap("Abrir informe mensual");
    YearMonth month = YearMonth.from(TODAY);
    // LLLL is the stand-alone month name, and es-CL makes it Spanish.
    see("Mes del informe · " + month.format(DateTimeFormatter.ofPattern("LLLL yyyy", new Locale("es", "CL"))));
    see("Ventas vigentes\n$28.500\nGastos registrados\n$25.000");
    see("Costo de lo vendido · parcial\n$15.000\nResultado estimado · parcial\n$-16.000\nFaltan costos en 1 línea de venta ($4.500).");
    see("Abonos recibidos en el mes\n$3.000\nCrédito pendiente al cierre\n$5.000");
    see("1 factura pendiente\nFactura F-101\nLuis Soto\nPendiente al cierre · $5.000\nVence " + NativeStyle.date(TODAY.plusDays(30).toString()) + " · Dentro de plazo al cierre");
    tap("Descargar informe en Excel");
    byte[] saved = save(309);
    assertEquals("jalvilin-informe-ferreteria-sur-" + month + ".xlsx", title);
    toast("Informe guardado en Excel.");
    // Indexes each row of the saved workbook by sheet name and first cell, so each check reads
    // column 1, the amount. Spreadsheet numbers come back as doubles, hence 28500.0.
    Map<String, List<Object>> rows = new HashMap<>();
    for (ImportFile.Sheet sheet : ImportFile.read(saved, "informe.xlsx"))
      for (ImportFile.Row row : sheet.rows) rows.put(sheet.name + "/" + row.get(0), row.cells);
    assertEquals(28500.0, rows.get("Resumen/Ventas vigentes (CLP)").get(1));
    assertEquals(25000.0, rows.get("Resumen/Gastos registrados (CLP)").get(1));
    assertEquals(15000.0, rows.get("Resumen/Costo de lo vendido (CLP) · parcial").get(1));
    assertEquals(-16000.0, rows.get("Resumen/Resultado estimado (CLP) · parcial").get(1));
    assertEquals(3000.0, rows.get("Resumen/Abonos recibidos en el mes (CLP)").get(1));
    assertEquals(5000.0, rows.get("Resumen/Crédito pendiente al cierre (CLP)").get(1));
    assertEquals(25000.0, rows.get("Gastos por categoría/Transporte").get(1));
    assertEquals(24000.0, rows.get("Productos con más ventas/Martillo").get(1));
    assertEquals(List.of("F-101", "Luis Soto", 5000.0), rows.get("Facturas pendientes/F-101").subList(0, 3));
    // All seeded data is dated today, so the month before should show zeros and no pending
    // invoices.
    YearMonth before = month.minusMonths(1);
    tap("Mes del informe");
    // The month option is expected as the Spanish name with its first letter capitalized.
    String name = before.format(DateTimeFormatter.ofPattern("LLLL", new Locale("es", "CL")));
    choose("Mes", Character.toUpperCase(name.charAt(0)) + name.substring(1));
    choose("Año", Integer.toString(before.getYear()));
    tap("Consultar");
    see("Ventas vigentes\n$0\nGastos registrados\n$0");
    see("No hay facturas a crédito pendientes al corte.");
    tap("Volver al resumen");
    see("Ventas del período\n$28.500");
  }
}
