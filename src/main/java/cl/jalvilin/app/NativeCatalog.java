/*
 * The Catálogo tab: the storefront settings kept in the business state under "catalog"
 * ({published, color, logo, cover}) and the products the catalogue shows. The settings are edited
 * in a form that saves the whole business to /api/business, as NativeExpenses does; while it is
 * open, NativeSales reports editing, so returning from an image picker does not reload the page.
 * The logo (request 305) and the cover (306) are prepared with NativePhoto on a worker thread;
 * revision drops results from an older form or a destroyed activity.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each open settings form shares the fields below: draft, previews and removes hold one entry per
 * image slot, and pending, revision and busy tie a picker answer and its worker result back to the
 * form that asked for it.
 */
final class NativeCatalog {
    /**
     * The two arrays are parallel: slot 0 is the logo and slot 1 the cover, and a picker request
     * code minus 305 gives the slot.
     */
    private static final String[] IMAGES = { "logo", "cover" }, NAMES = { "Logo", "Portada" };
    private static final String HINT = "JPG, PNG o WebP · hasta 10 MB. Se reduce automáticamente.";
    private final Activity activity;
    private final NativeSales ui;
    private final NativeInventory inventory;
    /**
     * One worker thread, so a second image is never prepared while the first is running; destroy
     * shuts it down.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /** The open settings form and its images, indexed like IMAGES. */
    private AlertDialog editor;
    /**
     * Each entry is an image string or "" for no image; it is saved exactly as held.
     */
    private String[] draft;
    private ImageView[] previews;
    private Button[] removes;
    /**
     * This is a polite live region, so status changes are announced by accessibility services.
     */
    private TextView status;
    /**
     * pending is the request code of the open picker, or 0 when none is open. revision goes up in
     * edit, photoResult and destroy, so older callbacks can tell they are stale. limit is how many
     * product cards are shown.
     */
    private int pending, revision, limit = 30;
    /**
     * While true, picking, removing and saving are all refused until the worker answers.
     */
    private boolean busy;

    NativeCatalog(Activity activity, NativeSales ui, NativeInventory inventory) {
        this.activity = activity;
        this.ui = ui;
        this.inventory = inventory;
    }

    /**
     * A missing "catalog" key gives an empty object, so every opt read below falls back to its
     * default.
     */
    private JSONObject settings() {
        JSONObject catalog = ui.state().optJSONObject("catalog");
        return catalog == null ? new JSONObject() : catalog;
    }

