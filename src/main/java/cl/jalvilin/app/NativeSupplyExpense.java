/*
 * Opens a form that records an extra cost, such as transport, linked to a supply record that is
 * not undone. It shows the current estimated result and a live preview that updates as the amount
 * is typed. Form state is kept in a NativeDrafts.Editor keyed by the sale id. The snapshot and
 * restore lambdas convert the fields, date and category to and from JSON. On confirm, the form is
 * validated and an "expense" operation, whose expenseId comes from the draft, is returned to
 * host.dialogAt for "/api/sales".
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSupplyExpense {
  static void open(final Activity activity, final NativeSales host,
                   final JSONObject sale) {
    // Undone records and records of other kinds get only an informational alert, and no draft is
    // created.
    if (!sale.optString("kind").equals("supply") || sale.optBoolean("undone")) {
      new AlertDialog.Builder(activity)
          .setMessage("Selecciona un abastecimiento vigente para agregar gastos.")
          .setPositiveButton("Entendido", null).show();
      return;
    }
    final NativeDrafts.Editor draft = host.draft("expense", sale.optString("id"), "expenses");
    final LinearLayout view = host.col();
    host.text(view, sale.optString("customer", "Abastecimiento"), 19)
        .setTypeface(null, android.graphics.Typeface.BOLD);
    host.text(view, "Solo gastos adicionales, como transporte. No repitas el costo de la compra: ya está registrado. Este gasto aparecerá también en Gastos.", 14);
    final JSONArray items = sale.optJSONArray("items");
    final JSONObject firstItem = items == null ? null : items.optJSONObject(0);
    // Unlike NativeSupplyDetails.purchase, a missing or non-integer cost counts as 0 here.
    // Example: total 20000, no cost and extras 3000 give a current result of 17000.
    final long purchase = firstItem == null ? 0L : firstItem.optLong("unitCost");
    // Only non-cancelled expenses linked by supplySaleId are counted.
    final long extras = NativeSupplyDetails.extras(host, sale);
    final long current = sale.optLong("total") - purchase - extras;
    final LinearLayout summary = NativeStyle.panel(view);
    host.text(summary, "Compra: " + host.money(purchase), 15);
    host.text(summary, "Gastos asociados actuales: " + host.money(extras), 15);
    host.text(summary, "Venta: " + host.money(sale.optLong("total")), 15);
    host.text(summary, "Resultado actual: " + host.money(current), 18);
    final EditText description = host.field(view, "Descripción del gasto", "", false);
    description.setFilters(new android.text.InputFilter[] {
        new android.text.InputFilter.LengthFilter(250)
    });
    final EditText amount = host.field(view, "Monto en pesos", "", true);
    final Spinner category = host.choice(view, "Categoría",
        new String[] { "Transporte", "Arriendo", "Remuneraciones", "Servicios", "Otros" }, 0);
    category.setContentDescription("Categoría del gasto asociado");
    // Matched to the spinner labels by position, so both arrays must keep the same order and
    // length.
    final String[] keys = { "transporte", "arriendo", "remuneraciones", "servicios", "otros" };
    // A one-element array so the date button and the restore lambda can replace the date. It
    // starts at today in SalesMath.ZONE.
    final LocalDate[] date = { LocalDate.now(SalesMath.ZONE) };
    final Button dateButton = NativeSimpleSupply.dateButton(activity, host, view,
        "Fecha del gasto", date, draft::changed);
    dateButton.setContentDescription("Elegir fecha del gasto");
    final TextView preview = host.text(view,
        "Ingresa el gasto para revisar el resultado.", 19);
    preview.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    amount.addTextChangedListener(new android.text.TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
      @Override
      public void onTextChanged(CharSequence value, int start, int before,
                                int count) {
        amount.setError(null);
        try {
          final long expense = host.whole(amount);
          if (expense <= 0) throw new IllegalArgumentException();
          preview.setText("Resultado después del gasto: "
              + host.money(current - expense));
          preview.setTextColor(current < expense ? 0xFFAA3030 : 0xFF2457A7);
        } catch (Exception ignored) {
          preview.setText("Ingresa un gasto entero mayor que cero.");
          preview.setTextColor(0xFF66788D);
        }
      }
      @Override
      public void afterTextChanged(android.text.Editable value) { }
    });
    host.text(view, "Resultado estimado de esta entrega; no descuenta gastos generales ni cambia el saldo por cobrar. Guardar no modifica la compra ni el inventario.", 13)
        .setTextColor(0xFF66788D);
    // Saves the category as a spinner position, not as a key, and restore selects it by that
    // position.
    final NativeDrafts.Snapshot snapshot = () -> new JSONObject()
        .put("fields", NativeDrafts.fields(description, amount))
        .put("date", date[0].toString()).put("category", category.getSelectedItemPosition());
    final Consumer<JSONObject> restore = state -> {
      NativeDrafts.restoreFields(state.optJSONArray("fields"), description, amount);
      final LocalDate restored = SalesMath.day(state.optString("date"));
      // When the saved date cannot be parsed, the current date and the button label stay as they
      // are.
      if (restored != null) { date[0] = restored; dateButton.setText(
          "Fecha del gasto · " + NativeStyle.date(restored.toString())); }
      category.setSelection(state.optInt("category", 0));
    };
    draft.bind(view, snapshot, restore);
    draft.watch(description, amount); NativeDrafts.watchChoice(category, draft::changed);
    host.dialogAt("/api/sales", "Gasto de la entrega", view, () -> {
      // Checks run in order: description, amount, undone flag, then future date. invalid marks the
      // offending field and focuses it.
      if (host.value(description).isEmpty()) throw invalid(description,
          "Describe el gasto asociado.");
      final long expense;
      try {
        expense = host.whole(amount);
        if (expense <= 0) throw new IllegalArgumentException();
      } catch (Exception ignored) {
        throw invalid(amount, "Ingresa un monto entero mayor que cero.");
      }
      // Checks the sale object captured when the form was opened.
      if (sale.optBoolean("undone")) throw new IllegalArgumentException(
          "El abastecimiento está anulado. Actualiza los datos.");
      if (date[0].isAfter(LocalDate.now(SalesMath.ZONE))) throw new IllegalArgumentException(
          "La fecha del gasto no puede ser futura.");
      return host.operation("expense", sale)
          .put("expenseId", draft.operationId())
          .put("description", host.value(description)).put("amount", expense)
          .put("date", date[0].toString())
          .put("category", keys[category.getSelectedItemPosition()]);
    }, false, draft);
    host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Registrar gasto asociado");
  }

  /**
   * Sets the error and focus on the field, then returns the exception instead of throwing it, so
   * callers can write throw invalid(...).
   */
  private static IllegalArgumentException invalid(final EditText field,
                                                  final String message) {
    field.setError(message); field.requestFocus();
    return new IllegalArgumentException(message);
  }
}
