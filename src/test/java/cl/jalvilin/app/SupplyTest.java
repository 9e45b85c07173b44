package cl.jalvilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Abastecimientos jobs J26–J30b, run through the screens. */
public class SupplyTest extends AppCase {
  StockApi api;
  String company;
  static final String TODAY = LocalDate.now(SalesMath.ZONE).toString();

  void shop() throws Exception {
    company = company();
    SessionCookies cookies = new SessionCookies(new SecureSession(context()));
    cookies.restore(System.currentTimeMillis());
    api = MainActivity.apiFactory.apply(cookies);
  }

  /** A simple supply delivered today; extra adds or replaces fields of the operation. */
  void supply(long purchase, long total, JSONObject extra) throws Exception {
    JSONObject op = new JSONObject().put("action", "createSupply").put("saleId", UUID.randomUUID().toString()).put("customer", "Pesquera Austral")
        .put("date", TODAY).put("items", new JSONArray().put(new JSONObject().put("name", "Repuestos de motor").put("qty", 1).put("unit", "unidad").put("unitCost", purchase)))
        .put("purchaseMode", "simple").put("purchaseSupplier", "").put("purchaseDescription", "Repuestos de motor").put("purchaseReceipt", JSONObject.NULL)
        .put("total", total).put("invoiceNumber", "").put("paymentMethod", "otro");
    for (java.util.Iterator<String> keys = extra == null ? null : extra.keys(); keys != null && keys.hasNext(); ) { String key = keys.next(); op.put(key, extra.get(key)); }
    long version = api.request("GET", "/api/business", null, company).getLong("version");
    api.request("POST", "/api/sales", op.put("version", version), company);
  }

  /** Reloads what the api set up and opens the Abastecimientos section of Mis ventas. */
  void supplies() {
    see("Actualizar datos");
    tap("Actualizar datos");
    see("Mis ventas");
    tap("Mis ventas");
    tap("Abastecimientos");
    see("Historial de abastecimientos");
  }

  /** A save redraws Mis ventas on its inventory section (no sales here); back to Abastecimientos. */
  void back() {
    see("Cada venta cuenta");
    tap("Abastecimientos");
  }

  /** The n-th field (from 0) that a form labels with this description, in the topmost window. */
  EditText nth(String label, int n) {
    for (View v : views(roots().get(0)))
      if (v instanceof EditText e && label.contentEquals(nonNull(e.getContentDescription())) && n-- == 0) return e;
    fail("no field " + label + " #" + n);
    return null;
  }

  /** The document picker's or save dialog's answer as a content: Uri, which is all the app accepts. */
  void pick(File file) {
    Intent data = new Intent().setData(Uri.parse("content://t3.files" + file.getAbsolutePath()));
    Shadows.shadowOf((Activity) app).receiveResult(Shadows.shadowOf((Activity) app).getNextStartedActivity(), Activity.RESULT_OK, data);
    settle();
  }

