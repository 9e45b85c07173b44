/*
 * Renders a quote to PDF on a background thread, then opens it in a viewer or offers it for
 * sharing. open and share both go through prepare, which uses the preparing flag so only one
 * render runs at a time. The result returns to the UI thread, which resets the flag and either
 * starts the intent or shows a toast.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

final class NativeQuoteFiles {
  private final Activity activity;
  private boolean preparing;

  NativeQuoteFiles(Activity activity) { this.activity = activity; }

  void open(JSONObject quote) { prepare(quote, false); }

  void share(JSONObject quote) { prepare(quote, true); }

  private void prepare(JSONObject quote, boolean share) {
    // While a render is running, further open or share requests are dropped without notice. The
    // flag is cleared only in the UI-thread callback.
    if (preparing) return;
    preparing = true;
    new Thread(() -> {
      Uri uri = null;
      try {
        // Any exception from rendering or from QuotePdfProvider.prepare becomes a null uri, which
        // shows the failure toast.
        uri = QuotePdfProvider.prepare(activity.getApplicationContext(), QuotePdf.reference(quote),
          QuotePdf.render(quote));
      } catch (Exception ignored) {
        uri = null;
      }
      Uri ready = uri;
      activity.runOnUiThread(() -> {
        preparing = false;
        // The flag is cleared before this check, so leaving the activity does not block later
        // requests.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (ready == null) {
          Toast.makeText(activity, "No se pudo generar el PDF. Vuelve a abrir la cotización e inténtalo de nuevo.", Toast.LENGTH_LONG).show();
          return;
        }
        try {
          activity.startActivity(intent(ready, share));
        } catch (ActivityNotFoundException error) {
          String message = share ? "No hay una app disponible para compartir el PDF." :
            "No hay un visor PDF instalado. Puedes usar Compartir PDF para enviarlo.";
          Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
      });
    }, "jalvilin-quote-pdf").start();
  }

  /**
   * The ClipData and read-grant flag let the receiving app read the content uri. Sharing wraps the
   * intent in a chooser.
   */
  static Intent intent(Uri uri, boolean share) {
    Intent intent = share ? new Intent(Intent.ACTION_SEND).setType("application/pdf")
      .putExtra(Intent.EXTRA_STREAM, uri) : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
    intent.setClipData(ClipData.newRawUri("Cotización JalviLin", uri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return share ? Intent.createChooser(intent, "Compartir cotización") : intent;
  }
}
