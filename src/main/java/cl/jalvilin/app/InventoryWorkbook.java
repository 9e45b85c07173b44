/*
 * The inventory download: one Inventario sheet in product order. Its headers are the import's own
 * field names, so the file can be loaded again as an inventory sheet.
 */
package cl.jalvilin.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class InventoryWorkbook {
  static byte[] write(JSONArray products)throws Exception{
    Map<String,List<Object[]>> sheets=new LinkedHashMap<>();
    List<Object[]> rows=ReportWorkbook.sheet(sheets,"Inventario","Producto","Cantidad","Unidad","Precio de venta","Costo de compra","Categoría","Proveedor","Factura de compra");
    for(int i=0;i<products.length();i++){
      // A missing or null cost leaves a blank cell rather than zero.
      JSONObject p=products.getJSONObject(i);
      rows.add(new Object[]{p.optString("name"),Double.valueOf(p.optDouble("stock",0)),ReportWorkbook.unit(p),Long.valueOf(p.optLong("price")),p.isNull("cost")?null:Long.valueOf(p.optLong("cost")),p.optString("category"),p.optString("supplier"),p.optString("purchaseInvoice")});
    }
    return RentalWorkbook.writeSheets(sheets,new HashSet<>(Arrays.asList("Precio de venta","Costo de compra")));
  }
}
