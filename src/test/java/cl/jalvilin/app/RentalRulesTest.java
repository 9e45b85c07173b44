/*
 * Checks rental rules: when a delivery can still be annulled, and which status label a rental gets
 * from its due date and returns.
 */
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
  /**
   * `due` is an offset in days from today in the sales time zone. A return entry is added only
   * when some units came back.
   */
  static JSONObject rental(int qty, int due, int good, int repair) throws Exception {
    JSONArray returns = new JSONArray();
    if (good + repair > 0) returns.put(new JSONObject().put("items", new JSONArray().put(new JSONObject().put("itemId", "inv:p1").put("good", good).put("repair", repair))));
    return new JSONObject().put("due", LocalDate.now(SalesMath.ZONE).plusDays(due).toString()).put("returns", returns)
        .put("items", new JSONArray().put(new JSONObject().put("itemId", "inv:p1").put("qty", qty)));
  }

  /**
   * Annulling requires no returns, payments or refunds, a zero deposit and a rental that is not
   * already cancelled. A single empty entry in any of those arrays is enough to block it.
   */
  @Test public void deliveryCanBeAnnulledOnlyWithoutMovements() throws Exception {
    JSONArray one = new JSONArray().put(new JSONObject());
    assertTrue(NativeRentalMoney.canCancelDelivery(new JSONObject().put("deposit", 0)));
    for (String key : new String[]{"returns", "payments", "refunds"})
      assertFalse(key, NativeRentalMoney.canCancelDelivery(new JSONObject().put(key, one)));
    assertFalse(NativeRentalMoney.canCancelDelivery(new JSONObject().put("deposit", 1)));
    assertFalse(NativeRentalMoney.canCancelDelivery(new JSONObject().put("cancelled", true)));
  }

  @Test public void overdueOutranksPartialReturn() throws Exception {
    // With 1 of 3 returned and the due date past, the overdue label wins over the partial one.
    assertEquals("Devolución atrasada", NativeRentals.status(rental(3, -1, 1, 0)));
    assertEquals("Devolución parcial", NativeRentals.status(rental(3, 1, 1, 0)));
    // 2 good plus 1 for repair covers all 3 units, so the rental counts as returned even though it
    // is past due.
    assertEquals("Devuelto", NativeRentals.status(rental(3, -1, 2, 1)));
  }
}
