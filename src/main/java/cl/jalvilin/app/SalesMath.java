/*
 * Sales arithmetic shared by the screens and the exports: the Punta Arenas day of a stored date,
 * cart and quote totals with a sale-wide discount rounded half up to the peso, the net amount of
 * each line after its share of that discount, payments collected as of a day, the collection
 * status of a sale and the figures of a period (sales, costs, expenses, payments and the credit
 * invoices still pending at its close). Readers of stored data never throw on odd rows; only
 * totals, which checks user input, throws an IllegalArgumentException with a message to show.
 */
package cl.jalvilin.app;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SalesMath {
  /** Every calendar day in the app is a day in Punta Arenas (UTC−3 all year). */
  static final ZoneId ZONE = ZoneId.of("America/Punta_Arenas");
  /** 2^53−1, the largest peso amount the app stores exactly. */
  private static final long MAX = 9_007_199_254_740_991L;

  private SalesMath() {}

  /**
   * A 10-character value is a plain ISO day (2024-02-30 is refused); anything else is an ISO
   * instant taken as its day in ZONE, so "2024-05-02T02:30:00Z" gives 2024-05-01. Null, empty or
   * unreadable text gives null.
   */
  static LocalDate day(String value) {
    if (value == null) return null;
    try {
      return value.length() == 10 ? LocalDate.parse(value) : Instant.parse(value).atZone(ZONE).toLocalDate();
    } catch (DateTimeException e) {
      return null;
    }
  }

  /** True when the row's "date" falls on a day from start to end, both included. */
  static boolean inRange(JSONObject row, LocalDate start, LocalDate end) {
    LocalDate day = row == null ? null : day(row.optString("date"));
    return day != null && !day.isBefore(start) && !day.isAfter(end);
  }

  /**
   * {subtotal, discount, total}. Each line is round(qty × price); the discount is subtotal × p /
   * 100 rounded half up to the peso, computed exactly (375 at 9.2 % is 35). The percent must be
   * 0 to 100 with at most two decimals; an empty array gives zeros.
   */
  static long[] totals(JSONArray items, double discountPercent) {
    if (!(discountPercent >= 0 && discountPercent <= 100)
        || BigDecimal.valueOf(discountPercent).stripTrailingZeros().scale() > 2)
      throw new IllegalArgumentException("Usa un descuento entre 0 y 100, con hasta dos decimales.");
    long subtotal = 0;
    for (long line : gross(items)) {
      if (line > MAX - subtotal) throw new IllegalArgumentException("El total supera el máximo permitido. Revisa cantidades y precios.");
      subtotal += line;
    }
    long discount = discount(subtotal, discountPercent);
    return new long[]{subtotal, discount, subtotal - discount};
  }

  /**
   * The amount of each line after its share of the sale discount, one entry per item (0 for an
   * entry that is not an object). The discount is the one totals gives, spread by largest
   * remainder (ties to the earlier line), so the entries add up to totals' total: lines 333, 333
   * and 334 at 5 % give 316, 317 and 317. Stored percents are not checked: NaN counts as 0 and
   * values outside 0–100 are clamped.
   */
  static long[] netLines(JSONArray items, double discountPercent) {
    long[] net = gross(items);
    long subtotal = 0;
    for (long line : net) subtotal += line;
    long discount = discount(subtotal, Double.isNaN(discountPercent) ? 0 : Math.max(0, Math.min(100, discountPercent)));
    if (subtotal <= 0 || discount == 0) return net;
    BigInteger whole = BigInteger.valueOf(subtotal), share = BigInteger.valueOf(discount);
    long[] rest = new long[net.length];
    long left = discount;
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < net.length; i++) {
      BigInteger[] part = BigInteger.valueOf(net[i]).multiply(share).divideAndRemainder(whole);
      net[i] -= part[0].longValue();
      left -= part[0].longValue();
      rest[i] = part[1].longValue();
      order.add(i);
    }
    // Stable sort: equal remainders keep the earlier line first.
    order.sort(Comparator.comparingLong((Integer i) -> rest[i]).reversed());
    for (int k = 0; k < left && k < order.size(); k++) net[order.get(k)]--;
    return net;
  }

  /**
   * Sum of the payments of saleId in state.payments that are not cancelled and are dated on or
   * before asOf; an unreadable date does not count.
   */
  static long paid(JSONObject state, String saleId, LocalDate asOf) {
    JSONArray payments = state.optJSONArray("payments");
    long sum = 0;
    for (int i = 0; payments != null && i < payments.length(); i++) {
      JSONObject payment = payments.optJSONObject(i);
      LocalDate day = payment == null ? null : day(payment.optString("date"));
      if (day != null && !day.isAfter(asOf) && !payment.optBoolean("cancelled")
          && saleId.equals(payment.optString("saleId"))) sum += payment.optLong("amount");
    }
    return sum;
  }

  /**
   * Collection label of a sale, checked in this order: undone, no credit term, nothing left to
   * collect as of today, due before today, partly paid, otherwise still to collect. A sale without
   * a credit term is never taken as paid.
   */
  static String status(JSONObject state, JSONObject sale) {
    if (sale.optBoolean("undone")) return "Anulada";
    JSONObject credit = sale.optJSONObject("credit");
    if (credit == null) return "Sin seguimiento de cobro";
    LocalDate today = LocalDate.now(ZONE);
    long paid = paid(state, sale.optString("id"), today);
    if (sale.optLong("total") - paid <= 0) return "Pagada";
    LocalDate due = day(credit.optString("dueOn"));
    if (due != null && due.isBefore(today)) return "Vencida";
    return paid > 0 ? "Abono parcial" : "Por cobrar";
  }

  /**
   * Figures of the days start to end in ZONE, skipping undone sales and cancelled expenses and
   * payments. Missing arrays give zeros and empty collections.
   */
  static Summary summary(JSONObject state, LocalDate start, LocalDate end) {
    Summary s = new Summary();
    if (start.isAfter(end)) return s;
    // Payments up to the close, per sale, for the pending balances below.
    Map<String, Long> paidBy = new HashMap<>();
    JSONArray rows = state.optJSONArray("payments");
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject payment = rows.optJSONObject(i);
      LocalDate day = payment == null ? null : day(payment.optString("date"));
      if (day == null || day.isAfter(end) || payment.optBoolean("cancelled")) continue;
      paidBy.merge(payment.optString("saleId"), payment.optLong("amount"), Long::sum);
      if (!day.isBefore(start)) s.payments += payment.optLong("amount");
    }
    rows = state.optJSONArray("expenses");
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject expense = rows.optJSONObject(i);
      if (expense == null || expense.optBoolean("cancelled") || !inRange(expense, start, end)) continue;
      s.expenses += expense.optLong("amount");
      s.expensesByCategory.merge(expense.optString("category"), expense.optLong("amount"), Long::sum);
    }
    rows = state.optJSONArray("sales");
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject sale = rows.optJSONObject(i);
      if (sale == null || sale.optBoolean("undone")) continue;
      long total = sale.optLong("total");
      if (inRange(sale, start, end)) {
        s.count++;
        s.revenue += total;
        s.days.merge(day(sale.optString("date")), total, Long::sum);
        if ("supply".equals(sale.optString("kind"))) {
          // A supply delivery is one line: its total against the recorded purchase.
          Long purchase = NativeSupplyDetails.purchase(sale);
          if (purchase == null) { s.missing++; s.missingRevenue += total; } else { s.known++; s.cost += purchase; }
        } else {
          JSONArray items = sale.optJSONArray("items");
          long[] net = items == null ? new long[0] : netLines(items, sale.optDouble("discountPercent", 0));
          for (int j = 0; j < net.length; j++) {
            JSONObject line = items.optJSONObject(j);
            if (line == null) continue;
            // Only the cost recorded on the line counts; a missing or null unitCost is unknown.
            double unitCost = line.optDouble("unitCost", -1);
            if (Double.isFinite(unitCost) && unitCost >= 0) { s.known++; s.cost += Math.round(line.optDouble("qty", 0) * unitCost); }
            else { s.missing++; s.missingRevenue += net[j]; }
            String id = line.optString("id");
            if (id.isEmpty()) continue;
            s.top.merge(id, net[j], Long::sum);
            if (!line.optString("name").isEmpty()) s.topNames.putIfAbsent(id, line.optString("name"));
          }
        }
      }
      // Credit invoices issued up to the close that still have a balance then.
      JSONObject credit = sale.optJSONObject("credit");
      if (credit == null) continue;
      LocalDate issued = day(credit.optString("issuedOn"));
      if (issued == null) issued = day(sale.optString("date"));
      long balance = total - paidBy.getOrDefault(sale.optString("id"), 0L);
      if (issued == null || issued.isAfter(end) || balance <= 0) continue;
      LocalDate due = day(credit.optString("dueOn"));
      s.outstanding.add(new PendingInvoice(sale, balance, credit.optString("dueOn"), due != null && due.isBefore(end)));
      s.pending += balance;
    }
    // Earliest due first; unreadable or missing due dates last.
    s.outstanding.sort(Comparator.comparing((PendingInvoice p) -> day(p.dueOn), Comparator.nullsLast(Comparator.naturalOrder())));
    // Current product names, active ones over archived ones, replace the names on the lines.
    for (String key : new String[]{"archivedProducts", "products"}) {
      rows = state.optJSONArray(key);
      for (int i = 0; rows != null && i < rows.length(); i++) {
        JSONObject product = rows.optJSONObject(i);
        if (product != null && s.top.containsKey(product.optString("id")) && !product.optString("name").isEmpty())
          s.topNames.put(product.optString("id"), product.optString("name"));
      }
    }
    return s;
  }

  /** Figures of one period, built only by summary. */
  static final class Summary {
    /** Sales not undone in the period, supply deliveries included, and their totals. */
    int count; long revenue;
    /** Cost of the lines with a recorded cost, how many lines had it or lacked it, and the net sales of those lacking it. */
    long cost; int known, missing; long missingRevenue;
    /** Expenses, payments received and credit still pending at the close. */
    long expenses, payments, pending;
    /** Sales total per day, only days with sales. */
    final Map<LocalDate, Long> days = new TreeMap<>();
    /** Net sales per product id (retail lines only), in order of first sale, and their names. */
    final Map<String, Long> top = new LinkedHashMap<>();
    final Map<String, String> topNames = new HashMap<>();
    /** Expense total per raw category. */
    final Map<String, Long> expensesByCategory = new LinkedHashMap<>();
    /** Credit invoices issued up to the close with a balance at the close. */
    final List<PendingInvoice> outstanding = new ArrayList<>();

    /** Sales with a known cost, less that cost and the expenses. */
    long result() { return revenue - missingRevenue - cost - expenses; }
  }

  /** A credit invoice with a balance at the close; dueOn is the stored text, "" when absent. */
  static final class PendingInvoice {
    final JSONObject sale; final long balance; final String dueOn; final boolean overdue;

    PendingInvoice(JSONObject sale, long balance, String dueOn, boolean overdue) {
      this.sale = sale; this.balance = balance; this.dueOn = dueOn; this.overdue = overdue;
    }
  }

  /** round(qty × price) per item, missing values as 0; an entry that is not an object gives 0. */
  private static long[] gross(JSONArray items) {
    long[] lines = new long[items.length()];
    for (int i = 0; i < lines.length; i++) {
      JSONObject row = items.optJSONObject(i);
      lines[i] = row == null ? 0 : Math.round(row.optDouble("qty", 0) * row.optDouble("price", 0));
    }
    return lines;
  }

  /** subtotal × percent / 100 rounded half up, exact for a percent with two decimals. */
  private static long discount(long subtotal, double percent) {
    return BigDecimal.valueOf(subtotal).multiply(BigDecimal.valueOf(percent)).movePointLeft(2)
        .setScale(0, RoundingMode.HALF_UP).longValue();
  }
}
