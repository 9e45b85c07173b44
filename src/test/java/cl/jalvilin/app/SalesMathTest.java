/*
 * Checks SalesMath directly, without screens, on JSON built by two helpers: lines makes price and
 * quantity items, and row makes any object from alternating keys and values. totals gives the
 * subtotal, discount and net for a discount percent, and netLines spreads that net over the lines.
 * day parses stored dates into local days, paid and status follow credit payments, and summary
 * aggregates the sales, payments and expenses of a date range.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sales arithmetic the Ventas, Resumen and export screens rest on (SalesMath). */
@RunWith(RobolectricTestRunner.class)
public class SalesMathTest {
  static JSONArray lines(long... priceQty) throws Exception {
    JSONArray items = new JSONArray();
    // Arguments pair as price then quantity; an odd count reads past the end and throws.
    for (int i = 0; i < priceQty.length; i += 2) items.put(new JSONObject().put("price", priceQty[i]).put("qty", priceQty[i + 1]));
    return items;
  }

  static JSONObject row(Object... pairs) throws Exception {
    JSONObject row = new JSONObject();
    // Keys sit at even positions and are cast to String; values go in as given, so qty can be a
    // double such as 2.5.
    for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
    return row;
  }

  @Test public void totalsRoundHalfUpAndRefuseBadPercents() throws Exception {
    // Results read subtotal, discount, net: 9.2% of 375 is 34.5, which rounds up to 35 and leaves
    // 340; 10% of 5 is 0.5, which rounds to 1.
    assertArrayEquals(new long[] {375, 35, 340}, SalesMath.totals(lines(375, 1), 9.2));
    assertArrayEquals(new long[] {5, 1, 4}, SalesMath.totals(lines(5, 1), 10));
    // 990 × 2.5 = 2475, and 12.5% of that is 309.375, rounded to 309, leaving 2166.
    assertArrayEquals(new long[] {2475, 309, 2166}, SalesMath.totals(new JSONArray().put(row("price", 990, "qty", 2.5)), 12.5));
    assertArrayEquals(new long[] {14800, 14800, 0}, SalesMath.totals(lines(5000, 2, 1200, 4), 100));
    assertArrayEquals(new long[] {0, 0, 0}, SalesMath.totals(new JSONArray(), 10.5));
    // Negative, above 100, non-finite or three-decimal percents are refused with the same message,
    // even when there are no items.
    for (double bad : new double[] {-1, 100.01, Double.NaN, Double.POSITIVE_INFINITY, 12.345})
      try {
        SalesMath.totals(new JSONArray(), bad);
        fail("accepted " + bad);
      } catch (IllegalArgumentException e) {
        assertEquals("Usa un descuento entre 0 y 100, con hasta dos decimales.", e.getMessage());
      }
  }

  @Test public void netLinesAddUpToTheTotal() throws Exception {
    // 5% of 1000 is 50, so the three line nets must total 950 even though each line rounds on its
    // own.
    JSONArray items = lines(333, 1, 333, 1, 334, 1);
    long[] net = SalesMath.netLines(items, 5);
    assertEquals(3, net.length);
    assertEquals(SalesMath.totals(items, 5)[2], net[0] + net[1] + net[2]);
    assertArrayEquals(new long[] {900, 2700}, SalesMath.netLines(lines(1000, 1, 1000, 3), 10));
    assertArrayEquals(new long[] {0, 0}, SalesMath.netLines(lines(1000, 1, 1000, 3), 100));
  }

  @Test public void dayReadsBothFormsInPuntaArenas() {
    assertEquals(LocalDate.of(2024, 5, 1), SalesMath.day("2024-05-01"));
    // Timestamps are read in SalesMath.ZONE: 00:30 UTC on May 2 still falls on May 1 there, while
    // 03:00 UTC is already May 2.
    assertEquals(LocalDate.of(2024, 5, 2), SalesMath.day("2024-05-02T15:00:00Z"));
    assertEquals(LocalDate.of(2024, 5, 1), SalesMath.day("2024-05-02T00:30:00Z"));
    assertEquals(LocalDate.of(2024, 5, 2), SalesMath.day("2024-05-02T03:00:00Z"));
    // An impossible date, day-first order, unpadded parts, a time without zone, an empty string
    // and null all give null rather than an exception.
    for (String bad : new String[] {"2024-02-30", "01-05-2024", "2024-5-1", "2024-05-01T10:00", "", null}) assertNull(bad, SalesMath.day(bad));
  }

