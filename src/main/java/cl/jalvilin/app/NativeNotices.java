/*
 * Builds due-date reminders from a JSON data snapshot and shows them in a dialog that can be
 * filtered by type. collect adds up the active payments for each sale. It then makes a dated
 * notice for each credit sale with an unpaid balance and each rental with unreturned units, when
 * the due date is on or before today plus three days. It sorts those notices and appends one stock
 * summary at the end. show builds the dialog and draws the list once. draw repaints the list
 * whenever the spinner changes, and each card's button closes the dialog and hands its notice to
 * the callback.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.text.Collator;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeNotices {
  /**
   * Declaration order matters because draw maps spinner position p (1 to 3) to values()[p - 1].
   * The spinner labels in show must stay in this order.
   */
  enum Kind {
      CREDIT("Factura por cobrar", "Ver factura y cobros"),
      RENTAL("Arriendo por devolver", "Ver arriendo"),
      STOCK("Inventario", "Revisar inventario");

      final String title;
      final String action;

      Kind(String title, String action) {
        this.title = title;
        this.action = action;
      }
    }

  /**
   * record is the source JSON object, and it is null for STOCK. days is the signed day count from
   * today to due, negative when overdue. amount is money owed for CREDIT, units not yet returned
   * for RENTAL, and the product count for STOCK.
   */
  record Notice(Kind kind, JSONObject record, String title, LocalDate due, long days, long amount) {}

  // Reúne los avisos de facturas por cobrar, arriendos por devolver e
  // inventario por reponer que vencen hasta 3 días después de hoy.
  static List<Notice> collect(JSONObject data, LocalDate today) {
    // The window has no lower bound, so overdue items always qualify; the upper bound is inclusive
    // through !isAfter(limit).
    LocalDate limit = today.plusDays(3L);
    // Cancelled payments are excluded, and the rest are summed per saleId, so partial payments
    // accumulate.
    Map<String, Long> paidBySale = new HashMap<>();
    JSONArray payments = rows(data, "payments");
    for (int i = 0; i < payments.length(); i++) {
      var payment = payments.optJSONObject(i);
      if (payment != null && !payment.optBoolean("cancelled"))
        paidBySale.merge(
            payment.optString("saleId"),
            payment.optLong("amount"),
            Long::sum);
    }

    Map<String, Notice> notices = new LinkedHashMap<>();
    JSONArray sales = rows(data, "sales");
    for (int i = 0; i < sales.length(); i++) {
      var sale = sales.optJSONObject(i);
      // Undone sales, and sales without a credit object, never produce a notice.
      var credit = sale == null || sale.optBoolean("undone")
          ? null
          : sale.optJSONObject("credit");
      if (credit == null) continue;

      String id = sale.optString("id");
      LocalDate due = SalesMath.day(credit.optString("dueOn"));
      // For example, a total of 100000 with payments of 30000 and 20000, plus a cancelled 10000,
      // leaves 50000 pending.
      long pending = sale.optLong("total") -
          paidBySale.getOrDefault(id, 0L);
      // The prefixed key keeps a sale and a rental with the same id apart. putIfAbsent keeps only
      // the first row for a repeated id.
      if (!id.isEmpty() && due != null && !due.isAfter(limit) && pending > 0)
        notices.putIfAbsent(
            "credit:" + id,
            datedNotice(Kind.CREDIT, sale, due, today, pending));
    }

    JSONArray rentals = rows(data, "rentals");
    for (int i = 0; i < rentals.length(); i++) {
      var rental = rentals.optJSONObject(i);
      if (rental == null || rental.optBoolean("cancelled")) continue;

      String id = rental.optString("id");
      LocalDate due = SalesMath.day(rental.optString("due"));
      if (id.isEmpty() || due == null || due.isAfter(limit)) continue;

      // Each item adds its quantity minus returned units, floored at zero so an over-returned item
      // cannot cancel another. For example, qty 3 with 1 returned plus qty 2 with 4 returned gives
      // 2 + 0 = 2.
      long pending = 0;
      JSONArray items = rows(rental, "items");
      for (int j = 0; j < items.length(); j++) {
        var item = items.optJSONObject(j);
        if (item != null)
          pending += Math.max(
              0,
              item.optInt("qty") - NativeRentals.returned(
                  rental,
                  item.optString("itemId"),
                  false));
      }
      if (pending > 0)
        notices.putIfAbsent(
            "rental:" + id,
            datedNotice(Kind.RENTAL, rental, due, today, pending));
    }

    List<Notice> result = new ArrayList<>(notices.values());
    // Primero lo más atrasado y luego lo más próximo; a igual fecha, por nombre.
    Collator spanish = Collator.getInstance(Locale.forLanguageTag("es-CL"));
    // Ascending days puts the most overdue first (most negative), then items due today, then later
    // ones; ties are ordered by an es-CL collator on the customer title.
    result.sort(Comparator
        .comparingLong(Notice::days)
        .thenComparing(Notice::title, spanish));

    // Stock is counted after sorting, so its summary always stays last even though its days value
    // is 0.
    JSONArray products = rows(data, "products");
    int lowStock = 0;
    for (int i = 0; i < products.length(); i++) {
      var product = products.optJSONObject(i);
      if (product != null && NativeInventory.needsRestock(product)) lowStock++;
    }
    if (lowStock > 0) {
      String summary = lowStock == 1
          ? "1 producto con pocas existencias"
          : lowStock + " productos con pocas existencias";
      // due is null and days is 0, but when() returns before reading days, and draw shows no date
      // line because due is null.
      result.add(new Notice(Kind.STOCK, null, summary, null, 0, lowStock));
    }
    return result;
  }

  private static JSONArray rows(JSONObject data, String key) {
    JSONArray rows = data.optJSONArray(key);
    return rows == null ? new JSONArray() : rows;
  }

  private static Notice datedNotice(
      Kind kind,
      JSONObject record,
      LocalDate due,
      LocalDate today,
      long amount) {
    // A blank or missing customer falls back to a placeholder title, which also affects sort
    // order.
    String customer = record.optString("customer").trim();
    return new Notice(
        kind,
        record,
        customer.isEmpty() ? "Sin cliente registrado" : customer,
        due,
        ChronoUnit.DAYS.between(today, due),
        amount);
  }

  private static String when(Notice notice) {
    if (notice.kind() == Kind.STOCK) return "Por reponer";
    long days = notice.days();
    // The negative count is flipped for display, with the singular word used only for exactly one
    // day.
    if (days < 0)
      return "Atrasado " + -days + (days == -1 ? " día" : " días");
    if (days == 0) return "Vence hoy";
    if (days == 1) return "Vence mañana";
    return "Vence en " + days + " días";
  }

  // Muestra los avisos en un diálogo con filtro por tipo; tocar el botón de
  // un aviso cierra el diálogo y lo entrega a open.
  static void show(
      Activity activity,
      NativeSales ui,
      String companyName,
      List<Notice> notices,
      Consumer<Notice> open) {
    LinearLayout box = ui.col();
    box.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(20));
    ui.text(box, companyName, 18).setTypeface(null, Typeface.BOLD);
    ui.text(
        box,
        "Vencimientos atrasados, de hoy y de los próximos 3 días.",
        14);

    Spinner filter = ui.choice(
        box,
        "Mostrar",
        new String[] {
            "Todos los avisos",
            "Facturas por cobrar",
            "Arriendos por devolver",
            "Inventario por reponer"
        },
        0);
    filter.setContentDescription("Filtrar avisos");
    LinearLayout rows = ui.col();
    box.addView(rows);
    ui.text(
            box,
            "Avisos dentro de JalviLin.",
            12)
        .setTextColor(0xFF66788D);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(box);

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Avisos de tu negocio")
        .setView(scroll)
        .setNegativeButton("Cerrar", null)
        .create();
    // The first draw uses filter 0 so the list is filled before any spinner selection arrives.
    // Each selection afterwards redraws the same rows container.
    draw(ui, rows, notices, 0, dialog, open);
    filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(
          AdapterView<?> parent,
          View view,
          int position,
          long id) {
        draw(ui, rows, notices, position, dialog, open);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    dialog.show();
    NativeStyle.dialog(dialog);
  }

  private static void draw(
      NativeSales ui,
      LinearLayout rows,
      List<Notice> notices,
      int filter,
      AlertDialog dialog,
      Consumer<Notice> open) {
    // Clearing first is what lets a filter change replace the cards instead of appending to them.
    rows.removeAllViews();
    for (Notice notice : notices) {
      Kind kind = notice.kind();
      // Filter 0 shows everything; otherwise, for example, position 2 selects Kind.values()[1],
      // which is RENTAL.
      if (filter != 0 && kind != Kind.values()[filter - 1]) continue;

      LinearLayout card = NativeStyle.panel(rows);
      ui.text(
              card,
              kind.title + " · " + when(notice),
              13)
          .setTextColor(notice.days() < 0 ? 0xFF954E3C : 0xFF2457A7);
      ui.text(card, notice.title(), 18).setTypeface(null, Typeface.BOLD);
      switch (kind) {
        case CREDIT -> {
          String invoice = notice.record().optString("invoiceNumber");
          ui.text(
              card,
              (invoice.isEmpty() ? "" : "Factura " + invoice + " · ") +
                  ui.money(notice.amount()) + " por cobrar",
              14);
        }
        case RENTAL -> ui.text(
            card,
            notice.amount() +
                (notice.amount() == 1 ? " unidad pendiente" : " unidades pendientes") +
                " de devolución",
            14);
        case STOCK -> ui.text(
            card,
            "Revisa los productos que llegaron a su mínimo o se agotaron.",
            14);
      }
      // Only credit and rental notices carry a due date.
      if (notice.due() != null)
        ui.text(
            card,
            "Fecha prevista: " + NativeStyle.date(notice.due().toString()),
            13);
      // The dialog is dismissed before open runs, so whatever open starts is not layered under
      // this dialog.
      ui.button(
          card,
          kind.action,
          false,
          () -> {
            dialog.dismiss();
            open.accept(notice);
          });
    }
    // Zero children means the current filter matched nothing, so a single empty-state card
    // replaces the list.
    if (rows.getChildCount() == 0) {
      LinearLayout card = NativeStyle.panel(rows);
      ui.text(card, "Todo al día por aquí", 18)
          .setTypeface(null, Typeface.BOLD);
      ui.text(card, "No hay avisos pendientes en esta categoría.", 14);
    }
  }

}
