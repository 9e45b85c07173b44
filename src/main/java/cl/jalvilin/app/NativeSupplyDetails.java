/*
 * Builds the read-only detail view, the result summary and the undo confirmation for one supply
 * record held as JSON, taking expense and payment rows from the NativeSales host. purchase reads
 * the recorded cost of the first item, and extras adds up the active expenses linked to the
 * record. summary combines both with the sale total into an estimated result. problem returns a
 * blocking message, or an empty string when undo is allowed. open uses problem to disable its undo
 * button, and cancel checks it again when the user confirms. open creates the dialog before adding
 * its action buttons, so each button can dismiss it before handing control to the host.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSupplyDetails {
  /**
   * Returns the first item's unitCost only when it is a finite, non-negative whole number no
   * larger than 2^53−1, the largest integer a double holds exactly; otherwise it returns null, so
   * callers show "No disponible" instead of a wrong figure. Example: 1500.0 gives 1500, while
   * 1500.5 or a missing items array gives null.
   */
  static Long purchase(final JSONObject sale) {
    final JSONArray items = sale.optJSONArray("items");
    final JSONObject item = items == null ? null : items.optJSONObject(0);
    // The has/isNull test keeps an absent cost apart from a recorded cost of zero, which passes
    // through as 0.
    if (item == null || !item.has("unitCost") || item.isNull("unitCost")) {
      return null;
    }
    final double value = item.optDouble("unitCost", -1);
    return Double.isFinite(value) && value >= 0 && value == Math.rint(value)
        && value <= 9_007_199_254_740_991d ? (long) value : null;
  }

  /**
   * Adds the amount of every expense row whose supplySaleId equals this sale's id and that is not
   * cancelled. Null rows are skipped, and an empty sale id counts none. Example: linked expenses
   * of 3000 (active) and 2000 (cancelled) give 3000.
   */
  static long extras(final NativeSales host, final JSONObject sale) {
    long total = 0L;
    final JSONArray expenses = host.rows("expenses");
    for (int index = 0; index < expenses.length(); index++) {
      final JSONObject expense = expenses.optJSONObject(index);
      if (expense != null && !sale.optString("id").isEmpty()
          && sale.optString("id").equals(expense.optString("supplySaleId"))
          && !expense.optBoolean("cancelled")) {
        total += expense.optLong("amount");
      }
    }
    return total;
  }

  /**
   * Checks in order: wrong kind, already undone, linked to an order, then any non-cancelled
   * payment whose saleId matches. The first hit wins. Callers test isEmpty on the result, so an
   * empty string is the only "allowed" answer.
   */
  static String problem(final NativeSales host, final JSONObject sale) {
    if (!sale.optString("kind").equals("supply")) {
      return "Selecciona un abastecimiento válido.";
    }
    if (sale.optBoolean("undone")) {
      return "Este abastecimiento ya está anulado.";
    }
    if (!sale.optString("orderId").isEmpty()) {
      return "Este registro pertenece a un pedido. Gestiona su anulación desde Pedidos.";
    }
    final JSONArray payments = host.rows("payments");
    for (int index = 0; index < payments.length(); index++) {
      final JSONObject payment = payments.optJSONObject(index);
      if (payment != null
          && sale.optString("id").equals(payment.optString("saleId"))
          && !payment.optBoolean("cancelled")) {
        return "Anula primero los abonos registrados desde Factura y cobros.";
      }
    }
    return "";
  }

  /**
   * Shows the estimate total − purchase − extras only when the record is not undone and the
   * purchase cost is known. Example: total 20000, purchase 12000 and extras 3000 give 5000 in
   * blue; extras of 9000 give −1000 in red.
   */
  static void summary(final NativeSales host, final LinearLayout view,
                      final JSONObject sale) {
    final LinearLayout panel = NativeStyle.panel(view);
    final Long purchase = purchase(sale);
    final long extras = extras(host, sale);
    host.text(panel, "Compra: "
        + (purchase == null ? "No disponible" : host.money(purchase)), 17);
    host.text(panel, "Gastos asociados vigentes: " + host.money(extras), 17);
    host.text(panel, "Venta de la entrega: " + host.money(sale.optLong("total")), 19)
        .setTypeface(null, android.graphics.Typeface.BOLD);
    if (sale.optBoolean("undone")) {
      host.text(panel, "Resultado: registro anulado", 20);
    } else if (purchase != null) {
      final long result = sale.optLong("total") - purchase - extras;
      host.text(panel, "Resultado estimado: " + host.money(result), 22)
          .setTextColor(result < 0 ? 0xFFAA3030 : 0xFF2457A7);
    } else {
      host.text(panel, "Resultado no disponible: falta el costo histórico de compra.", 16);
    }
    host.text(panel,
        "Considera los gastos asociados a esta entrega, con la misma base de impuestos. "
            + "No descuenta gastos generales ni representa dinero cobrado.", 13)
        .setTextColor(0xFF66788D);
  }

  /**
   * Fills the view top to bottom: header, summary, purchase items, receipt, invoice and payment
   * data, cancellation data when undone, the linked expenses, and finally the actions, which
   * appear only for records that are not undone.
   */
  static void open(final Activity activity, final NativeSales host,
                   final JSONObject sale) {
    final LinearLayout view = host.col();
    view.setPadding(host.dp(20), host.dp(12), host.dp(20), host.dp(20));
    host.text(view, sale.optString("customer").isEmpty()
        ? "Sin cliente registrado" : sale.optString("customer"), 20)
        .setTypeface(null, android.graphics.Typeface.BOLD);
    host.text(view, "Entrega: " + NativeStyle.date(sale.optString("date")), 14);
    host.text(view, sale.optBoolean("undone")
        ? "Abastecimiento anulado" : "Abastecimiento vigente", 16)
        .setTextColor(sale.optBoolean("undone") ? 0xFFAA3030 : 0xFF2457A7);
    summary(host, view, sale);
    if (!sale.optString("purchaseSupplier").isEmpty()) host.text(view,
        "Proveedor: " + sale.optString("purchaseSupplier"), 15);
    host.text(view, sale.optString("purchaseMode").equals("simple")
        ? "Compra registrada por su total, sin desglose de artículos."
        : "Artículos de la compra", 16).setTypeface(null, android.graphics.Typeface.BOLD);
    final JSONArray items = sale.optJSONArray("supplyItems");
    for (int i = 0; items != null && i < items.length(); i++) {
      final JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      final LinearLayout row = NativeStyle.panel(view);
      host.text(row, item.optString("name", "Artículo"), 17)
          .setTypeface(null, android.graphics.Typeface.BOLD);
      // The line cost uses the double qty times unitCost, rounded to the nearest peso. Example:
      // 2.5 × 1999 = 4997.5, shown as 4998.
      host.text(row, NativeSales.quantity(item.optDouble("qty")) + " "
          + item.optString("unit", "unidad") + " × " + host.money(item.optLong("unitCost")), 15);
      host.text(row, "Costo de esta línea: "
          + host.money(Math.round(item.optDouble("qty") * item.optDouble("unitCost"))), 15);
    }
    host.text(view, "Los costos corresponden a esta entrega; no se reemplazan por precios actuales del inventario.", 13)
        .setTextColor(0xFF66788D);
    final JSONObject receipt = sale.optJSONObject("purchaseReceipt");
    final LinearLayout receiptPanel = NativeStyle.panel(view);
    host.text(receiptPanel, "Comprobante de compra", 17)
        .setTypeface(null, android.graphics.Typeface.BOLD);
    if (receipt == null) host.text(receiptPanel, "No se adjuntó comprobante.", 14);
    else {
      host.text(receiptPanel, receipt.optString("name", "Comprobante"), 14);
      host.button(receiptPanel, "Guardar comprobante de compra", false,
          () -> host.receiptManager().download(receipt));
    }
    host.text(view, sale.optString("invoiceNumber").isEmpty()
        ? "Sin factura registrada"
        : "Factura: " + sale.optString("invoiceNumber"), 14);
    host.text(view, "Medio de pago: " + NativeSales.paymentName(sale.optString("paymentMethod")), 14);
    final JSONObject credit = sale.optJSONObject("credit");
    host.text(view, "Seguimiento: " + (sale.optBoolean("undone")
        ? "Registro anulado" : SalesMath.status(host.state(), sale)), 14);
    if (credit != null) host.text(view, "Vencimiento: "
        + NativeStyle.date(credit.optString("dueOn")), 14);
    if (sale.optBoolean("undone")) {
      host.text(view, "Motivo de anulación: " + sale.optString("cancelReason", "No registrado"), 15);
      if (!sale.optString("cancelledAt").isEmpty()) host.text(view,
          "Anulado el: " + NativeStyle.date(sale.optString("cancelledAt")), 13);
    }
    final ScrollView scroll = new ScrollView(activity);
    scroll.addView(view);
    // The dialog must exist before associatedExpenses and the action buttons, because their
    // handlers capture it to dismiss it before opening the next screen.
    final AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Detalle de abastecimiento").setView(scroll)
        .setNegativeButton("Cerrar", null).create();
    associatedExpenses(activity, host, view, sale, dialog);
    if (!sale.optBoolean("undone")) {
      host.button(view, "Factura y cobros", false, () -> {
        dialog.dismiss();
        host.collections(sale);
      });
      host.button(view, "Agregar gasto de la entrega", false, () -> {
        dialog.dismiss();
        host.expense(sale);
      });
      final String blocked = problem(host, sale);
      if (!blocked.isEmpty()) {
        host.text(view, blocked, 14).setTextColor(0xFFAA3030);
      }
      final Button undo = host.button(view, "Anular abastecimiento", false, () -> {
        dialog.dismiss();
        host.reason(sale, null);
      });
      undo.setTextColor(0xFFAA3030);
      // The undo button is only disabled here, not hidden. cancel re-runs problem on confirmation,
      // so the check does not depend on this button's state.
      undo.setEnabled(blocked.isEmpty());
    }
    dialog.show();
    NativeStyle.dialog(dialog);
  }

  /**
   * Lists every expense linked by supplySaleId, including cancelled ones marked "Anulado", unlike
   * extras, which counts only active ones. count includes cancelled rows, so the empty message
   * appears only when no linked row exists at all. An empty sale id skips the loop entirely.
   */
  private static void associatedExpenses(final Activity activity,
      final NativeSales host, final LinearLayout parent, final JSONObject sale,
      final AlertDialog parentDialog) {
    final LinearLayout view = NativeStyle.fold(
        parent, "Gastos asociados de la entrega", false);
    final JSONArray expenses = host.rows("expenses");
    final String sourceId = sale.optString("id");
    int count = 0;
    for (int index = 0; !sourceId.isEmpty() && index < expenses.length(); index++) {
      final JSONObject expense = expenses.optJSONObject(index);
      if (expense == null || !sourceId.equals(expense.optString("supplySaleId"))) {
        continue;
      }
      count++;
      final LinearLayout panel = NativeStyle.panel(view);
      host.text(panel, expense.optString("description", "Gasto"), 16)
          .setTypeface(null, android.graphics.Typeface.BOLD);
      final boolean cancelled = expense.optBoolean("cancelled");
      host.text(panel, host.money(expense.optLong("amount")) + " · "
          + NativeStyle.date(expense.optString("date"))
          + (cancelled ? " · Anulado" : " · Vigente"), 14);
      // Closes the supply dialog before opening the expense detail, so the two dialogs are not
      // stacked.
      host.button(panel, "Ver gasto asociado", false, () -> {
        parentDialog.dismiss();
        NativeExpenses.detail(activity, host, expense);
      }).setContentDescription("Ver gasto asociado "
          + expense.optString("description"));
    }
    if (count == 0) {
      host.text(view, "No hay gastos asociados vigentes.", 14);
    }
    host.text(view,
        "Solo los gastos vigentes se suman al costo de esta entrega.", 13)
        .setTextColor(0xFF66788D);
  }

  /**
   * Builds the undo confirmation with the same summary as the detail view. It disables the
   * positive button when problem reports a block at open time. The confirm callback checks again:
   * first problem, then a non-empty reason of at most 500 characters. It then returns an "undo"
   * operation that carries the reason.
   */
  static void cancel(final Activity activity, final NativeSales host, final JSONObject sale) {
    final LinearLayout view = host.col();
    host.text(view, sale.optString("customer", "Abastecimiento"), 19)
        .setTypeface(null, android.graphics.Typeface.BOLD);
    summary(host, view, sale);
    host.text(view,
        "Al confirmar, este abastecimiento dejará de contar como venta. No se devuelven "
            + "productos al inventario ni dinero al cliente. El registro, el comprobante "
            + "y el motivo permanecen en el historial.", 14);
    host.text(view,
        "Sus gastos asociados se conservan y siguen contando en Gastos. Revisa su "
            + "corrección por separado; no se anulan automáticamente.", 14)
        .setTypeface(null, android.graphics.Typeface.BOLD);
    final String blocked = problem(host, sale);
    if (!blocked.isEmpty()) host.text(view, blocked, 14).setTextColor(0xFFAA3030);
    final EditText reason = host.field(view, "Motivo de anulación del abastecimiento",
        "", false);
    reason.setSingleLine(false);
    reason.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    reason.setMinLines(3);
    reason.setGravity(Gravity.TOP | Gravity.START);
    reason.setFilters(new android.text.InputFilter[] {
        new android.text.InputFilter.LengthFilter(500)
    });
    host.dialog("Anular abastecimiento", view, () -> {
      final String validation = problem(host, sale);
      // Re-validates at confirmation instead of relying on the disabled button set below.
      if (!validation.isEmpty()) throw new IllegalArgumentException(validation);
      if (host.value(reason).isEmpty()) {
        reason.setError("Indica el motivo de la anulación.");
        reason.requestFocus();
        throw new IllegalArgumentException("Indica el motivo de la anulación.");
      }
      return host.operation("undo", sale).put("reason", host.value(reason));
    });
    // Reads the dialog through host.dialog() after the call above has built it, so these lines
    // must stay after that call.
    host.dialog().getButton(AlertDialog.BUTTON_POSITIVE)
        .setText("Confirmar anulación");
    host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(blocked.isEmpty());
  }
}
