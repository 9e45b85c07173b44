/*
 * Keeps unsaved native form contents in SharedPreferences, one entry per role, company, section
 * and mode, so a form can be recovered later. open() derives the entry key and returns an Editor
 * that loads any earlier draft, dropping it when its operation id appears in the given conflicts.
 * The form then calls bind() to take a baseline and add the recover/discard panel, then watch() or
 * changed() on edits, and close() or saved() at the end. Each write stores a timestamp, the
 * operation id, the target's revision and the field values, and entries older than seven days are
 * purged whenever an Editor opens with a key.
 */
package cl.jalvilin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Borrador local de los formularios nativos. Expira a los 7 días y se
 * elimina al guardar.
 */
final class NativeDrafts {
    private static final long LIFETIME = TimeUnit.DAYS.toMillis(7);
    private final SharedPreferences prefs;

    NativeDrafts(Context context) {
        prefs = context.getSharedPreferences("native-form-drafts", Context.MODE_PRIVATE);
    }

    /**
     * The key is the Base64 SHA-256 of a JSON array of the four parts, which keeps the parts
     * separated unlike plain concatenation. With an empty role or company the key is null and the
     * Editor neither loads nor stores anything.
     */
    Editor open(String role, String company, String section, String mode,
                String revision, JSONArray conflicts) {
        String key = role.isEmpty() || company.isEmpty() ? null
                : digest(new JSONArray().put(role).put(company).put(section)
                .put(mode).toString());
        return new Editor(key, revision, conflicts);
    }

    /**
     * Fingerprint of the edited object; a draft saved under a different revision is not offered
     * for recovery. A null target gives the empty string.
     */
    static String revision(JSONObject target) {
        return target == null ? "" : digest(target.toString());
    }

