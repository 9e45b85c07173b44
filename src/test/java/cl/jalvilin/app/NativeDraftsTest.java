/*
 * Unit tests for NativeDrafts, the storage of form drafts on the phone in the SharedPreferences
 * file "native-form-drafts". Each test binds an editor to a form with two fields, edits them, and
 * then calls flush, close, saved or a banner button. It checks the stored entries and the banner
 * that the editor puts first in the form. The cases cover recovery, unchanged and anonymous forms,
 * a target that changed, and conflicting, expired or malformed entries.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeDraftsTest {
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * The same file the editor writes to; the tests read and write it directly to check or plant
   * entries.
   */
  final SharedPreferences prefs = context.getSharedPreferences("native-form-drafts", Context.MODE_PRIVATE);
  LinearLayout form; EditText name, price;

  /** A product form bound to a fresh editor, as NativeInventory.edit binds its own. */
  NativeDrafts.Editor open(String role, String revision, JSONArray conflicts) {
    form = new LinearLayout(context); name = new EditText(context); price = new EditText(context);
    form.addView(name); form.addView(price);
    NativeDrafts.Editor draft = new NativeDrafts(context).open(role, "empresa", "product", "new", revision, conflicts);
    // The snapshot callback stores the name and price as "fields", and the restore callback writes
    // that array back into them.
    draft.bind(form, () -> new JSONObject().put("fields", NativeDrafts.fields(name, price)), saved -> NativeDrafts.restoreFields(saved.optJSONArray("fields"), name, price));
    draft.watch(name, price);
    return draft;
  }

  /**
   * Collects the text of visible TextViews in depth-first order, each followed by a newline;
   * buttons count as TextViews, edit boxes are skipped, and a hidden subtree adds nothing.
   */
  String text(View v) {
    if (v.getVisibility() != View.VISIBLE) return "";
    String out = v instanceof TextView t && !(v instanceof EditText) ? t.getText() + "\n" : "";
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) out += text(g.getChildAt(i));
    return out;
  }

  /**
   * Clicks every button in the subtree whose label matches, not just the first one.
   */
  void press(View v, String label) {
    if (v instanceof Button b && b.getText().toString().equals(label)) b.performClick();
    else if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) press(g.getChildAt(i), label);
  }

  @Test public void savesRecoversAndClearsADraft() throws Exception {
    NativeDrafts.Editor first = open("cuenta", "", new JSONArray());
    name.setText("Pala");
    first.close();
    // Child 0 is the banner that bind inserts ahead of the two fields.
    assertEquals("Borrador guardado en este teléfono por 7 días.\nDescartar borrador\n", text(form.getChildAt(0)));
    name.setText("Pala grande");
    first.flush();
    // Later edits after close are not stored: the quoted "\"Pala\"" only matches the exact earlier
    // value, not "Pala grande".
    assertTrue(prefs.getAll().values().iterator().next().toString().contains("\"Pala\""));

    NativeDrafts.Editor second = open("cuenta", "", new JSONArray());
    assertEquals("Hay un borrador guardado en este teléfono.\nRecuperar borrador\nDescartar borrador\n", text(form.getChildAt(0)));
    // A new editor that finds a draft refuses to proceed until that draft is recovered or
    // discarded.
    assertEquals("Recupera o descarta el borrador antes de guardar.", assertThrows(IllegalArgumentException.class, second::requireChoice).getMessage());
    // Flushing a new edit before choosing leaves the stored draft unchanged, so recovering it sets
    // price back to empty.
    price.setText("4500");
    second.flush();
    press(form, "Recuperar borrador");
    assertEquals("Pala", name.getText().toString());
    assertEquals("", price.getText().toString());
    // The recovered editor takes over the operation id of the stored draft.
    assertEquals(first.operationId(), second.operationId());
    assertEquals("Borrador recuperado. Revisa los datos antes de guardar.\nDescartar borrador\n", text(form.getChildAt(0)));
    second.requireChoice();
    // After saved() the draft is cleared, and later edits followed by a flush store nothing.
    second.saved();
    name.setText("Pala chica");
    second.flush();
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test public void anUnchangedFormOrNoAccountStoresNothing() throws Exception {
    NativeDrafts.Editor draft = open("cuenta", "", new JSONArray());
    // With no stored draft the banner is hidden.
    assertEquals(View.GONE, form.getChildAt(0).getVisibility());
    name.setText("Pala");
    draft.flush();
    assertEquals(1, prefs.getAll().size());
    // Returning the form to empty deletes its stored entry.
    name.setText("");
    draft.flush();
    assertTrue(prefs.getAll().isEmpty());
    assertEquals(View.GONE, form.getChildAt(0).getVisibility());

    // An empty role stores nothing and inserts no banner, so the form keeps only its two fields.
    NativeDrafts.Editor anonymous = open("", "", new JSONArray());
    name.setText("Pala");
    anonymous.close();
    assertTrue(prefs.getAll().isEmpty());
    assertEquals(2, form.getChildCount());
  }

  @Test public void aChangedTargetOffersOnlyDiscard() throws Exception {
    // The revision comes from the target data; a different price gives a different revision, so
    // the old draft is offered only for discarding.
    NativeDrafts.Editor old = open("cuenta", NativeDrafts.revision(new JSONObject().put("price", 5990)), new JSONArray());
    name.setText("Martillo");
    old.flush();
    NativeDrafts.Editor stale = open("cuenta", NativeDrafts.revision(new JSONObject().put("price", 6490)), new JSONArray());
    assertTrue(stale.hasPrevious());
    assertEquals("El producto cambió desde que guardaste el borrador. Revisa sus datos actuales.\nDescartar borrador\n", text(form.getChildAt(0)));
    press(form, "Descartar borrador");
    assertEquals("Borrador descartado.\n", text(form.getChildAt(0)));
    assertFalse(stale.hasPrevious());
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test public void conflictingExpiredAndMalformedDraftsAreDropped() throws Exception {
    NativeDrafts.Editor saved = open("cuenta", "", new JSONArray());
    name.setText("Pala");
    saved.close();
    // A conflict whose id equals the draft's operation id makes the new editor drop that draft.
    assertFalse(open("cuenta", "", new JSONArray().put(new JSONObject().put("id", saved.operationId()))).hasPrevious());
    assertTrue(prefs.getAll().isEmpty());

    String key = "otra";
    long now = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1);
    // The "otra" entry belongs to no form here, yet opening any editor removes it once it is 8
    // days old and keeps it at 6, matching the 7 days the banner states.
    prefs.edit().putString(key, new JSONObject().put("at", now - 8 * day).put("operation", "o").put("values", new JSONObject()).toString()).commit();
    open("cuenta", "", new JSONArray());
    assertFalse(prefs.contains(key));
    prefs.edit().putString(key, new JSONObject().put("at", now - 6 * day).put("operation", "o").put("values", new JSONObject()).toString()).commit();
    open("cuenta", "", new JSONArray());
    assertTrue(prefs.contains(key));

    saved = open("cuenta", "", new JSONArray());
    name.setText("Pala");
    saved.close();
    String stored = prefs.getAll().keySet().stream().filter(k -> !k.equals(key)).findFirst().get();
    // Rewrites the stored draft without "operation"; the next open drops it as malformed.
    prefs.edit().putString(stored, new JSONObject().put("at", now).put("values", new JSONObject()).toString()).commit();
    assertFalse(open("cuenta", "", new JSONArray()).hasPrevious());
    assertFalse(prefs.contains(stored));
  }
}
