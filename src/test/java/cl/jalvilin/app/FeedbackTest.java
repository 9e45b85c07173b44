/*
 * Covers the help and suggestions screen: a comment is validated and sent, and past messages are
 * listed from the server newest first with bodies that can be expanded.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class FeedbackTest extends AppCase {
  /**
   * Opens the screen for a fresh company and returns the company id for API checks.
   */
  String open() throws Exception {
    company();
    touch("Configuración y cuenta");
    tap("Ayuda y sugerencias");
    return company;
  }

  @Test public void sendFeedback() throws Exception {
    String id = open();
    type("Tu comentario", "Falla");
    tap("Enviar comentario");
    // Five characters is below the 10-character minimum.
    see("Escribe al menos 10 caracteres.");
    tap("Entendido");
    choose("Ayúdanos", "Informar un error");
    type("Tu comentario", "El total no cambia al aplicar un descuento.");
    tap("Enviar comentario");
    see("Gracias por ayudarnos");
    JSONObject sent = api.request("GET", "/api/feedback", null, id).getJSONArray("messages").getJSONObject(0);
    see("Comentario recibido. Referencia: " + sent.getString("reference"));
    assertEquals("problem", sent.getString("kind"));
    // App and Android details are appended to the message after a blank line.
    assertTrue(sent.getString("message"), sent.getString("message").startsWith("El total no cambia al aplicar un descuento.\n\nApp: 1.0.0-beta.83 · Android "));
  }

  @Test public void pastMessages() throws Exception {
    String id = open();
    see("Todavía no has enviado mensajes desde esta empresa.");
    String text = "Sería útil poder ordenar el inventario por categoría y por precio de venta.";
    api.request("POST", "/api/feedback", new JSONObject().put("id", "abcdef12-0000").put("kind", "suggestion").put("section", "Android beta").put("message", text), id);
    api.request("POST", "/api/feedback", new JSONObject().put("id", "99aa0000-1111").put("kind", "problem").put("section", "Android beta").put("message", "No abre el informe mensual."), id);
    tap("Actualizar historial");
    // A reference is SE- followed by the first eight characters of the id in upper case, so
    // abcdef12-0000 shows as SE-ABCDEF12.
    see("SE-99AA0000");
    String shown = screen();
    // The message posted later is listed first.
    assertTrue(shown, shown.indexOf("SE-99AA0000\nProblema · ") < shown.indexOf("SE-ABCDEF12\nSugerencia · "));
    see("Recibido\n" + text);
    TextView body = find(TextView.class, t -> t.getText().toString().equals(text), t -> false);
    // Bodies start clipped to three lines and open fully when touched.
    assertEquals(3, body.getMaxLines());
    touch("Leer mensaje SE-ABCDEF12");
    assertEquals(Integer.MAX_VALUE, body.getMaxLines());
  }
}