    void render(LinearLayout parent) {
        ui.text(parent, "Personaliza y comparte tu vitrina", 15).setTextColor(0xFF66788D);
        // Each full render starts again at the first 30 cards.
        limit = 30;
        JSONObject catalog = settings();
        LinearLayout shop = NativeSimpleSupply.section(ui, parent, "Tu vitrina");
        boolean published = catalog.optBoolean("published");
        ui.text(shop, published ? "Publicado · tus clientes pueden verlo" : "Sin publicar · nadie más lo ve", 15)
            .setTextColor(published ? 0xFF2457A7 : 0xFF806017);
        if (!catalog.optString("cover").isEmpty()) image(shop, catalog.optString("cover"), "Portada del catálogo", LinearLayout.LayoutParams.MATCH_PARENT, 140);
        // The banner previews the chosen colour with readable text and the logo beside the name.
        int color = Color.parseColor(catalog.optString("color", "#2457a7"));
        LinearLayout banner = new LinearLayout(activity);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        banner.setBackground(NativeStyle.shape(activity, color, 12, false));
        shop.addView(banner);
        if (!catalog.optString("logo").isEmpty()) image(banner, catalog.optString("logo"), "Logo del catálogo", ui.dp(48), 48);
        // With no business or an empty profile name, the banner shows "Mi catálogo".
        JSONObject profile = ui.business() == null ? null : ui.business().optJSONObject("profile");
        TextView name = ui.text(banner, profile == null || profile.optString("name").isEmpty() ? "Mi catálogo" : profile.optString("name"), 18);
        name.setTextColor(NativeColorPicker.readableText(color));
        name.setPadding(ui.dp(10), 0, 0, 0);
        ui.button(shop, "Editar vitrina", true, this::edit);
        JSONArray products = ui.rows("products"), shown = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            // A product is shown unless catalogVisible is explicitly false; entries that are not
            // objects are skipped.
            if (product != null && product.optBoolean("catalogVisible", true)) shown.put(product);
        }
        // The count is every visible product, not just the cards drawn under the current limit.
        LinearLayout list = NativeSimpleSupply.section(ui, parent, "Productos en el catálogo (" + shown.length() + ")");
        ui.text(list, "Aparecen los productos con “Mostrar en el catálogo” activado. Toca uno para editarlo.", 13).setTextColor(0xFF66788D);
        LinearLayout cards = ui.col();
        list.addView(cards);
        fill(cards, shown);
    }

    /** Adds up to limit product cards; "Mostrar más" adds 30 more. */
    private void fill(LinearLayout list, JSONArray shown) {
        // The list is rebuilt from scratch rather than appended to, so "Mostrar más" redraws every
        // card up to the new limit.
        list.removeAllViews();
        for (int i = 0; i < Math.min(limit, shown.length()); i++) {
            JSONObject product = shown.optJSONObject(i);
            String id = product.optString("id"), unit = product.optString("unit", "unidad");
            LinearLayout card = NativeStyle.panel(list);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setContentDescription(product.optString("name") + ", editar producto");
            // id is captured per card, so each card opens its own product in the inventory editor.
            card.setOnClickListener(v -> inventory.edit(id));
            ImageView cover = image(card, product.optString("image"), "Foto de " + product.optString("name"), ui.dp(64), 64);
            cover.setBackground(NativeStyle.shape(activity, 0xFFEDF3FC, 10, false));
            cover.setClipToOutline(true);
            // With no photo, a blue inventory icon is drawn as a padded placeholder instead.
            if (product.optString("image").isEmpty()) {
                cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cover.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
                cover.setImageDrawable(NativeStyle.icon(activity, "inventory", 0xFF2457A7));
            }
            LinearLayout text = ui.col();
            text.setPadding(ui.dp(12), 0, 0, 0);
            card.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            ui.text(text, product.optString("name"), 17).setTypeface(null, Typeface.BOLD);
            ui.text(text, ui.money(product.optLong("price")) + " / " + unit, 15).setTextColor(0xFF2457A7);
            // Zero or less shows "Agotado" in red.
            double available = NativeSharedStock.available(ui.state(), product);
            ui.text(text, available > 0 ? "Disponible · " + NativeSales.quantity(available) + " " + unit : "Agotado", 13)
                .setTextColor(available > 0 ? 0xFF66788D : 0xFFAA3030);
        }
        if (shown.length() == 0) ui.text(list, "Ningún producto visible todavía.", 15);
        // For example, with 75 visible products the list shows 30, then 60, then all 75, and the
        // button disappears once limit reaches 75.
        if (shown.length() > limit) ui.button(list, "Mostrar más", false, () -> { limit += 30; fill(list, shown); });
    }

    /** Adds an image view of width (or MATCH_PARENT for the full width) by heightDp showing image. */
    private ImageView image(LinearLayout parent, String image, String description, int width, int heightDp) {
        // width is used as given, either already in pixels or MATCH_PARENT; only the height is
        // converted from dp.
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setContentDescription(description);
        setImage(view, image);
        parent.addView(view, new LinearLayout.LayoutParams(width, ui.dp(heightDp)));
        return view;
    }

    /**
     * Shows a data-URI image decoded at most about 400 px per side; an empty or unreadable value
     * leaves the view empty. Never throws.
     */
    static void setImage(ImageView view, String image) {
        // Cleared first so that a failed decode never leaves the previous picture showing.
        view.setImageDrawable(null);
        try {
            view.setImageBitmap(NativeInventory.thumbnail(image, 400));
        } catch (RuntimeException | OutOfMemoryError ignored) {
            view.setImageDrawable(null);
        }
    }

    /** Opens the settings form; saving replaces state.catalog in a copy of the whole business. */
    private void edit() {
        // The revision bump makes any image still being prepared for an earlier form be dropped
        // when it finishes.
        JSONObject catalog = settings();
        // The company is captured here so that save can refuse if the active company changed while
        // the form was open.
        String company = ui.company();
        revision++;
        busy = false;
        draft = new String[] { catalog.optString("logo"), catalog.optString("cover") };
        previews = new ImageView[2];
        removes = new Button[2];
        LinearLayout form = ui.col();
        Spinner published = ui.choice(form, "Estado del catálogo", new String[] { "Sin publicar", "Publicado" }, catalog.optBoolean("published") ? 1 : 0);
        ui.text(form, "Solo el catálogo que actives será público. No confirma compras ni reserva existencias.", 13).setTextColor(0xFF66788D);
        // A one-element array, so the colour picker can write back the colour the user chose.
        String[] color = { catalog.optString("color", "#2457a7") };
        NativeColorPicker.control(activity, form, "Color de la vitrina", color);
        for (int i = 0; i < 2; i++) {
            final int slot = i;
            LinearLayout panel = NativeSimpleSupply.section(ui, form, NAMES[i] + " · opcional");
            previews[i] = image(panel, "", NAMES[i] + " del catálogo", LinearLayout.LayoutParams.MATCH_PARENT, i == 0 ? 96 : 140);
            previews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            ui.button(panel, "Elegir " + NAMES[i].toLowerCase(), false, () -> pick(305 + slot));
            // Removing only empties the draft slot; the stored image goes away only when the form
            // is saved.
            removes[i] = ui.button(panel, "Quitar " + NAMES[i].toLowerCase(), false, () -> { if (!busy) { draft[slot] = ""; show(slot); status.setText(HINT); } });
            show(i);
        }
        // The remove lambdas above read status only when clicked, after this assignment.
        status = ui.text(form, HINT, 13);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.dialogAt("/api/business", "Vitrina del catálogo", form, () -> {
            if (busy) throw new IllegalArgumentException("Espera a que termine de prepararse la imagen.");
            if (!company.equals(ui.company())) throw new IllegalArgumentException("Cambió la empresa activa. Vuelve a abrir el formulario.");
            JSONObject business = ui.business();
            // A fresh state object is built from the text, so the live state is not touched unless
            // the request is sent.
            JSONObject state = new JSONObject(business.getJSONObject("state").toString());
            // The catalog object is rebuilt with exactly these four keys, so any other key in the
            // stored catalog is not carried over.
            state.put("catalog", new JSONObject().put("published", published.getSelectedItemPosition() == 1)
                .put("color", color[0]).put(IMAGES[0], draft[0]).put(IMAGES[1], draft[1]));
            return new JSONObject().put("profile", business.getJSONObject("profile")).put("state", state);
        }, true);
        // Kept so that photoResult can check that an answer belongs to this form while it is still
        // showing.
        editor = ui.dialog();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setText("Guardar vitrina");
    }

    private void show(int slot) {
        setImage(previews[slot], draft[slot]);
        // An empty slot hides both its preview and its remove button.
        previews[slot].setVisibility(draft[slot].isEmpty() ? View.GONE : View.VISIBLE);
        removes[slot].setVisibility(draft[slot].isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void pick(int request) {
        // Only one picker can be open at a time, and none while an image is being prepared.
        if (busy || pending != 0) return;
        pending = request;
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png", "image/webp" }), request);
        } catch (ActivityNotFoundException missing) {
            // With no app to handle the request, pending is cleared so a later pick can still
            // start.
            pending = 0;
            status.setText("No hay selector de fotos disponible.");
        }
    }

    /** Takes the picker's answer for 305 (logo) or 306 (cover); cancelled picks change nothing. */
    void photoResult(int request, int result, Intent data) {
        boolean expected = pending == request;
        // pending is cleared on every answer, even a stray one, so a future pick is never blocked.
        pending = 0;
        AlertDialog target = editor;
        Uri uri = data == null ? null : data.getData();
        // Only a successful answer to the expected request, with a content URI, while this form is
        // still showing, goes on.
        if (!expected || target == null || !target.isShowing() || result != Activity.RESULT_OK || uri == null || !"content".equals(uri.getScheme())) return;
        // For example, request 306 gives slot 1 (the cover); id records this preparation's
        // revision.
        int slot = request - 305, id = ++revision;
        busy = true;
        status.setText("Preparando imagen…");
        files.execute(() -> {
            String prepared = NativePhoto.prepare(activity, uri);
            activity.runOnUiThread(() -> {
                // The result is dropped if the activity is gone, a newer form or result superseded
                // it, or the form has closed.
                if (activity.isDestroyed() || id != revision || target != editor || !target.isShowing()) return;
                busy = false;
                // busy is cleared before this check, so a failed image still lets the user try
                // another one.
                if (prepared == null) { status.setText("No se pudo preparar la imagen. Elige una de hasta 10 MB."); return; }
                draft[slot] = prepared;
                show(slot);
                status.setText("Imagen lista. Guarda para conservarla.");
            });
        });
    }

    void destroy() {
        // Raising revision makes every callback still queued ignore its result.
        revision++;
        files.shutdownNow();
    }
}