  @Test public void paidAndStatusFollowTheCreditAndPayments() throws Exception {
    // Dates are built from today in SalesMath.ZONE, so the cases stay relative to the current day
    // there.
    LocalDate today = LocalDate.now(SalesMath.ZONE);
    JSONObject state = new JSONObject().put("payments", new JSONArray()
        .put(row("saleId", "A", "amount", 3000, "date", today.minusDays(2).toString()))
        .put(row("saleId", "A", "amount", 2000, "date", today.toString(), "cancelled", true))
        .put(row("saleId", "A", "amount", 4000, "date", today.plusDays(1).toString()))
        .put(row("saleId", "B", "amount", 10000, "date", today.toString())));
    // For A, the 3000 counts and the cancelled 2000 never does; the 4000 dated tomorrow counts
    // only from tomorrow on, giving 7000.
    assertEquals(3000, SalesMath.paid(state, "A", today));
    assertEquals(7000, SalesMath.paid(state, "A", today.plusDays(1)));
    assertEquals(0, SalesMath.paid(state, "C", today));
    JSONObject open = row("days", 30, "issuedOn", today.toString(), "dueOn", today.plusDays(30).toString());
    JSONObject late = row("days", 30, "issuedOn", today.minusDays(31).toString(), "dueOn", today.minusDays(1).toString());
    assertEquals("Abono parcial", SalesMath.status(state, row("id", "A", "total", 10000, "credit", open)));
    // Overdue wins over a partial payment, yet a fully paid sale is Pagada even past due; a sale
    // without credit is Sin seguimiento de cobro, and an undone one is Anulada despite its
    // payments.
    assertEquals("Vencida", SalesMath.status(state, row("id", "A", "total", 10000, "credit", late)));
    assertEquals("Pagada", SalesMath.status(state, row("id", "B", "total", 10000, "credit", late)));
    assertEquals("Por cobrar", SalesMath.status(state, row("id", "C", "total", 10000, "credit", open)));
    assertEquals("Sin seguimiento de cobro", SalesMath.status(state, row("id", "B", "total", 10000)));
    assertEquals("Anulada", SalesMath.status(state, row("id", "A", "total", 10000, "credit", open, "undone", true)));
  }

  @Test public void summaryOfAMonth() throws Exception {
    JSONObject state = new JSONObject()
        .put("sales", new JSONArray()
            .put(row("id", "S1", "date", "2024-05-03T15:00:00Z", "total", 18000, "discountPercent", 10,
                "items", new JSONArray().put(row("id", "P1", "name", "Perfume", "qty", 2, "price", 10000, "unitCost", 6000)),
                "credit", row("days", 30, "issuedOn", "2024-05-03", "dueOn", "2024-06-02")))
            .put(row("id", "S2", "date", "2024-05-12T12:00:00Z", "total", 9999, "undone", true,
                "items", new JSONArray().put(row("id", "P1", "qty", 1, "price", 9999, "unitCost", 6000))))
            .put(row("id", "S3", "kind", "supply", "date", "2024-05-20", "total", 20000,
                "items", new JSONArray().put(row("name", "Compra", "qty", 1, "unit", "unidad", "unitCost", 12000))))
            .put(row("id", "S4", "date", "2024-06-01T02:00:00Z", "total", 1000,
                "items", new JSONArray().put(row("id", "P2", "name", "Jabón", "qty", 1, "price", 1000)))))
        .put("payments", new JSONArray().put(row("saleId", "S1", "amount", 5000, "date", "2024-05-15")))
        .put("expenses", new JSONArray()
            .put(row("amount", 2000, "date", "2024-05-20", "category", "transporte", "supplySaleId", "S3"))
            .put(row("amount", 1000, "date", "2024-05-26", "category", "servicios", "cancelled", true)));
    SalesMath.Summary s = SalesMath.summary(state, LocalDate.of(2024, 5, 1), LocalDate.of(2024, 5, 31));
    // In May, S2 is undone and excluded, and S4 at 02:00 UTC on June 1 falls on May 31 locally, so
    // 3 sales total 18000 + 20000 + 1000 = 39000.
    assertEquals(3, s.count);
    assertEquals(39000, s.revenue);
    assertEquals(Map.of(LocalDate.of(2024, 5, 3), 18000L, LocalDate.of(2024, 5, 20), 20000L, LocalDate.of(2024, 5, 31), 1000L), s.days);
    // Cost 24000 is S1's 2 × 6000 plus S3's 12000; S4 has no unitCost, so it is the one sale
    // counted as missing, carrying its 1000 of revenue.
    assertEquals(24000, s.cost);
    assertEquals(2, s.known);
    assertEquals(1, s.missing);
    assertEquals(1000, s.missingRevenue);
    // Only the transport expense counts; the cancelled 1000 service expense is left out.
    assertEquals(2000, s.expenses);
    assertEquals(Map.of("transporte", 2000L), s.expensesByCategory);
    assertEquals(12000, s.result());
    assertEquals(5000, s.payments);
    // P1 shows S1's 18000 (20000 less 10%); S3's line has no id, so it is absent.
    assertEquals(Map.of("P1", 18000L, "P2", 1000L), s.top);
    assertEquals(1, s.outstanding.size());
    // S1's 18000 less the 5000 paid on May 15 leaves 13000, not overdue because it is due June 2.
    assertEquals(13000, s.outstanding.get(0).balance);
    assertFalse(s.outstanding.get(0).overdue);
    assertEquals(13000, s.pending);
    SalesMath.Summary early = SalesMath.summary(state, LocalDate.of(2024, 5, 1), LocalDate.of(2024, 5, 14));
    // A range ending May 14 leaves the May 15 payment out, so all 18000 is pending; a June range
    // passes the June 2 due date and marks the sale overdue.
    assertEquals(0, early.payments);
    assertEquals(18000, early.pending);
    assertTrue(SalesMath.summary(state, LocalDate.of(2024, 6, 1), LocalDate.of(2024, 6, 30)).outstanding.get(0).overdue);
  }
}
