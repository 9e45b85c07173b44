/*
 * Shows the latest feedback messages sent for the company that was selected when each load began.
 * Requests run on one background thread, and the cards are drawn on the UI thread. render builds
 * the section and starts the first load, and the refresh button repeats it. Each load increments
 * the shared generation counter, so only the newest request may touch the views, and only while it
 * is still for the same company and still attached. destroy also increments the counter and stops
 * the worker, so any pending result is dropped.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders only the current company's recent feedback, without mutating it. */
final class NativeFeedbackHistory {
  private final Activity activity;
  private final NativeSales ui;
  /**
   * A single thread runs requests one at a time, in the order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Every load and destroy increment this; the UI thread reads it to tell whether a finished
   * request is still the newest one.
   */
  private int generation;

  NativeFeedbackHistory(Activity activity, NativeSales ui) {
    this.activity = activity;
    this.ui = ui;
  }

  void destroy() {
    generation++;
    worker.shutdownNow();
  }

  void render(LinearLayout page) {
    LinearLayout section = NativeSimpleSupply.section(ui, page, "Mis mensajes");
    ui.text(
            section,
            "Últimos 10 mensajes enviados desde esta empresa.",
            14)
        .setTextColor(Color.rgb(102, 120, 141));
    TextView status = ui.text(section, "", 14);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout list = ui.col();
    section.addView(list);
    // The no-op action is replaced on the next line, because the listener needs the button itself
    // so it can disable it during a load.
    Button refresh = ui.button(section, "Actualizar historial", false, () -> {});
    refresh.setOnClickListener(view -> load(section, status, list, refresh));
    load(section, status, list, refresh);
  }

  private void load(
      LinearLayout section, TextView status, LinearLayout list, Button refresh) {
    // Captured before the request so the callback can later compare it with the counter; the
    // company is captured too and sent with the request.
    int requestId = ++generation;
    String company = ui.company();
    refresh.setEnabled(false);
    status.setText("Consultando mensajes…");
    worker.execute(
        () -> {
          JSONArray messages = null;
          Exception failure = null;
          try {
            JSONObject response = ui.call("GET", "/api/feedback", null, company);
            messages = response.getJSONArray("messages");
          } catch (Exception error) {
            failure = error;
          }
          JSONArray loaded = messages;
          Exception result = failure;
          activity.runOnUiThread(
              () -> {
                // Ignore stale responses from an older request, another company or a detached view.
                if (activity.isDestroyed()
                    || requestId != generation
                    || !ui.company().equals(company)
                    || !section.isAttachedToWindow()) {
                  return;
                }
                refresh.setEnabled(true);
                // A 401 hands control to ui.expired and leaves the status text unchanged. Any
                // other failure keeps the list already shown and only reports the error.
                if (result != null) {
                  if (result instanceof StockApi.Failure
                      && ((StockApi.Failure) result).status == 401) {
                    ui.expired();
                    return;
                  }
                  status.setText(
                      "No se pudo cargar el historial. Puedes volver a intentarlo.");
                  return;
                }
                // Old cards are removed only after new data has arrived.
                list.removeAllViews();
                if (loaded.length() == 0) {
                  status.setText("Todavía no has enviado mensajes desde esta empresa.");
                  return;
                }
                status.setText("");
                // At most ten cards are drawn even if more arrive, and null entries are skipped,
                // so fewer may appear.
                for (int i = 0; i < Math.min(10, loaded.length()); i++) {
                  JSONObject item = loaded.optJSONObject(i);
                  if (item != null) showMessage(list, item);
                }
              });
        });
  }

  /**
   * The ticket is SE- plus the id's first eight characters in upper case, e.g. id abc123def456
   * becomes SE-ABC123DE; an empty id gives the pending label. Any kind other than problem is shown
   * as a suggestion, and the meta line drops the separator when the formatted date is empty.
   */
  private void showMessage(LinearLayout list, JSONObject item) {
    String id = item.optString("id");
    String ticket =
        id.isEmpty()
            ? "Referencia pendiente"
            : "SE-" + id.substring(0, Math.min(8, id.length())).toUpperCase(Locale.ROOT);
    LinearLayout card = NativeSimpleSupply.section(ui, list, ticket);
    String kind =
        "problem".equals(item.optString("kind")) ? "Problema" : "Sugerencia";
    String created = NativeStyle.date(item.optString("created_at"));
    TextView meta = ui.text(card, created.isEmpty() ? kind : kind + " · " + created, 13);
    meta.setTextColor(Color.rgb(102, 120, 141));
    ui.text(
            card,
            stateLabel(item.optString("status", "received")),
            14)
        .setTextColor(Color.rgb(36, 87, 167));
    String message = item.optString("message");
    TextView body = ui.text(card, message, 15);
    body.setMaxLines(3);
    body.setEllipsize(TextUtils.TruncateAt.END);
    if (!message.isEmpty()) {
      Button read = ui.button(card, "Leer mensaje", false, () -> {});
      read.setContentDescription("Leer mensaje " + ticket);
      read.setOnClickListener(
          view -> {
            // True when the body is currently collapsed at three lines, so this click expands it;
            // the label and content description switch along with it.
            boolean expand = body.getMaxLines() == 3;
            body.setMaxLines(expand ? Integer.MAX_VALUE : 3);
            read.setText(expand ? "Mostrar menos" : "Leer mensaje");
            read.setContentDescription(
                (expand ? "Mostrar menos " : "Leer mensaje ") + ticket);
          });
    }
  }

  /**
   * Unknown statuses fall back to the unconfirmed label. A missing status arrives here as
   * received, because that is the optString default.
   */
  private String stateLabel(String value) {
    switch (value) {
      case "received":
        return "Recibido";
      case "reviewing":
        return "En revisión";
      case "resolved":
        return "Resuelto";
      default:
        return "Estado sin confirmar";
    }
  }
}
