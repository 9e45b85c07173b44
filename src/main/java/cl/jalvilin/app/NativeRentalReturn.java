/*
 * Records returned rental units and frees units that were held for review. `open` builds one card
 * per rental item that still has units out, with two count fields each: units back in stock
 * (`good`) and units sent to review (`repair`). It collects these cards as `Line` records and
 * turns them into a `return` operation through `rentals.save`. `release` moves reviewed units back to
 * available, working from the counts in `rentals.availability`. Both forms show live previews through
 * `units`, and at save time they validate again through `checked` against freshly read data
 * (`find`, `pending`, a new `availability` call).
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRentalReturn {
  /**
   * Cap passed to `rentals.integer` for every unit count parsed in this class.
   */
  private static final int MAX_UNITS = 1_000_000;

  static void open(Activity activity, NativeSales ui, NativeRentals rentals, JSONObject rental) {
    String id = rental.optString("id");
    LocalDate start = SalesMath.day(rental.optString("start")), today = LocalDate.now(SalesMath.ZONE);
    // Returns can only be recorded for a non-cancelled rental whose start date parses and is not
    // after today.
    if (start == null || start.isAfter(today) || rental.optBoolean("cancelled")) {
      message(activity, "Revisa la fecha y el estado del arriendo antes de registrar una devolución.");
      return;
    }
    LinearLayout content = ui.col();
    ui.text(content, rental.optString("customer"), 19).setTypeface(null, Typeface.BOLD);
    ui.text(content, "Registra solo lo que recibiste en esta devolución. Puedes devolver una parte ahora y el resto "
        + "después.", 14);
    // Shared mutable holder for the chosen date, read later by the save builder. It starts at
    // today.
    LocalDate[] selected = {today};
    Button pickDate = ui.button(content, "Fecha de devolución · " + NativeStyle.date(today.toString()), false, () -> {});
    pickDate.setOnClickListener(v -> {
      DatePickerDialog picker = new DatePickerDialog(activity, (date, y, m, d) -> {
        selected[0] = LocalDate.of(y, m + 1, d);
        pickDate.setText("Fecha de devolución · " + NativeStyle.date(selected[0].toString()));
      }, selected[0].getYear(), selected[0].getMonthValue() - 1, selected[0].getDayOfMonth());
      ZoneId zone = ZoneId.systemDefault();
      picker.getDatePicker().setMinDate(start.atStartOfDay(zone).toInstant().toEpochMilli());
      picker.getDatePicker().setMaxDate(
          LocalDate.now(SalesMath.ZONE).atTime(23, 59).atZone(zone).toInstant().toEpochMilli());
      picker.show();
    });
    List<Line> lines = new ArrayList<>();
    JSONArray items = rental.optJSONArray("items");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      String itemId = item.optString("itemId");
      // Units still out are the ordered quantity minus what `NativeRentals.returned` reports, and
      // items with none left get no card. This snapshot is used only for the preview, because the
      // save recomputes it through `pending`.
      int pending = item.optInt("qty") - NativeRentals.returned(rental, itemId, false);
      if (pending <= 0) continue;
      LinearLayout card = NativeSimpleSupply.section(ui, content, item.optString("name", "Artículo"));
      String code = item.optString("code");
      if (!code.isEmpty()) ui.text(card, code, 13);
      ui.text(card, "Pendientes de recibir: " + pending, 15);
      EditText good = ui.field(card, "Vuelven disponibles", "", true),
          repair = ui.field(card, "Pasan a revisión", "", true);
      good.setContentDescription("Vuelven disponibles · " + item.optString("name"));
      repair.setContentDescription("Pasan a revisión · " + item.optString("name"));
      TextView remaining = ui.text(card, "", 15);
      remaining.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      Runnable refresh = () -> {
        try {
          // Blank fields count as 0. For example, with 5 pending, 3 good and 1 in review the card
          // shows 1 left. With 4 good and 2 in review the value is -1, which switches to the
          // warning text and red colour. Non-integer input is caught below.
          long value = pending - units(ui, rentals, good, true) - units(ui, rentals, repair, true);
          remaining.setText(value >= 0 ? "Quedan por devolver: " + value
              : "La suma supera las unidades pendientes.");
          remaining.setTextColor(value >= 0 ? 0xff203650 : 0xffaa3030);
        } catch (IllegalArgumentException invalid) {
          remaining.setText("Revisa las cantidades. Usa números enteros.");
        }
      };
      NativeSimpleSupply.watch(good, refresh);
      NativeSimpleSupply.watch(repair, refresh);
      // Runs once so the card shows its count before anything is typed.
      refresh.run();
      lines.add(new Line(itemId, good, repair));
    }
    // When every item is fully returned no form is shown. The built column is simply dropped.
    if (lines.isEmpty()) {
      message(activity, "Este arriendo ya no tiene unidades pendientes de devolución.");
      return;
    }
    ui.text(content, "Las unidades en revisión quedan bloqueadas para nuevos arriendos y, si son de inventario compartido, "
        + "también para venta.", 14);
    EditText notes = NativeSimpleSupply.field(ui, content, "Observaciones · opcional", 500);
    String clientRequest = UUID.randomUUID().toString();
    rentals.save("Registrar devolución", content, () -> {
      // The date is checked against a fresh "today", since the picker bounds were set when it was
      // opened.
      if (selected[0].isBefore(start) || selected[0].isAfter(LocalDate.now(SalesMath.ZONE)))
        throw new IllegalArgumentException("La fecha debe estar entre la entrega y hoy.");
      JSONObject current = find(rentals, id);
      if (current == null || current.optBoolean("cancelled"))
        throw new IllegalArgumentException("Este arriendo ya no está vigente. Actualiza los datos.");
      JSONArray body = new JSONArray();
      for (Line line : lines) {
        // `checked` reports an unparseable value on its own field. Lines where both counts are
        // zero are skipped, so partial returns only send the items the user filled in.
        long good = checked(ui, rentals, line.good(), true), repair = checked(ui, rentals, line.repair(), true),
            total = good + repair;
        if (total == 0) continue;
        // Pending units are recomputed from the reread rental. The error goes on the good field
        // when that alone is too large, otherwise on the review field. For example, with 4
        // pending, good 3 plus review 2 gives 5, which is reported on the review field.
        long pendingLine = pending(current, line.id());
        if (good > pendingLine)
          throw NativeSimpleSupply.invalid(line.good(), "La cantidad supera las unidades pendientes.");
        if (total > pendingLine)
          throw NativeSimpleSupply.invalid(line.repair(), "La suma supera las unidades pendientes.");
        body.put(new JSONObject().put("itemId", line.id()).put("good", good).put("repair", repair));
      }
      if (body.length() == 0) throw new IllegalArgumentException("Ingresa al menos una unidad recibida.");
      return rentals.op("return", id).put("eventId", clientRequest).put("date", selected[0].toString())
          .put("notes", ui.value(notes)).put("items", body);
    });
    ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar devolución");
  }

  /**
   * `rentals.availability(id)` is read here with index 0 as available and index 2 as units in review, as
   * the labels below show. A snapshot taken at open drives the preview.
   */
  static void release(Activity activity, NativeSales ui, NativeRentals rentals, JSONObject item) {
    String id = item.optString("id");
    int[] current = rentals.availability(id);
    if (current[2] <= 0) {
      message(activity, "Este artículo ya no tiene unidades en revisión.");
      return;
    }
    LinearLayout content = ui.col();
    ui.text(content, item.optString("name"), 19).setTypeface(null, Typeface.BOLD);
    ui.text(content, "En revisión: " + current[2] + " · Disponibles: " + current[0], 17);
    ui.text(content, "Habilita las unidades que ya revisaste y están listas para volver a usarse.", 14);
    EditText quantity = ui.field(content, "Unidades que vuelven disponibles", "", true);
    EditText reason = NativeSimpleSupply.field(ui, content, "Motivo de habilitación", 500);
    TextView summary = ui.text(content, "", 15);
    summary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    Runnable refresh = () -> {
      try {
        long value = units(ui, rentals, quantity, true);
        // Preview: with 6 available and 3 in review, entering 2 shows 8 available and 1 in review.
        // Anything above 3 or non-numeric shows the hint.
        if (value > current[2]) throw new IllegalArgumentException();
        summary.setText("Disponibles después: " + (current[0] + value) + " · En revisión: "
            + (current[2] - value));
      } catch (IllegalArgumentException invalid) {
        summary.setText("Indica una cantidad entera dentro de las unidades en revisión.");
      }
    };
    NativeSimpleSupply.watch(quantity, refresh);
    refresh.run();
    String clientRequest = UUID.randomUUID().toString();
    rentals.save("Habilitar unidades revisadas", content, () -> {
      // Here an empty field is an error (`allowEmpty` false), and the limit comes from a new
      // `availability` call in case other changes landed meanwhile.
      long value = checked(ui, rentals, quantity, false);
      if (value <= 0 || value > rentals.availability(id)[2])
        throw NativeSimpleSupply.invalid(quantity, "Indica una cantidad entre 1 y las unidades en revisión.");
      if (ui.value(reason).isEmpty())
        throw NativeSimpleSupply.invalid(reason, "Indica el motivo de habilitación.");
      return new JSONObject().put("action", "release").put("itemId", id).put("eventId", clientRequest)
          .put("date", rentals.today()).put("notes", ui.value(reason)).put("qty", value);
    });
    ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar habilitación");
  }

  /**
   * Unlike `NativeRentalMoney.current`, this returns cancelled rows too and returns null when the
   * id is missing. The caller handles both cases.
   */
  private static JSONObject find(NativeRentals rentals, String id) {
    JSONArray all = rentals.rows("rentals");
    for (int i = 0; i < all.length(); i++) {
      JSONObject row = all.optJSONObject(i);
      if (row != null && id.equals(row.optString("id"))) return row;
    }
    return null;
  }

  /**
   * Gives 0 for an item no longer on the rental, so any nonzero count for it fails the pending
   * check. The result is floored at zero.
   */
  private static int pending(JSONObject rental, String id) {
    JSONArray items = rental.optJSONArray("items");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null && id.equals(item.optString("itemId"))) {
        int total = item.optInt("qty"), done = NativeRentals.returned(rental, id, false);
        return Math.max(0, total - done);
      }
    }
    return 0;
  }

  /**
   * Treats a blank field as 0 only when `allowEmpty` is set. Otherwise parsing is left to
   * `rentals.integer`, whose `IllegalArgumentException` propagates.
   */
  private static long units(NativeSales ui, NativeRentals rentals, EditText value, boolean allowEmpty) {
    if (allowEmpty && ui.value(value).isEmpty()) return 0;
    return rentals.integer(value, MAX_UNITS);
  }

  /**
   * Same as `units`, but converts a parse failure into a field-targeted error through
   * `NativeSimpleSupply.invalid`.
   */
  private static long checked(NativeSales ui, NativeRentals rentals, EditText value, boolean allowEmpty) {
    try {
      return units(ui, rentals, value, allowEmpty);
    } catch (IllegalArgumentException invalid) {
      throw NativeSimpleSupply.invalid(value, "Ingresa una cantidad entera válida.");
    }
  }

  private static void message(Activity activity, String text) {
    new AlertDialog.Builder(activity).setMessage(text).setPositiveButton("Entendido", null).show();
  }

  /**
   * Ties a rental item id to the two input fields of its card, so the save builder can read them
   * after the dialog is shown.
   */
  private record Line(String id, EditText good, EditText repair) {}
}
