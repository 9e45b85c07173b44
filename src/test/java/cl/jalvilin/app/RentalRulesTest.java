package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RentalRulesTest {
  static JSONObject rental(int qty, int due, int good, int repair) throws Exception {
    JSONArray returns = new JSONArray();
    if (good + repair > 0) returns.put(new JSONObject().put("items", new JSONArray().put(new JSONObject().put("itemId", "inv:p1").put("good", good).put("repair", repair))));
    return new JSONObject().put("due", LocalDate.now(SalesMath.ZONE).plusDays(due).toString()).put("returns", returns)
        .put("items", new JSONArray().put(new JSONObject().put("itemId", "inv:p1").put("qty", qty)));
  }

  @Test public void deliveryCanBeAnnulledOnlyWithoutMovements() throws Exception {
    JSONArray one = new JSONArray().put(new JSONObject());
    assertTrue(NativeRentalMoney.canCancelDelivery(new JSONObject().put("deposit", 0)));
    for (String key : new String[]{"returns", "payments", "refunds"})
      assertFalse(key, NativeRentalMoney.canCancelDelivery(new JSONObject().put(key, one)));
    assertFalse(NativeRentalMoney.canCancelDelivery(new JSONObject().put("deposit", 1)));
    assertFalse(NativeRentalMoney.canCancelDelivery(new JSONObject().put("cancelled", true)));
  }

  @Test public void overdueOutranksPartialReturn() throws Exception {
    assertEquals("Devolución atrasada", NativeRentals.status(rental(3, -1, 1, 0)));
    assertEquals("Devolución parcial", NativeRentals.status(rental(3, 1, 1, 0)));
    assertEquals("Devuelto", NativeRentals.status(rental(3, -1, 2, 1)));
  }

  @Test public void sharedStockHeldUntilGoodReturnOrRelease() throws Exception {
    JSONObject product = new JSONObject().put("id", "p1").put("stock", 10);
    JSONObject state = new JSONObject().put("products", new JSONArray().put(product))
        .put("rentals", new JSONArray().put(rental(5, 1, 2, 1)).put(rental(4, 1, 0, 0).put("cancelled", true)))
        .put("rentalReleases", new JSONArray().put(new JSONObject().put("itemId", "inv:p1").put("qty", 1)));
    assertEquals(2, NativeSharedStock.held(state, "p1"));
    assertEquals(8, NativeSharedStock.available(state, product), 0);
    assertEquals(0, NativeSharedStock.available(state, new JSONObject().put("id", "p1").put("stock", 1)), 0);
  }
}
