/*
 * Turns a saved business state into a spreadsheet workbook, either as a dated download or as an
 * annual closing read from a backup. The main writer fills a summary, then walks the sales once to
 * build sale, supply and revenue rows while collecting product names and sales by id. The helper
 * sheets that follow read those maps, so they must run after both loops. Sheets go into an
 * insertion-ordered map, so workbook order follows creation order, and RentalWorkbook writes them
 * with the MONEY headers.
 */
package cl.jalvilin.app;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BusinessWorkbook {
  /**
   * Column headers handed to writeSheets as the money set; the percentage header Descuento (%) is
   * not among them.
   */
  private static final Set<String> MONEY=new HashSet<>(Arrays.asList(
      "Precio de venta","Costo de compra","Precio unitario","Subtotal","Descuento","Descuento aplicado",
      "Total CLP","Total línea","Monto","Costo unitario","Costo total","Total acordado","Cobrado",
      "Por cobrar","Garantía recibida","Garantía devuelta","Tarifa orientativa"
  ));

  /**
   * Download variant: it shows today's date in the summary and adds orders, with no closing data.
   */
  static byte[] write(JSONObject state,JSONObject profile,JSONArray orders,LocalDate today)throws Exception{
    return write(state,profile,orders,today,null);
  }

  /**
   * Annual closing variant: the backup must hold state, profile, year and cutoff. No orders are
   * written because an empty array is passed, and the null date is never read.
   */
  static byte[] writeAnnual(JSONObject backup)throws Exception{
    return write(backup.getJSONObject("state"),backup.getJSONObject("profile"),new JSONArray(),null,backup);
  }

  private static byte[] write(JSONObject state,JSONObject profile,JSONArray orders,LocalDate today,JSONObject closing)throws Exception{
    // LinkedHashMap keeps the sheets in the order they are created.
    Map<String,List<Object[]>> sheets=new LinkedHashMap<>();
    Map<String,String> productNames=new HashMap<>();
    Map<String,JSONObject> salesById=new HashMap<>();
    JSONArray sales=RentalWorkbook.rows(state,"sales"),products=RentalWorkbook.rows(state,"products");
    List<Object[]> summary=ReportWorkbook.sheet(sheets,"Resumen","Detalle","Valor");
    summary.add(new Object[]{"Empresa",profile.optString("name")});
    // A null closing selects the download layout; otherwise the year and cutoff replace the
    // download date.
    if(closing==null)summary.add(new Object[]{"Fecha de descarga",today});
    else{
      summary.add(new Object[]{"Año del cierre",Integer.valueOf(closing.getInt("year"))});
      summary.add(new Object[]{"Fecha del corte",date(closing,"cutoff")});
    }
    summary.add(new Object[]{"Productos de inventario",Integer.valueOf(products.length())});
    // The quotation sheets are created here, so they follow Resumen and come before Inventario and
    // Ventas.
    quotations(sheets,RentalWorkbook.rows(state,"quotes"));

    List<Object[]> productSheet=ReportWorkbook.sheet(sheets,"Inventario","Producto","Cantidad","Unidad","Costo de compra","Precio de venta","Proveedor"),
      saleSheet=ReportWorkbook.sheet(sheets,"Ventas","Venta","Fecha","Producto","Cantidad","Unidad","Precio unitario","Subtotal","Descuento (%)","Descuento aplicado","Total línea","Cliente","Factura","Medio de pago","Plazo","Emisión","Vencimiento","Estado"),
      supplySheet=new ArrayList<>();
    // Revenue and the issued count include only sales not flagged undone; cancelled sales still
    // get rows, marked Anulada.
    long revenue=0;int issued=0;
    for(int i=0;i<sales.length();i++){
      // A repeated sale id keeps the later sale, and payments and movements then resolve to it.
      JSONObject sale=sales.getJSONObject(i);salesById.put(sale.optString("id"),sale);
      boolean cancelled=sale.optBoolean("undone");if(!cancelled){issued++;revenue+=sale.optLong("total");}
      String status=cancelled?"Anulada":"Vigente";Object saleDate=date(sale,"date");
      JSONArray items=RentalWorkbook.rows(sale,"items");JSONObject credit=sale.optJSONObject("credit");
      double totalDiscountPercent=sale.optDouble("discountPercent",0);
      // Each entry of lines is used as the net total of the matching item after the sale-wide
      // discount, so the applied discount column is gross minus that entry.
      long[] lines=SalesMath.netLines(items,totalDiscountPercent);
      for(int item=0;item<items.length();item++){
        JSONObject row=items.getJSONObject(item);String name=row.optString("name");productNames.put(row.optString("id"),name);
        // The sale label is the 1-based array position, shared by every item row of one sale. With
        // no credit object the term reads Sin seguimiento and both credit dates stay blank;
        // otherwise it shows the days, e.g. 30 días.
        long gross=lineTotal(row,"price");saleSheet.add(new Object[]{"Venta "+(i+1),saleDate,name,Double.valueOf(row.optDouble("qty",0)),ReportWorkbook.unit(row),Long.valueOf(row.optLong("price")),Long.valueOf(gross),Double.valueOf(totalDiscountPercent),Long.valueOf(gross-lines[item]),Long.valueOf(lines[item]),sale.optString("customer"),sale.optString("invoiceNumber"),NativeSales.paymentName(sale.optString("paymentMethod")),credit==null?"Sin seguimiento":credit.optInt("days")+" días",credit==null?null:date(credit,"issuedOn"),credit==null?null:date(credit,"dueOn"),status});
      }
      // Only sales of kind supply add supply rows, and those rows carry the same cancellation
      // state.
      if("supply".equals(sale.optString("kind")))addSupplyRows(supplySheet,sale,saleDate,cancelled);
    }
    for(int i=0;i<products.length();i++){
      // Inventory names overwrite names taken from sale lines, so later lookups prefer the current
      // product name.
      JSONObject product=products.getJSONObject(i);productNames.put(product.optString("id"),product.optString("name"));
      // A missing or null cost leaves a blank cell rather than zero.
      productSheet.add(new Object[]{product.optString("name"),Double.valueOf(product.optDouble("stock",0)),ReportWorkbook.unit(product),product.isNull("cost")?null:Long.valueOf(product.optLong("cost")),Long.valueOf(product.optLong("price")),product.optString("supplier")});
    }
    summary.add(new Object[]{"Ventas vigentes (registros)",Integer.valueOf(issued)});summary.add(new Object[]{"Total vendido (CLP)",Long.valueOf(revenue)});
    summary.add(new Object[]{"Alcance","Consulta de registros guardados. Los importes usan pesos chilenos."});
    if(closing!=null)summary.add(new Object[]{"Existencias","Cantidades guardadas al corte. El inventario sigue operativo."});
    summary.add(new Object[]{"Ventas e ingresos","Los estados identifican las anulaciones. El total vendido suma las ventas vigentes."});

    // These helpers run after both loops because they read productNames and salesById; ids found
    // in neither map appear as Producto eliminado.
    receipts(sheets,RentalWorkbook.rows(state,"receipts"),productNames);account(sheets,state,salesById,productNames);orders(sheets,orders);history(sheets,RentalWorkbook.rows(state,"historical"));
    // The supply sheet is registered only when it has rows, so it comes after the other core
    // sheets.
    if(!supplySheet.isEmpty())ReportWorkbook.sheet(sheets,"Abastecimientos","Fecha","Cliente","Factura","Artículo","Cantidad","Unidad","Costo unitario","Costo total","Estado").addAll(supplySheet);
    // Rental sheets are merged only when any rental collection has entries; putAll replaces an
    // existing sheet of the same name.
    if(RentalWorkbook.rows(state,"rentals").length()>0||RentalWorkbook.rows(state,"rentalItems").length()>0||RentalWorkbook.rows(state,"rentalReleases").length()>0)sheets.putAll(RentalWorkbook.businessSheets(state));
    return RentalWorkbook.writeSheets(sheets,MONEY);
  }

  private static void quotations(Map<String,List<Object[]>> sheets,JSONArray quotes)throws Exception{
    List<Object[]> header=ReportWorkbook.sheet(sheets,"Cotizaciones","Número","Cliente","Contacto","Emisión","Vigencia","Estado","Subtotal","Descuento (%)","Descuento","Total CLP","Condiciones"),
      rows=ReportWorkbook.sheet(sheets,"Detalle cotizaciones","Número","Concepto","Cantidad","Unidad","Precio unitario","Subtotal");
    for(int i=0;i<quotes.length();i++){
      // The same reference number keys the header row and each detail row, which links a quote to
      // its lines.
      JSONObject quote=quotes.getJSONObject(i);String number=QuotePdf.reference(quote);
      header.add(new Object[]{number,quote.optString("customer"),quote.optString("contact"),date(quote,"issuedOn"),date(quote,"validUntil"),quoteStatus(quote.optString("status")),Long.valueOf(quote.optLong("subtotal")),Double.valueOf(quote.optDouble("discountPercent",0)),Long.valueOf(quote.optLong("discountAmount")),Long.valueOf(quote.optLong("total")),quote.optString("notes")});
      JSONArray items=RentalWorkbook.rows(quote,"items");
      for(int item=0;item<items.length();item++){
        JSONObject row=items.getJSONObject(item);rows.add(new Object[]{number,row.optString("name"),Double.valueOf(row.optDouble("qty",0)),ReportWorkbook.unit(row),Long.valueOf(row.optLong("price")),Long.valueOf(lineTotal(row,"price"))});
      }
    }
  }

  private static void receipts(Map<String,List<Object[]>> sheets,JSONArray receipts,Map<String,String> productNames)throws Exception{
    List<Object[]> rows=ReportWorkbook.sheet(sheets,"Ingresos de mercadería","Fecha","Producto","Cantidad","Unidad","Proveedor","Factura o referencia","Tipo","Estado","Observación");
    Set<String> cancelledReceipts=new HashSet<>();
    // The first pass collects the ids named by reversalOf, so an original receipt is marked
    // Anulado even when its reversal comes later in the array.
    for(int i=0;i<receipts.length();i++){String reversalOf=receipts.getJSONObject(i).optString("reversalOf");if(!reversalOf.isEmpty())cancelledReceipts.add(reversalOf);}
    for(int receiptIndex=0;receiptIndex<receipts.length();receiptIndex++){
      JSONObject receipt=receipts.getJSONObject(receiptIndex);boolean reversal=!receipt.optString("reversalOf").isEmpty();
      String status=reversal?"Anulación registrada":(cancelledReceipts.contains(receipt.optString("id"))?"Anulado":"Vigente");
      JSONArray items=RentalWorkbook.rows(receipt,"items");
      for(int itemIndex=0;itemIndex<items.length();itemIndex++){
        // Reversal quantities are negated, so a receipt of 5 and its reversal sum to zero in the
        // sheet.
        JSONObject row=items.getJSONObject(itemIndex);rows.add(new Object[]{date(receipt,"date"),productNames.getOrDefault(row.optString("id"),"Producto eliminado"),Double.valueOf((reversal?-1:1)*row.optDouble("qty",0)),ReportWorkbook.unit(row),receipt.optString("supplier"),receipt.optString("reference"),reversal?"Anulación":"Ingreso",status,receipt.optString("notes")});
      }
    }
  }

  private static void account(Map<String,List<Object[]>> sheets,JSONObject state,Map<String,JSONObject> salesById,Map<String,String> productNames)throws Exception{
    List<Object[]> payments=ReportWorkbook.sheet(sheets,"Cobros","Fecha","Factura","Cliente","Monto","Medio de pago","Referencia","Estado","Motivo de anulación");
    JSONArray paymentRows=RentalWorkbook.rows(state,"payments");
    for(int i=0;i<paymentRows.length();i++){
      JSONObject payment=paymentRows.getJSONObject(i),sale=salesById.get(payment.optString("saleId"));
      payments.add(new Object[]{date(payment,"date"),sale==null?"":sale.optString("invoiceNumber"),sale==null?"":sale.optString("customer"),Long.valueOf(payment.optLong("amount")),NativeSales.paymentName(payment.optString("method")),payment.optString("reference"),payment.optBoolean("cancelled")?"Anulado":"Vigente",payment.optString("cancelReason")});
    }
    List<Object[]> expenses=ReportWorkbook.sheet(sheets,"Gastos","Fecha","Descripción","Categoría","Monto","Proveedor","Documento","Referencia","Estado","Motivo de anulación");
    JSONArray expenseRows=RentalWorkbook.rows(state,"expenses");
    for(int i=0;i<expenseRows.length();i++){
      JSONObject expense=expenseRows.getJSONObject(i);expenses.add(new Object[]{date(expense,"date"),expense.optString("description"),NativeExpenses.categoryLabel(expense.optString("category")),Long.valueOf(expense.optLong("amount")),expense.optString("supplier"),expense.optString("document"),expense.optString("reference"),expense.optBoolean("cancelled")?"Anulado":"Vigente",expense.optString("cancelReason")});
    }
    List<Object[]> movements=ReportWorkbook.sheet(sheets,"Movimientos","Fecha","Producto","Movimiento","Cantidad anterior","Cantidad nueva","Unidad","Factura o referencia","Motivo");
    JSONArray movementRows=RentalWorkbook.rows(state,"movements");
    for(int i=0;i<movementRows.length();i++){
      JSONObject movement=movementRows.getJSONObject(i);String type=movement.optString("type"),reference=movement.optString("reference");
      // For sale movements whose sale has an invoice number, that invoice replaces the movement's
      // own reference.
      JSONObject sale=salesById.get(movement.optString("saleId"));if("sale".equals(type)&&sale!=null&&!sale.optString("invoiceNumber").isEmpty())reference=sale.optString("invoiceNumber");
      // Null or missing before and after values stay blank instead of showing zero.
      movements.add(new Object[]{date(movement,"date"),productNames.getOrDefault(movement.optString("productId"),"Producto eliminado"),NativeInventory.movementName(type),movement.isNull("before")?null:Double.valueOf(movement.optDouble("before",0)),movement.isNull("after")?null:Double.valueOf(movement.optDouble("after",0)),ReportWorkbook.unit(movement),reference,movement.optString("notes")});
    }
  }

  private static void orders(Map<String,List<Object[]>> sheets,JSONArray orderRows)throws Exception{
    // No orders means no Pedidos sheet at all, which is always the case for the annual closing.
    if(orderRows.length()==0)return;
    List<Object[]> orders=ReportWorkbook.sheet(sheets,"Pedidos","Referencia","Fecha","Cliente","Contacto","Producto","Cantidad","Unidad","Precio unitario","Subtotal","Estado","Observación");
    for(int i=0;i<orderRows.length();i++){
      // Unlike the other readers, items is read with getJSONArray, so an order without it throws.
      JSONObject order=orderRows.getJSONObject(i);JSONArray lines=order.getJSONArray("items");
      for(int item=0;item<lines.length();item++){JSONObject row=lines.getJSONObject(item);orders.add(new Object[]{order.optString("reference"),date(order,"created_at"),order.optString("customer"),order.optString("contact"),row.optString("name"),Double.valueOf(row.optDouble("qty",0)),ReportWorkbook.unit(row),Long.valueOf(row.optLong("price")),Long.valueOf(lineTotal(row,"price")),NativeOrders.stateLabel(order.optString("status")),order.optString("notes")});}
    }
  }

  private static void history(Map<String,List<Object[]>> sheets,JSONArray rows)throws Exception{
    // Historial anterior appears only when there are historical rows; any type other than purchase
    // is shown as Venta.
    if(rows.length()==0)return;List<Object[]> history=ReportWorkbook.sheet(sheets,"Historial anterior","Tipo","Fecha","Factura","Producto","Cantidad","Unidad");
    for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);history.add(new Object[]{"purchase".equals(row.optString("type"))?"Compra":"Venta",date(row,"date"),row.optString("invoice"),row.optString("name"),Double.valueOf(row.optDouble("qty",0)),ReportWorkbook.unit(row)});}
  }

  private static void addSupplyRows(List<Object[]> rows,JSONObject sale,Object saleDate,boolean cancelled)throws Exception{
    JSONArray items=RentalWorkbook.rows(sale,"supplyItems");
    // Supply costs use unitCost, not price, for both the unit total and the line total.
    for(int i=0;i<items.length();i++){JSONObject row=items.getJSONObject(i);rows.add(new Object[]{saleDate,sale.optString("customer"),sale.optString("invoiceNumber"),row.optString("name"),Double.valueOf(row.optDouble("qty",0)),ReportWorkbook.unit(row),Long.valueOf(row.optLong("unitCost")),Long.valueOf(lineTotal(row,"unitCost")),cancelled?"Anulado":"Vigente"});}
  }

  /**
   * Returns a LocalDate for a 10-character day, a LocalDateTime in SalesMath.ZONE for an ISO
   * instant, and otherwise the raw text, so an unparseable value still shows as written.
   */
  private static Object date(JSONObject row,String key){
    String text=row.optString(key);
    // If SalesMath.day returns null for a 10-character string, the text is kept.
    if(text.length()==10){LocalDate date=SalesMath.day(text);return date!=null?date:text;}
    try{return LocalDateTime.ofInstant(Instant.parse(text),SalesMath.ZONE);}catch(DateTimeException ignored){return text;}
  }

  /**
   * Quantity times price, rounded half up to a whole number, e.g. 1.5 × 333 = 499.5 gives 500;
   * missing values count as 0.
   */
  private static long lineTotal(JSONObject row,String priceKey){return Math.round(row.optDouble("qty",0)*row.optDouble(priceKey,0));}

  private static String quoteStatus(String value){
    // Unknown status codes are shown unchanged.
    switch(value){case "draft":return "Borrador";case "sent":return "Enviada";case "accepted":return "Aceptada";case "cancelled":return "Anulada";default:return value;}
  }
}
