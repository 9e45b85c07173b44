package cl.jalvilin.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tests' driver: the app under Robolectric against the stand-in server, set up as the start
 * sets it up; taps controls by their text, types into fields by their label, waits for the
 * background work and reads the screen's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppCase {
  static StubServer server;
  ActivityController<MainActivity> controller;
  MainActivity app;
  String email;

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

  /** A verified account, signed in through the app's own cookie store, welcome slides seen. */
  StockApi account() throws Exception {
    server();
    email = "u" + System.nanoTime() + "@tienda.cl";
    StockApi api = MainActivity.apiFactory.apply(new SessionCookies(new SecureSession(context())));
    api.request("POST", "/api/auth/sign-up/email", new JSONObject().put("name", "Tienda").put("email", email).put("password", "clave-segura-1"), null);
    server.visit(server.lastLink());
    api.request("POST", "/api/auth/sign-in/email", new JSONObject().put("email", email).put("password", "clave-segura-1"), null);
    context().getSharedPreferences("native-intro", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit();
    return api;
  }

  /** An account with a prepared company, and the app launched on it. */
  String company() throws Exception {
    StockApi api = account();
    String id = api.request("GET", "/api/companies", null, null).getString("defaultCompanyId");
    JSONObject business = api.request("GET", "/api/business", null, id);
    api.request("POST", "/api/company-profile", new JSONObject().put("version", business.getLong("version")).put("profile",
        new JSONObject().put("name", "Ferretería Sur").put("rut", "76.123.456-7").put("giro", "Ferretería").put("address", "Bories 100")
            .put("commune", "Punta Arenas").put("city", "Punta Arenas").put("phone", "+56 9 1234 5678").put("email", email)), id);
    launch();
    return id;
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

  static CharSequence nonNull(CharSequence s) { return s == null ? "" : s; }

  void type(String label, String value) { field(label).setText(value); }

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

  /** Answers the picker or save dialog the app started last with a file: Uri, as a person would. */
  void answer(int request, File file) {
    Intent data = new Intent().setData(Uri.fromFile(file));
    org.robolectric.Shadows.shadowOf((Activity) app).receiveResult(org.robolectric.Shadows.shadowOf((Activity) app).getNextStartedActivity(), Activity.RESULT_OK, data);
    settle();
  }
}
