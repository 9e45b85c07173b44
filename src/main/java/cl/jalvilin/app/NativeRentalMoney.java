/*
 * Shows and records the money side of a rental: what has been charged against the agreed price,
 * and what has been given back against the guarantee deposit. `balance` turns a rental's JSON into
 * an outstanding amount, which `summary`, `record` and `annul` all use. `record` and `annul` build
 * a form, then hand `rentals.save` a builder that rereads the live rental through `current` before it
 * returns an operation object. Checks done when the dialog opens are therefore repeated against
 * fresh data at confirmation time.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRentalMoney {
  /**
   * Upper cap handed to `rentals.integer` when parsing typed amounts.
   */
  private static final long MAX_AMOUNT = 1_000_000_000_000L;

  /**
   * Outstanding amount is `deposit` minus the summed `refunds` when `deposit` is true, otherwise
   * `total` minus the summed `payments`, floored at zero. For example, a deposit of 50000 with
   * refunds of 20000 gives 30000, and refunds of 60000 give 0 rather than -10000.
   */
  private static long balance(JSONObject rental, boolean deposit) {
    long base = deposit ? rental.optLong("deposit") : rental.optLong("total");
    long done = NativeRentals.sum(rental.optJSONArray(deposit ? "refunds" : "payments"));
    return Math.max(0, base - done);
  }

  static void summary(NativeSales ui, LinearLayout parent, JSONObject rental) {
    LinearLayout card = NativeSimpleSupply.section(ui, parent, "Cobro del arriendo");
    ui.text(card, "Precio acordado: " + ui.money(rental.optLong("total")), 16);
    long paid = NativeRentals.sum(rental.optJSONArray("payments"));
    ui.text(card, "Cobrado: " + ui.money(paid), 16);
    // A cancelled rental shows no amount still to collect, but the guarantee block below is always
    // shown.
    if (!rental.optBoolean("cancelled"))
      ui.text(card, "Por cobrar: " + ui.money(balance(rental, false)), 19).setTypeface(null, Typeface.BOLD);

    card = NativeSimpleSupply.section(ui, parent, "Garantía");
    ui.text(card, "Recibida: " + ui.money(rental.optLong("deposit")), 16);
    ui.text(card, "Devuelta: " + ui.money(NativeRentals.sum(rental.optJSONArray("refunds"))), 16);
    ui.text(card, "Por devolver: " + ui.money(balance(rental, true)), 19).setTypeface(null, Typeface.BOLD);
  }

  /**
   * `seed` is the rental as displayed when the dialog opens, and `refund` picks the guarantee
   * ledger over the payment ledger. `due` comes from `seed` only for the preview. The save builder
   * recomputes the limit from the current row.
   */
  static void record(Activity activity, NativeSales ui, NativeRentals rentals, JSONObject seed, boolean refund) {
    long due = balance(seed, refund);
    LocalDate start = SalesMath.day(seed.optString("start")), today = LocalDate.now(SalesMath.ZONE);
    // Refuses to open the form when there is nothing to move, or when the rental has not started
    // by today or its start date does not parse.
    if (seed.optBoolean("cancelled") || due == 0 || start == null || start.isAfter(today)) {
      new AlertDialog.Builder(activity)
          .setMessage("No hay un saldo disponible para este movimiento. Revisa el arriendo.")
          .setPositiveButton("Entendido", null).show();
      return;
    }
    LinearLayout content = ui.col();
    ui.text(content, seed.optString("customer"), 19).setTypeface(null, Typeface.BOLD);
    ui.text(content, refund ? "Garantía por devolver: " + ui.money(due) : "Por cobrar: " + ui.money(due), 18);
    ui.text(content, refund
        ? "Registra el dinero de garantía que ya devolviste al cliente."
        : "Registra el dinero que ya recibiste por este arriendo.", 14);
    EditText amount = ui.field(content, refund ? "Monto efectivamente devuelto" : "Monto efectivamente recibido", "", true);
    TextView balance = ui.text(content, "Ingresa un monto para ver el saldo restante.", 17);
    balance.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Live preview only: a value of zero or less, a value over `due`, or text that `rentals.integer`
    // rejects all show the same hint. For example, with `due` 40000 and input 15000 the preview
    // shows 25000 remaining.
    NativeSimpleSupply.watch(amount, () -> {
      try {
        long value = rentals.integer(amount, MAX_AMOUNT);
        if (value <= 0 || value > due) throw new IllegalArgumentException();
        balance.setText((refund ? "Garantía por devolver después: " : "Por cobrar después: ")
            + ui.money(due - value));
      } catch (IllegalArgumentException ignored) {
        balance.setText("Ingresa un monto entero mayor que cero y dentro del saldo.");
      }
    });
    // Fills the field with the whole outstanding amount, which also triggers the watcher preview.
    ui.button(content, "Completar saldo", false, () -> amount.setText(Long.toString(due)));
    // One-element array so the date-picker callback and the save lambda can share and update the
    // chosen date.
    LocalDate[] selected = {today};
    Button pickDate = ui.button(content, "Fecha del movimiento · " + NativeStyle.date(today.toString()), false, () -> {});
    pickDate.setOnClickListener(v -> {
      DatePickerDialog picker = new DatePickerDialog(activity, (picked, year, month, day) -> {
        // The Android date picker reports zero-based months, hence the +1 here and the -1 when
        // seeding it.
        selected[0] = LocalDate.of(year, month + 1, day);
        pickDate.setText("Fecha del movimiento · " + NativeStyle.date(selected[0].toString()));
      }, selected[0].getYear(), selected[0].getMonthValue() - 1, selected[0].getDayOfMonth());
      ZoneId zone = ZoneId.systemDefault();
      // The picker is limited to dates from the rental start to the end of today, with today taken
      // in `SalesMath.ZONE`. The bounds are computed each time the picker opens.
      picker.getDatePicker().setMinDate(start.atStartOfDay(zone).toInstant().toEpochMilli());
      picker.getDatePicker().setMaxDate(LocalDate.now(SalesMath.ZONE).atTime(23, 59).atZone(zone).toInstant()
          .toEpochMilli());
      picker.show();
    });
    EditText notes = NativeSimpleSupply.field(ui, content, "Observación o referencia · opcional", 500);
    // `clientRequest` is generated once per dialog, so every confirmation attempt from this dialog
    // sends the same `eventId`.
    String id = seed.optString("id"), clientRequest = UUID.randomUUID().toString();
    rentals.save(refund ? "Registrar devolución de garantía" : "Registrar cobro", content, () -> {
      // Rereads the rental at save time, and `current` throws if it is gone or cancelled. The
      // balance check then uses that fresh row, so a payment recorded meanwhile lowers the limit.
      JSONObject current = current(rentals, id);
      long value;
      try {
        value = rentals.integer(amount, MAX_AMOUNT);
        if (value == 0 || value > balance(current, refund)) throw new IllegalArgumentException();
      } catch (IllegalArgumentException invalid) {
        throw NativeSimpleSupply.invalid(amount, "Ingresa un monto entero mayor que cero y dentro del saldo.");
      }
      // Repeats the date range check, because `today` may have moved since the dialog was built.
      if (selected[0].isBefore(start) || selected[0].isAfter(LocalDate.now(SalesMath.ZONE)))
        throw new IllegalArgumentException("La fecha debe estar entre la entrega y hoy.");
      return rentals.op(refund ? "refund" : "payment", id).put("eventId", clientRequest).put("amount", value)
          .put("date", selected[0].toString()).put("notes", ui.value(notes));
    });
    ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText(refund ? "Confirmar devolución" : "Confirmar cobro");
  }

  /**
   * A delivery can only be cancelled when it is not already cancelled, holds a zero deposit, and
   * has no returns, payments or refunds recorded. A missing array counts as empty.
   */
  static boolean canCancelDelivery(JSONObject rental) {
    return !rental.optBoolean("cancelled") && rental.optLong("deposit") == 0
        && empty(rental, "returns") && empty(rental, "payments") && empty(rental, "refunds");
  }

  private static boolean empty(JSONObject rental, String key) {
    JSONArray entries = rental.optJSONArray(key);
    return entries == null || entries.length() == 0;
  }

  /**
   * Finds the non-cancelled rental with this id among `rentals.rows("rentals")`. It throws instead of
   * returning null, so callers inside save builders abort with the message.
   */
  private static JSONObject current(NativeRentals rentals, String id) {
    JSONArray all = rentals.rows("rentals");
    for (int i = 0; i < all.length(); i++) {
      JSONObject row = all.optJSONObject(i);
      if (row != null && id.equals(row.optString("id")) && !row.optBoolean("cancelled")) return row;
    }
    throw new IllegalArgumentException("El arriendo ya no está vigente. Actualiza los datos.");
  }

  /**
   * Used only for its check: it throws unless the event with `eventId` exists in the `key` ledger
   * and is not cancelled.
   */
  private static JSONObject activeEvent(JSONObject rental, String key, String eventId) {
    JSONArray all = rental.optJSONArray(key);
    for (int i = 0; all != null && i < all.length(); i++) {
      JSONObject event = all.optJSONObject(i);
      if (event != null && eventId.equals(event.optString("id")) && !event.optBoolean("cancelled")) return event;
    }
    throw new IllegalArgumentException("Este movimiento ya no está vigente. Actualiza los datos.");
  }

  /**
   * A null `event` means cancelling the whole delivery. Otherwise `key` names the ledger
   * (`refunds` or payments) whose entry is being annulled.
   */
  static void annul(NativeSales ui, NativeRentals rentals, JSONObject rental, String key, JSONObject event) {
    boolean delivery = event == null, deposit = "refunds".equals(key);
    String title = delivery ? "Anular entrega" : deposit ? "Anular devolución de garantía" : "Anular cobro";
    LinearLayout content = ui.col();
    ui.text(content, rental.optString("customer"), 19).setTypeface(null, Typeface.BOLD);
    if (delivery)
      ui.text(content, "La entrega quedará anulada en el historial y sus unidades se liberarán. "
          + "Si ya recibiste de vuelta los artículos, registra una devolución.", 14);
    else {
      ui.text(content, (deposit ? "Garantía devuelta: " : "Cobro: ") + ui.money(event.optLong("amount")), 18);
      ui.text(content, NativeStyle.date(event.optString("date")), 14);
      // Preview of the balance once this entry is annulled. With a total of 100000 and payments of
      // 60000 the balance is 40000, so annulling a 25000 payment shows 65000.
      long after = balance(rental, deposit) + event.optLong("amount");
      ui.text(content, (deposit ? "Garantía por devolver después: " : "Por cobrar después: ") + ui.money(after), 18);
      ui.text(content, "El movimiento queda marcado como anulado en el historial. Esta corrección no transfiere dinero.", 14);
    }
    EditText reason = NativeSimpleSupply.field(ui, content, "Motivo de anulación", 500);
    String rentalId = rental.optString("id");
    rentals.save(title, content, () -> {
      // The rental must still be active at confirmation time, and the reason is required for both
      // kinds of annulment.
      JSONObject current = current(rentals, rentalId);
      if (ui.value(reason).isEmpty())
        throw NativeSimpleSupply.invalid(reason, "Indica el motivo de anulación.");
      if (delivery) {
        // The cancellation conditions are checked again on the fresh row, since a payment or
        // return may have been recorded after the dialog opened.
        if (!canCancelDelivery(current))
          throw new IllegalArgumentException(
              "Solo puedes anular una entrega sin devoluciones, cobros ni garantía.");
        return rentals.op("cancel", rentalId).put("reason", ui.value(reason));
      }
      String eventId = event.getString("id");
      // The return value is ignored. The call only stops the save if the entry was already
      // annulled or removed.
      activeEvent(current, key, eventId);
      return rentals.op("annul", rentalId).put("reason", ui.value(reason)).put("ledger", key).put("eventId", eventId);
    });
    ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar anulación");
  }
}