    private static String digest(String raw) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                            .digest(raw.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is required on Java platforms, so a missing algorithm is turned into an
            // unchecked error instead of a checked one.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Values are positional: restoreFields must receive the inputs in the same order.
     */
    static JSONArray fields(EditText... inputs) {
        JSONArray values = new JSONArray();
        for (EditText input : inputs) {
            values.put(input.getText().toString());
        }
        return values;
    }

    static void restoreFields(JSONArray values, EditText... inputs) {
        if (values == null) {
            return;
        }
        // Stops at the shorter of the two, so a draft with fewer or more values than inputs
        // restores only what fits.
        for (int index = 0; index < inputs.length && index < values.length(); index++) {
            inputs[index].setText(values.optString(index));
        }
    }

    /**
     * Only a selection triggers change; losing the selection does nothing.
     */
    static void watchChoice(Spinner spinner, Runnable change) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                change.run();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Removes every entry whose timestamp is older than seven days. Entries that are not strings,
     * or whose timestamp cannot be read, get 0 and are removed too. All removals go into one
     * editor that is applied once.
     */
    private void purgeExpired() {
        long cutoff = System.currentTimeMillis() - LIFETIME;
        SharedPreferences.Editor editor = null;
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
            String raw = stored.getValue() instanceof String
                    ? (String) stored.getValue() : "";
            int comma = raw.indexOf(',');
            long timestamp = 0;
            try {
                // Lee solo el sobre; no deserializa los campos del borrador.
                timestamp = raw.startsWith("{\"at\":") && comma > 6
                        ? Long.parseLong(raw.substring(6, comma))
                        : new JSONObject(raw).optLong("at");
            } catch (NumberFormatException | JSONException error) {
                timestamp = 0;
            }
            if (timestamp < cutoff) {
                if (editor == null) {
                    editor = prefs.edit();
                }
                editor.remove(stored.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    interface Snapshot {
        JSONObject read() throws JSONException;
    }

    /**
     * State for one open form. previous holds a stored draft the user has not yet recovered or
     * discarded, and while it is set nothing is written, so the old draft survives until the user
     * decides.
     */
    final class Editor {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable write = this::flush;
        private final String key;
        private final String revision;
        /**
         * Fresh for each Editor and stored with each draft; recovery replaces it with the stored
         * id, so a recovered form keeps the id its draft was saved with.
         */
        private String operationId;
        private JSONObject previous;
        /**
         * JSON text of the form when bind ran; a snapshot equal to it means nothing changed.
         */
        private String baseline;
        private Snapshot snapshot;
        private LinearLayout panel;
        private TextView notice;
        private LinearLayout actions;
        private boolean dirty;
        private boolean finished;

        Editor(String key, String revision, JSONArray conflicts) {
            this.key = key;
            this.revision = revision;
            operationId = UUID.randomUUID().toString();
            if (key == null) {
                return;
            }
            purgeExpired();
            try {
                String raw = prefs.getString(key, null);
                if (raw != null) {
                    previous = new JSONObject(raw);
                    // getJSONObject and getString throw when values or operation are missing,
                    // sending malformed entries to the catch, which discards them.
                    previous.getJSONObject("values");
                    String operation = previous.getString("operation");
                    // A draft whose operation id appears among the conflicts is dropped. conflicts
                    // must be non-null whenever a draft is stored.
                    for (int index = 0; index < conflicts.length(); index++) {
                        JSONObject conflict = conflicts.optJSONObject(index);
                        if (conflict != null && operation.equals(conflict.optString("id"))) {
                            discard();
                            break;
                        }
                    }
                }
            } catch (JSONException error) {
                discard();
            }
        }

        String operationId() {
            return operationId;
        }

        boolean hasPrevious() {
            return previous != null;
        }

        /**
         * Refuses while an old draft still awaits a choice, so a save cannot leave it stored
         * behind the user's back.
         */
        void requireChoice() {
            if (previous != null) {
                throw new IllegalArgumentException(
                        "Recupera o descarta el borrador antes de guardar.");
            }
        }

        /**
         * Reads the baseline before any restore, so an untouched form compares equal and stores
         * nothing. If that first read fails, the panel is never built.
         */
        void bind(LinearLayout form, Snapshot read, Consumer<JSONObject> restore) {
            if (key == null) {
                return;
            }
            snapshot = read;
            try {
                baseline = read.read().toString();
            } catch (JSONException error) {
                return;
            }
            // Moving the panel to index 0 puts the draft notice at the top of the form.
            panel = NativeStyle.panel(form);
            form.removeView(panel);
            form.addView(panel, 0);
            panel.setVisibility(previous == null ? View.GONE : View.VISIBLE);
            notice = new TextView(form.getContext());
            notice.setTextColor(0xFF203650);
            notice.setTextSize(14);
            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            panel.addView(notice);
            actions = new LinearLayout(form.getContext());
            actions.setOrientation(LinearLayout.VERTICAL);
            panel.addView(actions);
            if (previous == null) {
                return;
            }
            // Recovery is offered only when the stored revision matches the current target;
            // otherwise the user can only discard.
            boolean current = revision.equals(previous.optString("revision"));
            notice.setText(current
                    ? "Hay un borrador guardado en este teléfono."
                    : "El producto cambió desde que guardaste el borrador. Revisa sus datos actuales.");
            if (current) {
                addButton("Recuperar borrador", () -> {
                    JSONObject saved = previous;
                    operationId = saved.optString("operation", operationId);
                    restore.accept(saved.optJSONObject("values"));
                    // Clearing previous re-enables changed() and flush(), so later edits overwrite
                    // the recovered draft under the same key.
                    previous = null;
                    actions.removeAllViews();
                    addButton("Descartar borrador", this::discardVisible);
                    notice.setText(
                            "Borrador recuperado. Revisa los datos antes de guardar.");
                });
            }
            addButton("Descartar borrador", this::discardVisible);
        }

        private void addButton(String text, Runnable action) {
            Button button = new Button(actions.getContext());
            NativeStyle.button(button, false);
            button.setText(text);
            // Full width and natural height.
            actions.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            button.setOnClickListener(view -> action.run());
        }

        private void discardVisible() {
            discard();
            actions.removeAllViews();
            notice.setText("Borrador descartado.");
        }

        void watch(EditText... inputs) {
            if (key == null) {
                return;
            }
            for (EditText input : inputs) {
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence value, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence value, int start, int before,
                                              int count) {
                        changed();
                    }

                    @Override public void afterTextChanged(Editable value) {
                    }
                });
            }
        }

        /**
         * Debounces writes: each change resets a 250 ms timer on the main looper, so a burst of
         * typing produces one flush. It does nothing before bind, while an old draft awaits a
         * choice, and after close or saved.
         */
        void changed() {
            if (snapshot == null || previous != null || finished) {
                return;
            }
            dirty = true;
            handler.removeCallbacks(write);
            handler.postDelayed(write, 250);
        }

        void flush() {
            handler.removeCallbacks(write);
            if (!dirty || finished || previous != null) {
                return;
            }
            dirty = false;
            try {
                JSONObject values = snapshot.read();
                // When the form is back to its baseline, the stored entry is removed and the panel
                // emptied and hidden instead of saving an unchanged form.
                if (values.toString().equals(baseline)) {
                    prefs.edit().remove(key).apply();
                    actions.removeAllViews();
                    panel.setVisibility(View.GONE);
                    return;
                }
                JSONObject stored = new JSONObject()
                        .put("at", System.currentTimeMillis())
                        .put("operation", operationId)
                        .put("revision", revision)
                        .put("values", values);
                prefs.edit().putString(key, stored.toString()).apply();
                // Adds the discard button only when the panel was hidden or emptied by a discard,
                // so repeated flushes don't stack buttons.
                if (panel.getVisibility() != View.VISIBLE || actions.getChildCount() == 0) {
                    panel.setVisibility(View.VISIBLE);
                    notice.setText("Borrador guardado en este teléfono por 7 días.");
                    addButton("Descartar borrador", this::discardVisible);
                }
            } catch (JSONException error) {
                // Si no se puede leer el formulario, no se guarda el borrador.
            }
        }

        /**
         * Writes any pending change at once instead of waiting for the timer, then blocks further
         * writes.
         */
        void close() {
            flush();
            finished = true;
        }

        /**
         * After a successful save the entry is deleted and the Editor stops writing, so a late
         * timer cannot recreate it.
         */
        void saved() {
            finished = true;
            discard();
        }

        /**
         * Used for conflicts, malformed data, the discard button and saved(). It cancels the
         * pending write so that write cannot restore the deleted entry.
         */
        private void discard() {
            handler.removeCallbacks(write);
            previous = null;
            dirty = false;
            if (key != null) {
                prefs.edit().remove(key).apply();
            }
        }
    }
}
