/*
 * Derives rental-related stock from the app state JSON. Rentable items combine cloud rental items
 * with inventory products sold per unit. Availability of an inventory product is its stock minus
 * the quantity that rentals still hold. held adds the quantities on non-cancelled rentals, then
 * subtracts items returned in good condition and any releases. available clamps the result at
 * zero.
 */
package cl.jalvilin.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSharedStock {
    /**
     * Cloud rows are copied unchanged. Only products whose unit is "unidad", the default when the
     * unit is missing, become rental items. Their id gets the "inv:" prefix that held matches
     * against, their total comes from stock, and their rate is zero.
     */
    static JSONArray items(JSONObject state){JSONArray rentable=new JSONArray();JSONArray rentalItems=state.optJSONArray("rentalItems");JSONArray products=state.optJSONArray("products");if(rentalItems!=null)for(int i=0;i<rentalItems.length();i++)rentable.put(rentalItems.optJSONObject(i));if(products!=null)for(int i=0;i<products.length();i++){JSONObject p=products.optJSONObject(i);if(!p.optString("unit","unidad").equals("unidad"))continue;try{rentable.put(new JSONObject().put("id","inv:"+p.optString("id")).put("productId",p.optString("id")).put("name",p.optString("name")).put("code","Inventario").put("image",p.optString("image")).put("total",p.optInt("stock")).put("rate",0).put("period","period"));}catch(JSONException e){throw new IllegalStateException(e);}}return rentable;}
    /** Quantity of an inventory product out on non-cancelled rentals, minus good returns and releases. */
    static long held(JSONObject state,String productId){String key="inv:"+productId;long held=0;JSONArray rentals=state.optJSONArray("rentals");
        // Example: a rental of 5, with 2 returned good and a later release of 1, leaves 2 held.
        if(rentals!=null)for(int i=0;i<rentals.length();i++){JSONObject rental=rentals.optJSONObject(i);if(rental.optBoolean("cancelled"))continue;JSONArray items=rental.optJSONArray("items");if(items!=null)for(int j=0;j<items.length();j++){JSONObject item=items.optJSONObject(j);if(key.equals(item.optString("itemId")))held+=item.optLong("qty");}JSONArray returns=rental.optJSONArray("returns");if(returns!=null)for(int j=0;j<returns.length();j++){JSONArray rows=returns.optJSONObject(j).optJSONArray("items");for(int k=0;k<rows.length();k++)if(key.equals(rows.optJSONObject(k).optString("itemId")))held-=rows.optJSONObject(k).optLong("good");}}
        JSONArray releases=state.optJSONArray("rentalReleases");if(releases!=null)for(int i=0;i<releases.length();i++)if(key.equals(releases.optJSONObject(i).optString("itemId")))held-=releases.optJSONObject(i).optLong("qty");
        return held;}
    /**
     * Example: stock 10 with 3 held gives 7 available, while stock 10 with 12 held gives 0 rather
     * than a negative value.
     */
    static double available(JSONObject state,JSONObject product){return Math.max(0,product.optDouble("stock")-held(state,product.optString("id")));}
}