  /** Serves the test's files under content://t3.files/<path>, as a document provider does. */
  public static class Provider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return uri.getPath().endsWith(".pdf") ? "application/pdf" : null; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {uri.getLastPathSegment()});
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  @Test public void simpleSupply() throws Exception {
    shop();
    supplies();
    see("Todavía no hay abastecimientos");
    tap("＋ Nuevo abastecimiento");
    type("Descripción de la compra", "Repuestos de motor");
    type("Total de compra en pesos", "100000");
    type("Total de venta en pesos", "140000");
    see("Resultado estimado: $40.000");
    tap("Registrar abastecimiento");
    see("Indica el cliente o embarcación.");
    type("Cliente o embarcación", "Pesquera Austral");
    tap("Registrar abastecimiento");
    back();
    see("Pesquera Austral");
    see("$140.000 · Sin seguimiento de cobro");
    see("Repuestos de motor × 1 unidad");
  }

  @Test public void purchaseReceipt() throws Exception {
    byte[] bytes = "%PDF-1.4\n% boleta de prueba\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    File receipt = new File(context().getCacheDir(), "boleta-mayo.pdf"), copy = new File(context().getCacheDir(), "copia.pdf");
    Files.write(receipt.toPath(), bytes);
    Robolectric.setupContentProvider(Provider.class, "t3.files");
    shop();
    supplies();
    tap("＋ Nuevo abastecimiento");
    tap("Adjuntar boleta o factura");
    pick(receipt);
    see("boleta-mayo.pdf · listo para guardar con el abastecimiento.");
    type("Cliente o embarcación", "Pesquera Austral");
    type("Total de compra en pesos", "100000");
    type("Total de venta en pesos", "140000");
    tap("Registrar abastecimiento");
    back();
    tap("Detalle y anulación");
    see("boleta-mayo.pdf");
    tap("Guardar comprobante de compra");
    pick(copy);
    for (int i = 0; i < 400 && !"Comprobante guardado".equals(ShadowToast.getTextOfLatestToast()); i++) { sleep(25); ShadowLooper.idleMainLooper(); }
    assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
  }

  @Test public void detailedSupply() throws Exception {
    shop();
    supplies();
    tap("＋ Nuevo abastecimiento");
    tap("Usar registro detallado por artículos");
    tap("Cambiar");
    type("Cliente o embarcación", "Pesquera Austral");
    nth("Artículo", 0).setText("Filtro de aceite");
    nth("Cantidad", 0).setText("2");
    nth("Costo unitario en pesos", 0).setText("15000");
    tap("＋ Agregar artículo");
    nth("Cantidad", 1).setText("3");
    nth("Costo unitario en pesos", 1).setText("8000");
    type("Total de venta en pesos", "80000");
    see("Resultado estimado: $26.000");
    tap("Registrar abastecimiento");
    see("Escribe el nombre del artículo.");
    nth("Artículo", 1).setText("Aceite 15W40");
    tap("Registrar abastecimiento");
    back();
    see("$80.000 · Sin seguimiento de cobro");
    tap("Detalle y anulación");
    see("Compra: $54.000");
    see("Artículos de la compra");
    see("Filtro de aceite\n2 unidad × $15.000\nCosto de esta línea: $30.000");
    see("Aceite 15W40\n3 unidad × $8.000\nCosto de esta línea: $24.000");
  }

  @Test public void supplyDetail() throws Exception {
    shop();
    supply(100000, 140000, new JSONObject().put("invoiceNumber", "F-200")
        .put("initialExpense", new JSONObject().put("id", UUID.randomUUID().toString()).put("description", "Flete a muelle").put("amount", 15000))
        .put("credit", new JSONObject().put("days", 30).put("issuedOn", TODAY)));
    supplies();
    see("$140.000 · Por cobrar");
    tap("Detalle y anulación");
    see("Compra: $100.000");
    see("Gastos asociados vigentes: $15.000");
    see("Venta de la entrega: $140.000");
    see("Resultado estimado: $25.000");
    see("Compra registrada por su total, sin desglose de artículos.");
    see("Factura: F-200");
    see("Vencimiento: " + SalesTest.day(LocalDate.now(SalesMath.ZONE).plusDays(30)));
    tap("Gastos asociados de la entrega");
    see("Flete a muelle");
    see("$15.000 · " + SalesTest.day(LocalDate.now(SalesMath.ZONE)) + " · Vigente");
  }

  @Test public void supplyExpense() throws Exception {
    shop();
    supply(100000, 140000, null);
    supplies();
    tap("Detalle y anulación");
    tap("Agregar gasto de la entrega");
    see("Resultado actual: $40.000");
    type("Monto en pesos", "15000");
    see("Resultado después del gasto: $25.000");
    tap("Registrar gasto asociado");
    see("Describe el gasto asociado.");
    type("Descripción del gasto", "Flete a muelle");
    tap("Registrar gasto asociado");
    back();
    tap("Detalle y anulación");
    see("Gastos asociados vigentes: $15.000");
    see("Resultado estimado: $25.000");
  }

  @Test public void cancelSupply() throws Exception {
    shop();
    supply(100000, 140000, null);
    supplies();
    tap("Detalle y anulación");
    tap("Anular abastecimiento");
    see("Al confirmar, este abastecimiento dejará de contar como venta.");
    tap("Confirmar anulación");
    see("Indica el motivo de la anulación.");
    type("Motivo de anulación del abastecimiento", "Entrega duplicada");
    tap("Confirmar anulación");
    back();
    see("$140.000 · Anulada");
    tap("Detalle y anulación");
    see("Abastecimiento anulado");
    see("Resultado: registro anulado");
    see("Motivo de anulación: Entrega duplicada");
  }
}
