/*
 * Checks quotes: listing with status filters and search, the editor's totals and validation,
 * editing and duplicating, and PDF output. The PDF is served through QuotePdfProvider, which is
 * also exercised directly. The `quote` helper builds stored quote JSON that is appended to company
 * data, and `openQuotes` reloads it into the screen.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class QuoteTest extends AppCase {
  /**
   * Always applies a 10% discount, with integer division on the subtotal. For 4 × 12000 = 48000
   * the discount is 4800 and the total is 43200.
   */
  static JSONObject quote(int number, String customer, String item, int qty, long price, LocalDate validUntil, String status) throws Exception {
    long subtotal = qty * price, discount = subtotal / 10;
    return new JSONObject().put("id", "q" + number).put("number", number).put("customer", customer).put("contact", "").put("notes", "")
        .put("issuedOn", TODAY.minusDays(20).toString()).put("validUntil", validUntil.toString()).put("status", status).put("updatedAt", "2026-01-01T00:00:00Z")
        .put("items", new JSONArray().put(new JSONObject().put("productId", "").put("name", item).put("qty", qty).put("unit", "unidad").put("price", price)))
        .put("issuer", new JSONObject().put("name", "Ferretería Sur").put("rut", "76.123.456-7").put("address", "Bories 100"))
        .put("discountPercent", 10).put("subtotal", subtotal).put("discountAmount", discount).put("total", subtotal - discount);
  }

  /**
   * Reloads first so quotes just appended to company data are shown.
   */
  void openQuotes() {
    reload();
    menu("Cotizaciones");
  }

  static String read(Uri uri) throws Exception {
    // ISO-8859-1 maps each byte to one char, so raw PDF bytes survive and Latin-1 text such as
    // "Cotización" can be matched.
    try (InputStream in = context().getContentResolver().openInputStream(uri)) { return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1); }
  }

  @Test public void browseQuotes() throws Exception {
    company();
    append("quotes", quote(1, "Constructora Austral", "Martillo", 3, 8000, TODAY.minusDays(1), "draft"),
        quote(2, "Hotel Cabo de Hornos", "Pintura", 4, 12000, TODAY, "sent"),
        quote(3, "Colegio Británico", "Clavos", 10, 1500, TODAY.minusDays(5), "accepted"));
    openQuotes();
    // The list runs from the highest number down. The accepted quote past its validity still shows
    // "Aceptada", not "Vencida".
    see("Mostrando 3 de 3 cotizaciones\nCOT-00003\nColegio Británico\nAceptada");
    // A quote valid until today is not expired.
    see("COT-00002\nHotel Cabo de Hornos\nEnviada\nVálida hasta " + NativeStyle.date(TODAY.toString()) + "\n$43.200");
    // A draft whose validity ended yesterday shows as expired.
    see("COT-00001\nConstructora Austral\nVencida");
    choose("Estado", "Vencidas");
    see("Mostrando 1 de 1 cotizaciones\nCOT-00001");
    choose("Estado", "Todos");
    type("Buscar cotizaciones", "pintura");
    see("Mostrando 1 de 1 cotizaciones\nCOT-00002");
    // Search also matches the quote number, ignoring case.
    type("Buscar cotizaciones", "cot-00003");
    see("Mostrando 1 de 1 cotizaciones\nCOT-00003");
    tap("Ver cotización");
    // 10 × 1500 = 15000, less 10% (1500), gives 13500.
    see("Clavos\n10 unidad × $1.500\nImporte: $15.000");
    see("Descuento (10%): $1.500\nTotal CLP: $13.500");
  }

  @Test public void createEditOrDuplicateQuote() throws Exception {
    company();
    product("Martillo", 8000, 10, "cost", 5000);
    openQuotes();
    see("Todavía no hay cotizaciones guardadas.");
    tap("Nueva cotización");
    type("Cliente", "Constructora Austral");
    tap("Agregar producto del inventario");
    row("Martillo");
    type("Cantidad", 0, "3");
    tap("Agregar concepto libre");
    type("Descripción", 1, "Instalación");
    type("Precio unitario (CLP)", 1, "15000");
    // Three decimals are flagged while typing, and the save is refused with the range rule.
    type("Descuento (%)", "5.125");
    see("Revisa el porcentaje de descuento.");
    tap("Guardar cotización");
    see("Usa un descuento entre 0 y 100, con hasta dos decimales.");
    type("Descuento (%)", "10");
    // 3 × 8000 + 15000 = 39000, and after 10% off the total is 35100.
    see("Subtotal: $39.000");
    see("Total CLP: $35.100");
    tap("Guardar cotización");
    see("Mostrando 1 de 1 cotizaciones\nCOT-00001\nConstructora Austral\nBorrador");
    see("$35.100");
    tap("Ver cotización");
    see("Martillo\n3 unidad × $8.000\nImporte: $24.000\nInstalación\n1 unidad × $15.000");
    tap("Editar cotización");
    choose("Estado de la cotización", "Enviada");
    tap("Guardar cotización");
    see("COT-00001\nConstructora Austral\nEnviada");
    tap("Ver cotización");
    // The copy takes the next number, COT-00002, while COT-00001 keeps its "Enviada" status.
    tap("Duplicar cotización");
    see("La copia parte como borrador con fechas nuevas.");
    tap("Guardar cotización");
    see("Mostrando 2 de 2 cotizaciones\nCOT-00002\nConstructora Austral\nBorrador");
    see("COT-00001\nConstructora Austral\nEnviada");
  }

  @Test public void openOrShareQuotePdf() throws Exception {
    company();
    append("quotes", quote(1, "Constructora Austral", "Martillo", 3, 8000, TODAY.plusDays(15), "sent"));
    openQuotes();
    tap("Ver cotización");
    tap("Abrir PDF");
    // Opening passes a read-granted content URI from the quote-pdfs authority to a PDF viewer.
    Intent view = started(-1);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("cl.jalvilin.app.quote-pdfs", view.getData().getAuthority());
    String pdf = read(view.getData());
    assertTrue(pdf.startsWith("%PDF-"));
    assertTrue(pdf.trim().endsWith("%%EOF"));
    assertTrue(pdf.contains("Cotizaci\u00f3n COT-00001"));
    assertTrue(pdf.contains("Ferreter\u00eda Sur"));
    assertTrue(pdf.contains("Constructora Austral"));
    // 3 × 8000 = 24000, less 10% (2400), gives 21600.
    assertTrue(pdf.contains("Total CLP: $21.600"));
    tap("Compartir PDF");
    // Sharing wraps a send intent in a chooser.
    Intent chooser = started(-1);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // Sharing prepares a separate URI rather than reusing the one opened for viewing.
    assertNotEquals(view.getData(), shared);
    assertEquals("application/pdf", context().getContentResolver().getType(shared));
    try (Cursor cursor = context().getContentResolver().query(shared, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("JalviLin-COT-00001.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    }
    assertTrue(read(shared).contains("Total CLP: $21.600"));
  }

  @Test public void quoteEditorChecks() throws Exception {
    company();
    openQuotes();
    tap("Nueva cotización");
    tap("Guardar cotización");
    see("Indica el nombre del cliente.");
    type("Cliente", "Hotel Cabo de Hornos");
    tap("Guardar cotización");
    see("Agrega al menos un producto o concepto.");
    tap("Agregar concepto libre");
    type("Descripción", "Pintura");
    // 1.5 is not a valid amount for the default "unidad" unit, so no total is shown and saving is
    // refused.
    type("Cantidad", "1.5");
    type("Precio unitario (CLP)", "12000");
    see("Completa los productos o conceptos para ver el total.");
    tap("Guardar cotización");
    see("Ingresa una cantidad positiva válida para esta unidad.");
    // The same 1.5 is valid in litres: 1.5 × 12000 = 18000.
    choose("Unidad", "litro");
    see("Total CLP: $18.000");
  }

  @Test public void pdfProviderServesOnlyWhatPrepareWrote() throws Exception {
    QuotePdfProvider provider = Robolectric.setupContentProvider(QuotePdfProvider.class, "cl.jalvilin.app.quote-pdfs");
    // `prepare` stores the bytes and returns a URI whose first path segment is a per-file token
    // folder.
    Uri uri = QuotePdfProvider.prepare(context(), "COT-00042", "%PDF-1.4 x".getBytes(StandardCharsets.ISO_8859_1));
    String token = uri.getPathSegments().get(0);
    assertEquals("%PDF-1.4 x", read(uri));
    // Getting the type fails for a wrong file prefix, a wrong quote number, a parent-directory
    // path and an extra path segment.
    for (String path : new String[] {token + "/Otra-COT-00042.pdf", token + "/JalviLin-COT-0042.pdf", "../JalviLin-COT-00042.pdf", token + "/x/JalviLin-COT-00042.pdf"})
      assertThrows(IllegalArgumentException.class, () -> provider.getType(uri.buildUpon().path(path).build()));
    // Opening in write mode is refused, and delete is unsupported.
    assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "w"));
    assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
    File folder = new File(context().getCacheDir(), "quote-pdfs/" + token);
    // Ages the token folder to 25 hours so that the next `prepare` call removes it.
    assertTrue(folder.setLastModified(System.currentTimeMillis() - 25 * 3600_000L));
    Uri fresh = QuotePdfProvider.prepare(context(), "COT-00043", new byte[] {1});
    assertFalse(folder.exists());
    // A removed file yields an empty cursor rather than an error.
    try (Cursor gone = provider.query(uri, null, null, null, null)) { assertEquals(0, gone.getCount()); }
    // The second column holds the size in bytes, 1 for the single byte written.
    try (Cursor kept = provider.query(fresh, null, null, null, null)) { assertTrue(kept.moveToFirst()); assertEquals(1, kept.getLong(1)); }
  }
}
