/*
 * Sheet helpers shared by the workbook exports, and the monthly report workbook. The report is
 * written from the same SalesMath.Summary the report screen shows, so the file and the screen carry
 * the same figures: a summary sheet, every day of the period, expenses by category, product sales
 * and the credit invoices pending at the close.
 */
package cl.jalvilin.app;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportWorkbook {
  private static final Set<String> MONEY=new HashSet<>(Arrays.asList("Monto","Por cobrar"));

  /** Adds a sheet whose first row is the header and returns its live row list. */
  static List<Object[]> sheet(Map<String,List<Object[]>> sheets,String name,String... headers){
    List<Object[]> rows=new ArrayList<>();rows.add(Arrays.copyOf(headers,headers.length,Object[].class));
    sheets.put(name,rows);return rows;
  }

  /** The row's unit code; a missing or empty unit reads as "unidad". */
  static String unit(JSONObject row){String unit=row.optString("unit","unidad");return unit.isEmpty()?"unidad":unit;}

  static byte[] write(JSONObject state,LocalDate start,LocalDate end,SalesMath.Summary summary)throws Exception{
    Map<String,List<Object[]>> sheets=new LinkedHashMap<>();
    // Same rules as the screen: partial when some sale lines lack a cost, no data when none is known.
    boolean partial=summary.missing>0,unknown=partial&&summary.known==0;String suffix=partial?" · parcial":"";
    List<Object[]> resumen=sheet(sheets,"Resumen","Detalle","Valor");
    resumen.add(new Object[]{"Desde",start});resumen.add(new Object[]{"Hasta",end});
    resumen.add(new Object[]{"Ventas vigentes (CLP)",Long.valueOf(summary.revenue)});
    resumen.add(new Object[]{"Ventas vigentes (registros)",Integer.valueOf(summary.count)});
    resumen.add(new Object[]{"Gastos registrados (CLP)",Long.valueOf(summary.expenses)});
    resumen.add(new Object[]{"Costo de lo vendido (CLP)"+suffix,unknown?"Sin datos":Long.valueOf(summary.cost)});
    resumen.add(new Object[]{"Resultado estimado (CLP)"+suffix,unknown?"Sin datos":Long.valueOf(summary.result())});
    resumen.add(new Object[]{"Líneas de venta sin costo",Integer.valueOf(summary.missing)});
    resumen.add(new Object[]{"Ventas sin costo (CLP)",Long.valueOf(summary.missingRevenue)});
    resumen.add(new Object[]{"Abonos recibidos en el mes (CLP)",Long.valueOf(summary.payments)});
    resumen.add(new Object[]{"Crédito pendiente al cierre (CLP)",Long.valueOf(summary.pending)});
    resumen.add(new Object[]{"Registros de ingreso o anulación",Integer.valueOf(NativeReports.count(state.optJSONArray("receipts"),null,start,end))});
    resumen.add(new Object[]{"Ajustes de inventario",Integer.valueOf(NativeReports.count(state.optJSONArray("movements"),"adjustment",start,end))});
    resumen.add(new Object[]{"Alcance","Las cifras usan los registros vigentes y las fechas de Punta Arenas."});
    // One row per calendar day, with 0 for days without sales, as the chart shows them.
    List<Object[]> days=sheet(sheets,"Ventas por día","Fecha","Monto");
    for(LocalDate day=start;!day.isAfter(end);day=day.plusDays(1))days.add(new Object[]{day,summary.days.getOrDefault(day,0L)});
    List<Object[]> expenses=sheet(sheets,"Gastos por categoría","Categoría","Monto");
    for(Map.Entry<String,Long> entry:NativeReportCharts.descending(NativeReportCharts.categories(summary.expensesByCategory)))expenses.add(new Object[]{entry.getKey(),entry.getValue()});
    List<Object[]> top=sheet(sheets,"Productos con más ventas","Producto","Monto");
    for(Map.Entry<String,Long> entry:NativeReportCharts.descending(summary.top))top.add(new Object[]{summary.topNames.getOrDefault(entry.getKey(),entry.getKey()),entry.getValue()});
    List<Object[]> invoices=sheet(sheets,"Facturas pendientes","Factura","Cliente","Por cobrar","Vencimiento","Estado");
    for(SalesMath.PendingInvoice invoice:summary.outstanding){
      String number=invoice.sale.optString("invoiceNumber");
      invoices.add(new Object[]{number.isEmpty()?"Factura sin número":number,invoice.sale.optString("customer"),Long.valueOf(invoice.balance),invoice.dueOn.isEmpty()?null:SalesMath.day(invoice.dueOn),
        invoice.dueOn.isEmpty()?"Vencimiento sin registrar":invoice.overdue?"Vencida al cierre":"Dentro de plazo al cierre"});
    }
    return RentalWorkbook.writeSheets(sheets,MONEY);
  }
}
