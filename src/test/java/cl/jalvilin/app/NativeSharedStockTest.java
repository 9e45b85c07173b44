/*
 * Checks how rentable items and held rental units are derived from one state object. `items` lists
 * the cloud rental rows first, then the inventory products that can be rented. `held` counts units
 * of a product that are out on rental or back for repair, and `available` subtracts that count
 * from the product's stock. STATE below is the shared fixture both methods read.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeSharedStockTest {
  /**
   * Product "a" has no unit, "b" is in litres and "c" is in units. The rentals array mixes a
   * normal rental, a cancelled one and a second rental; two releases are recorded.
   */
  static final String STATE = "{products:[{id:'a',name:'Andamio',stock:10},{id:'b',name:'Pintura',unit:'litro',stock:4},{id:'c',name:'Escalera',unit:'unidad',stock:2}],"
      + "rentalItems:[{id:'r1',name:'Betonera',total:3,rate:5000,period:'day',code:'B-1'}],"
      + "rentals:[{items:[{itemId:'inv:a',qty:5},{itemId:'a',qty:9},{itemId:'r1',qty:1}],returns:[{items:[{itemId:'inv:a',good:2,repair:1}]}]},"
      + "{cancelled:true,items:[{itemId:'inv:a',qty:4}]},{items:[{itemId:'inv:a',qty:1},{itemId:'inv:c',qty:3}]}],"
      + "rentalReleases:[{itemId:'inv:a',qty:1},{itemId:'r1',qty:1}]}";

  @Test public void rentableItemsJoinCloudRowsAndUnitProducts() throws Exception {
    JSONObject state = new JSONObject(STATE);
    JSONArray items = NativeSharedStock.items(state);
    assertEquals(3, items.length());
    // The cloud row "r1" comes back first and unchanged. Only products "a" and "c" follow, so the
    // litre product "b" is not rentable.
    assertEquals(state.getJSONArray("rentalItems").getJSONObject(0).toString(), items.getJSONObject(0).toString());
    JSONObject shared = items.getJSONObject(1);
    // A shared product row takes the id "inv:" plus the product id, the code "Inventario", its
    // stock (10) as total and a zero rate.
    assertEquals("inv:a|a|Andamio|Inventario|10|0", shared.getString("id") + "|" + shared.getString("productId") + "|" + shared.getString("name")
        + "|" + shared.getString("code") + "|" + shared.getInt("total") + "|" + shared.getInt("rate"));
    assertEquals("inv:c", items.getJSONObject(2).getString("id"));
    // A state with no products or rentalItems yields an empty array rather than throwing.
    assertEquals(0, NativeSharedStock.items(new JSONObject()).length());
  }

  @Test public void heldUnitsCountRentalsOutAndInReview() throws Exception {
    JSONObject state = new JSONObject(STATE);
    JSONArray products = state.getJSONArray("products");
    // 5 out, 2 back good, 1 back for repair, the cancelled 4 and plain id "a" ignored, 1 more out, 1 released.
    assertEquals(3, NativeSharedStock.held(state, "a"));
    // Available is stock minus held: 10 - 3 = 7.
    assertEquals(7, NativeSharedStock.available(state, products.getJSONObject(0)), 0);
    assertEquals(3, NativeSharedStock.held(state, "c"));
    // Product "c" has stock 2 against 3 held; the expected 0 shows the result does not go
    // negative.
    assertEquals(0, NativeSharedStock.available(state, products.getJSONObject(2)), 0);
    assertEquals(0, NativeSharedStock.held(state, "b"));
    // Nothing refers to "inv:b", so all 4 litres stay available.
    assertEquals(4, NativeSharedStock.available(state, products.getJSONObject(1)), 0);
    // A second release of one "inv:a" unit lowers held from 3 to 2.
    state.getJSONArray("rentalReleases").put(new JSONObject().put("itemId", "inv:a").put("qty", 1));
    assertEquals(2, NativeSharedStock.held(state, "a"));
    assertEquals(0, NativeSharedStock.held(new JSONObject(), "a"));
  }
}
