package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests' driver: the app under Robolectric against the stand-in server, set up as the start
 * sets it up; taps controls by their text, types into fields by their label, waits for the
 * background work and reads the screen's text. Data a job needs is set up through api; pickers and
 * save dialogs are answered with content: documents, as the app accepts only those.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppCase {
  static final LocalDate TODAY = LocalDate.now(SalesMath.ZONE);
  static StubServer server;
  ActivityController<MainActivity> controller;
  MainActivity app;
  String email, company, title;
  StockApi api;

  static Context context() { return RuntimeEnvironment.getApplication(); }

  /** Starts the stand-in server once and points MainActivity at it, as the start does. */
  static StubServer server() {
    try { if (server == null) server = StubServer.install(); } catch (Exception e) { throw new AssertionError(e); }
    return server;
  }

  /** Launches the app and lets its first screen settle. */
  MainActivity launch() {
    server();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
    settle();
    return app;
  }

  /** Closes the app and launches it again; Robolectric keeps a destroyed activity's dialogs showing, a phone drops them with the window. */
  void relaunch() {
    controller.pause().stop().destroy();
    for (Dialog left : ShadowDialog.getShownDialogs()) left.dismiss();
    launch();
  }

  /** A verified account, signed in through the app's own cookie store (kept in api), welcome slides seen. */
  StockApi account() throws Exception {
    server();
    email = "u" + System.nanoTime() + "@tienda.cl";
    api = MainActivity.apiFactory.apply(new SessionCookies(new SecureSession(context())));
    api.request("POST", "/api/auth/sign-up/email", new JSONObject().put("name", "Tienda").put("email", email).put("password", "clave-segura-1"), null);
    server.visit(server.lastLink());
    api.request("POST", "/api/auth/sign-in/email", new JSONObject().put("email", email).put("password", "clave-segura-1"), null);
    context().getSharedPreferences("native-intro", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit();
    return api;
  }

  /** An account with a prepared company (its id kept in company), and the app launched on it. */
  String company() throws Exception {
    company = account().request("GET", "/api/companies", null, null).getString("defaultCompanyId");
    post("/api/company-profile", new JSONObject().put("profile",
        new JSONObject().put("name", "Ferretería Sur").put("rut", "76.123.456-7").put("giro", "Ferretería").put("address", "Bories 100")
            .put("commune", "Punta Arenas").put("city", "Punta Arenas").put("phone", "+56 9 1234 5678").put("email", email)));
    launch();
    return company;
  }

  /** Sends an operation at the business's current version, as the app's forms do. */
  JSONObject post(String path, JSONObject body) throws Exception {
    return api.request("POST", path, body.put("version", api.request("GET", "/api/business", null, company).getLong("version")), company);
  }

  /** A product (unit "unidad" unless more name-value pairs say otherwise) added through the inventory API; returns its id. */
  String product(String name, long price, double stock, Object... more) throws Exception {
    JSONObject product = new JSONObject().put("name", name).put("price", price).put("stock", stock).put("unit", "unidad");
    for (int i = 0; i < more.length; i += 2) product.put((String) more[i], more[i + 1]);
    String id = UUID.randomUUID().toString();
    post("/api/inventory", new JSONObject().put("action", "upsert").put("productId", id).put("create", true).put("product", product));
    return id;
  }

  /** Replaces the company's state as another device would. */
  void store(JSONObject state) throws Exception {
    JSONObject business = api.request("GET", "/api/business", null, company);
    post("/api/business", new JSONObject().put("profile", business.get("profile")).put("state", state));
  }

  JSONObject state() throws Exception { return api.request("GET", "/api/business", null, company).getJSONObject("state"); }

  /** Appends these rows to the company's state under key, as the app's forms would. */
  void append(String key, JSONObject... rows) throws Exception {
    JSONObject state = state();
    for (JSONObject row : rows) state.append(key, row);
    store(state);
  }

  /** Idles the main looper and waits for the app's background work, until nothing changes. */
  void settle() {
    String before = null;
    for (int i = 0; i < 200; i++) {
      ShadowLooper.idleMainLooper();
      sleep(25);
      ShadowLooper.idleMainLooper();
      String now = screen();
      if (now.equals(before) && i > 2 && !spinning()) return;
      before = now;
    }
  }

  /** True while a loading spinner shows. */
  boolean spinning() {
    for (View root : roots()) for (View v : views(root)) if (v instanceof ProgressBar p && p.isIndeterminate()) return true;
    return false;
  }

  /** Waits until the screen shows the text, failing with what it shows instead. */
  void see(String text) {
    for (int i = 0; i < 400; i++) {
      ShadowLooper.idleMainLooper();
      if (screen().contains(text)) return;
      sleep(25);
    }
    fail("'" + text + "' not on screen:\n" + screen());
  }

  static void sleep(long millis) {
    try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  /** The roots a person sees: shown dialogs, topmost first, then the activity's window. */
  List<View> roots() {
    List<View> roots = new ArrayList<>();
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--)
      if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
    roots.add(app.getWindow().getDecorView());
    return roots;
  }

  static void collect(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    out.add(v);
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
  }

  List<View> views(View root) { List<View> out = new ArrayList<>(); collect(root, out); return out; }

  /** Every visible text, topmost window first, one a line. */
  String screen() {
    StringBuilder out = new StringBuilder();
    for (View root : roots())
      for (View v : views(root)) {
        if (v instanceof EditText e) out.append(e.getText()).append('\n');
        else if (v instanceof TextView t && t.getText().length() > 0) out.append(t.getText()).append('\n');
      }
    return out.toString();
  }

  /** The first view in the topmost window that has one, matching exactly before partly. */
  <T extends View> T find(Class<T> type, Predicate<T> exact, Predicate<T> partly) {
    for (Predicate<T> test : List.of(exact, partly))
      for (View root : roots())
        for (View v : views(root))
          if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
    fail(type.getSimpleName() + " not found on screen:\n" + screen());
    return null;
  }

  /** Waits until the text has left the screen (a form closes once its save is confirmed). */
  void gone(String text) {
    for (int i = 0; i < 400 && screen().contains(text); i++) { sleep(25); ShadowLooper.idleMainLooper(); }
    assertFalse(screen().contains(text));
  }

  /** Waits for the app's latest toast to say this. */
  void toast(String text) {
    for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) { sleep(25); ShadowLooper.idleMainLooper(); }
    assertEquals(text, ShadowToast.getTextOfLatestToast());
  }

  /** Taps the control that shows this text, then lets the app settle. */
  void tap(String text) {
    TextView v = find(TextView.class, t -> t.getText().toString().trim().equals(text) && t.isEnabled(), t -> t.getText().toString().contains(text) && t.isClickable());
    assertTrue("'" + text + "' is not clickable", v.performClick());
    settle();
  }

  /** The field a form labels with this text (its description, hint or the label just above it). */
  EditText field(String label) {
    for (View root : roots()) {
      View last = null;
      for (View v : views(root)) {
        if (v instanceof EditText e && (label.contentEquals(nonNull(e.getContentDescription())) || label.contentEquals(nonNull(e.getHint()))
            || (last instanceof TextView t && !(last instanceof EditText) && t.getText().toString().startsWith(label)))) return e;
        if (v instanceof TextView) last = v;
      }
    }
    fail("no field '" + label + "' on screen:\n" + screen());
    return null;
  }


  /** The button that shows exactly this text (a dialog's own buttons). */
  Button button(String text) { return find(Button.class, b -> b.getText().toString().equals(text), b -> false); }

  void press(String text) { assertTrue(button(text).performClick()); settle(); }

  /** The view whose spoken description is this text, else starts with it (icon buttons, whole rows, images). */
  View described(String text) {
    return find(View.class, v -> text.contentEquals(nonNull(v.getContentDescription())), v -> nonNull(v.getContentDescription()).toString().startsWith(text));
  }

  void touch(String description) { assertTrue(described(description).performClick()); settle(); }

  /** Taps the row of the shown list that contains the text. */
  void row(String text) {
    ListView list = find(ListView.class, l -> true, l -> true);
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) { list.performItemClick(null, i, i); settle(); return; }
    fail("no row '" + text + "'");
  }

  /** Reloads the business, so the app shows what the api set up. */
  void reload() { see("Actualizar datos"); tap("Actualizar datos"); }

  /** Opens a page of Más funciones. */
  void menu(String page) { see("Más funciones"); tap("Más funciones"); tap(page); }

  static CharSequence nonNull(CharSequence s) { return s == null ? "" : s; }

  void type(String label, String value) { field(label).setText(value); }

  /** Types into the n-th field (from 0) of the top window with this description. */
  void type(String label, int n, String value) {
    for (View v : views(roots().get(0)))
      if (v instanceof EditText e && label.contentEquals(nonNull(e.getContentDescription())) && n-- == 0) { e.setText(value); return; }
    fail("no field '" + label + "' on screen:\n" + screen());
  }

  /** Chooses an entry of the list that follows the label. */
  void choose(String label, String entry) {
    for (View root : roots()) {
      boolean after = false;
      for (View v : views(root)) {
        if (v instanceof TextView t && t.getText().toString().startsWith(label)) after = true;
        else if (after && v instanceof Spinner s) {
          Adapter a = s.getAdapter();
          for (int i = 0; i < a.getCount(); i++)
            if (String.valueOf(a.getItem(i)).contains(entry)) { s.setSelection(i); settle(); return; }
          fail("no entry '" + entry + "' in " + label);
        }
      }
    }
    fail("no list '" + label + "' on screen:\n" + screen());
  }

  void check(String text, boolean on) {
    find(CompoundButton.class, c -> c.getText().toString().equals(text), c -> c.getText().toString().contains(text)).setChecked(on);
    settle();
  }

  /** Waits for the app to start an activity with this request code (-1: a plain start); keeps a save dialog's suggested name in title. */
  Intent started(int request) {
    for (int i = 0; i < 400; i++) {
      ShadowLooper.idleMainLooper();
      IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
      if (next != null) {
        assertEquals(request, next.requestCode);
        title = next.intent.getStringExtra(Intent.EXTRA_TITLE);
        return next.intent;
      }
      sleep(25);
    }
    throw new AssertionError("nothing started for " + request + ":\n" + screen());
  }

  void reply(Intent request, Intent data) {
    shadowOf(app).receiveResult(request, Activity.RESULT_OK, data);
    settle();
  }

  /** Answers the picker or save dialog with these files as content: documents, several as one selection; returns its request. */
  Intent pick(int request, File... files) {
    Robolectric.setupContentProvider(Documents.class, "tests.documents");
    Intent asked = started(request), data = new Intent().setData(Documents.uri(files[0]));
    if (files.length > 1) data.setClipData(ClipData.newRawUri("", data.getData()));
    for (int i = 1; i < files.length; i++) data.getClipData().addItem(new ClipData.Item(Documents.uri(files[i])));
    reply(asked, data);
    return asked;
  }

  /** Answers the save dialog with a content: document and returns the bytes the app wrote into it. */
  byte[] save(int request) throws IOException {
    File file = File.createTempFile("guardado", null);
    pick(request, file);
    for (int i = 0; i < 400 && file.length() == 0; i++) { sleep(25); ShadowLooper.idleMainLooper(); }
    settle();
    return Files.readAllBytes(file.toPath());
  }

  /** A file of these bytes with this name, to offer in a picker. */
  static File file(String name, byte[] bytes) throws IOException {
    File file = new File(Files.createTempDirectory("docs").toFile(), name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** A small picture of one colour, JPEG for a .jpg name, else PNG. */
  static File image(String name, int color) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
    return file(name, out.toByteArray());
  }

  /** Serves the test's files as content://tests.documents/<path>, with name and type, as a document provider does. */
  public static class Documents extends ContentProvider {
    static Uri uri(File file) { return Uri.parse("content://tests.documents" + file.getAbsolutePath()); }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }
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
}
