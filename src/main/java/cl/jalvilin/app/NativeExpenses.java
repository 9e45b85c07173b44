package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Expense register: listing with filters, creation and cancellation. */
final class NativeExpenses {
    /**
     * Number of expense rows shown per step; the list starts at this size, "Mostrar más" grows the
     * limit by it, and any filter change resets it back to one page.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Stored category keys; key i here matches label i+1 in CATEGORY_LABELS, whose slot 0 is the
     * "all" entry, so both arrays must keep the same order and length relation.
     */
    private static final String[] CATEGORIES = {
            "transporte",
            "arriendo",
            "remuneraciones",
            "servicios",
            "otros"
    };
    /**
     * Slot 0 serves as the "all categories" filter value and slots 1 to 5 label CATEGORIES in
     * order; the last slot is also where unknown category keys land.
     */
    private static final String[] CATEGORY_LABELS = {
            "Todas las categorías",
            "Transporte",
            "Arriendo",
            "Remuneraciones",
            "Servicios",
            "Otros"
    };
    /**
     * The selected index is the status filter: 0 keeps everything, 1 keeps only non-cancelled
     * expenses, 2 keeps only cancelled ones, as tested in fill.
     */
    private static final String[] STATES = {
            "Todos los estados",
            "Vigentes",
            "Anulados"
    };
    /**
     * Formats a period as a Chilean Spanish month name plus four-digit year for the period picker
     * labels.
     */
    private static final DateTimeFormatter MONTH_LABEL =
            DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "CL"));

    private final Activity activity;
    private final NativeSales ui;
    private final Runnable reload;
    /**
     * render compares this with ui.company() and resets every filter field when they differ, so
     * filters and paging never carry over from one company to another.
     */
    private String company = "";
    private String query = "";
    /**
     * Null means no period filter; otherwise only expenses whose date falls in this month are
     * listed.
     */
    private YearMonth period;
    /**
     * Index into STATES.
     */
    private int status;
    /**
     * Index into CATEGORY_LABELS, so 0 means all categories and k means CATEGORIES[k - 1].
     */
    private int category;
    private int limit = PAGE_SIZE;

    NativeExpenses(Activity owner, NativeSales salesUi, Runnable reloadAction) {
        activity = owner;
        ui = salesUi;
        reload = reloadAction;
    }

    /**
     * Rebuilds the whole expense screen into body: gathers expense rows and their months, builds
     * the filter controls from the saved filter fields, then wires listeners so a control change
     * writes the fields back and refills only the list container.
     */
    void render(LinearLayout body) {
        if (!company.equals(ui.company())) {
            company = ui.company();
            query = "";
            period = null;
            status = 0;
            category = 0;
            limit = PAGE_SIZE;
        }
        List<JSONObject> expenses = new ArrayList<>();
        // Reverse order puts the newest month first; adding the selected period up front keeps it
        // in the picker even when no remaining expense belongs to it, so indexOf below still finds
        // it.
        SortedSet<YearMonth> periods = new TreeSet<>(Comparator.reverseOrder());
        if (period != null) {
            periods.add(period);
        }
        JSONArray rows = ui.rows("expenses");
        // Entries that are not JSON objects are skipped; the backward walk feeds the stable sort
        // below, so expenses sharing a date end up with the later-stored one first.
        for (int index = rows.length() - 1; index >= 0; index--) {
            JSONObject expense = rows.optJSONObject(index);
            if (expense == null) {
                continue;
            }
            expenses.add(expense);
            YearMonth expensePeriod = monthOf(expense);
            if (expensePeriod != null) {
                periods.add(expensePeriod);
            }
        }
        // Sorts on the raw date text, newest first; this is chronological only while dates share a
        // sortable form such as the ISO yyyy-MM-dd that create writes.
        expenses.sort(Comparator
                .<JSONObject, String>comparing(item -> item.optString("date"))
                .reversed());

        LinearLayout panel = NativeSimpleSupply.section(
                ui,
                body,
                "Gastos registrados"
        );
        ui.text(panel, "Consulta los gastos de operación de esta empresa.", 14);
        ui.button(panel, "Registrar gasto", true, this::create);
        EditText search = ui.field(panel, "Buscar gastos", query, false);
        search.setHint("Descripción, proveedor o documento");
        List<YearMonth> periodValues = new ArrayList<>(periods);
        List<String> periodLabels = new ArrayList<>();
        periodLabels.add("Todos los períodos");
        for (YearMonth value : periodValues) {
            periodLabels.add(value.format(MONTH_LABEL));
        }
        Spinner periodChoice = ui.choice(
                panel,
                "Período",
                periodLabels.toArray(new String[0]),
                periodValues.indexOf(period) + 1
        );
        periodChoice.setContentDescription("Período de gastos");
        Spinner categoryChoice = ui.choice(
                panel,
                "Categoría",
                CATEGORY_LABELS,
                category
        );
        categoryChoice.setContentDescription("Categoría de gastos");
        Spinner statusChoice = ui.choice(panel, "Estado", STATES, status);
        statusChoice.setContentDescription("Estado de gastos");
        // Only resets the controls; the stored filter fields change when the controls' listeners
        // run filter.
        Button clear = ui.button(panel, "Limpiar filtros", false, () -> {
            search.setText("");
            periodChoice.setSelection(0);
            categoryChoice.setSelection(0);
            statusChoice.setSelection(0);
        });
        ui.button(panel, "Actualizar gastos", false, reload);
        TextView total = ui.text(panel, "", 21);
        total.setTypeface(null, Typeface.BOLD);
        total.setTextColor(0xFF2457A7);
        TextView count = ui.text(panel, "", 14);

        LinearLayout list = ui.col();
        body.addView(list);
        // One-slot holder for the refresh action, run by filter and once at the end of render.
        Runnable[] update = new Runnable[1];
        update[0] = () -> {
            // The clear button is enabled only while at least one filter differs from its default.
            clear.setEnabled(!query.isEmpty()
                    || period != null
                    || category != 0
                    || status != 0);
            fill(list, expenses, total, count);
        };
        // Reads every control back into the fields; Math.max turns the -1 a Spinner reports with
        // no selection into 0, and limit resets so new results start at one page.
        Runnable filter = () -> {
            query = ui.value(search);
            int periodIndex = periodChoice.getSelectedItemPosition();
            period = periodIndex > 0 ? periodValues.get(periodIndex - 1) : null;
            category = Math.max(0, categoryChoice.getSelectedItemPosition());
            status = Math.max(0, statusChoice.getSelectedItemPosition());
            limit = PAGE_SIZE;
            update[0].run();
        };
        NativeSimpleSupply.watch(search, filter);
        // One listener is shared by all three spinners, so any selection reruns the complete
        // filter rather than updating a single field.
        AdapterView.OnItemSelectedListener selectionListener =
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        filter.run();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
        periodChoice.setOnItemSelectedListener(selectionListener);
        categoryChoice.setOnItemSelectedListener(selectionListener);
        statusChoice.setOnItemSelectedListener(selectionListener);
        // Fills the list once with the restored filter state before any user interaction.
        update[0].run();
    }

    /**
     * Clears and rebuilds the list: applies the period, category, status and text filters in that
     * order, sums non-cancelled matches, then shows at most limit rows.
     */
    private void fill(
            LinearLayout panel,
            List<JSONObject> expenses,
            TextView total,
            TextView count
    ) {
        panel.removeAllViews();
        // BigInteger keeps the sum of up to 20000 long amounts from overflowing.
        BigInteger sum = BigInteger.ZERO;
        // The needle and the searched text both go through ui.norm, so matching ignores whatever
        // differences norm folds away.
        String needle = ui.norm(query);
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject expense : expenses) {
            YearMonth expensePeriod = monthOf(expense);
            // With a period set, expenses whose date can't be parsed (monthOf null) are excluded;
            // with no period they all pass.
            if (period != null && !period.equals(expensePeriod)) {
                continue;
            }
            // Because unknown keys map to the "Otros" index, choosing "Otros" also lists expenses
            // with unrecognized categories.
            if (category != 0 && category != categoryIndex(expense)) {
                continue;
            }
            boolean cancelled = expense.optBoolean("cancelled");
            // && binds tighter than ||: status 1 drops cancelled rows, status 2 drops
            // non-cancelled rows, status 0 drops none.
            if (status == 1 && cancelled || status == 2 && !cancelled) {
                continue;
            }
            // Searches description, supplier, document and reference joined by single spaces, so a
            // needle can also match across the end of one field and the start of the next.
            if (!needle.isEmpty() && !ui.norm(String.join(
                    " ",
                    expense.optString("description"),
                    expense.optString("supplier"),
                    expense.optString("document"),
                    expense.optString("reference")
            )).contains(needle)) {
                continue;
            }
            matches.add(expense);
            // Cancelled matches are still listed but add nothing to the total; a missing amount
            // counts as 0 via optLong.
            if (!cancelled) {
                sum = sum.add(BigInteger.valueOf(expense.optLong("amount")));
            }
        }
        // Integer format in the es-CL locale, so a sum of 1234567 shows as "$1.234.567".
        total.setText("$" + NumberFormat.getIntegerInstance(
                new Locale("es", "CL")
        ).format(sum) + " en gastos vigentes");
        // With limit 30 and 45 matches this shows 30 of 45 plus "Mostrar más"; after one tap limit
        // is 60, all 45 show and the button disappears.
        int visible = Math.min(limit, matches.size());
        count.setText("Mostrando " + visible + " de " + matches.size() + " gastos");
        if (matches.isEmpty()) {
            // Tells an empty register apart from filters that exclude every expense.
            ui.text(
                    panel,
                    expenses.isEmpty()
                            ? "Todavía no hay gastos registrados."
                            : "No hay gastos que coincidan con estos filtros.",
                    15
            );
            return;
        }
        for (int i = 0; i < visible; i++) {
            JSONObject expense = matches.get(i);
            LinearLayout row = NativeSimpleSupply.section(
                    ui,
                    panel,
                    expense.optString("description")
            );
            ui.text(row, ui.money(expense.optLong("amount")), 20)
                    .setTypeface(null, Typeface.BOLD);
            ui.text(
                    row,
                    NativeStyle.date(expense.optString("date"))
                            + " · "
                            + CATEGORY_LABELS[categoryIndex(expense)],
                    14
            );
            ui.text(row, statusOf(expense), 14)
                    .setTextColor(expense.optBoolean("cancelled")
                            ? 0xFF66788D
                            : 0xFF2457A7);
            // The lambda captures this row's JSONObject, so the detail view shows the data loaded
            // at render time.
            ui.button(row, "Ver gasto", false, () -> detail(activity, ui, expense))
                    .setContentDescription("Ver gasto " + expense.optString("description"));
        }
        if (visible < matches.size()) {
            // Grows the page and refills the same container; limit persists until a filter or
            // company change resets it.
            ui.button(panel, "Mostrar más", false, () -> {
                limit += PAGE_SIZE;
                fill(panel, expenses, total, count);
            });
        }
    }

    /**
     * Builds the new-expense form backed by a draft that saves and restores the texts, date and
     * category index, then opens a dialog on /api/business whose callback validates input and
     * returns the updated business document.
     */
    private void create() {
        // Captured at open so saving is refused if the active company changes while the form is
        // open.
        String openCompany = ui.company();
        NativeDrafts.Editor draft = ui.draft("expense", "", "expenses");
        LinearLayout body = ui.col();
        ui.text(
                body,
                "Registra costos de operación. Las compras de productos se registran "
                        + "en Inventario o Abastecimientos.",
                14
        ).setTextColor(0xFF66788D);
        LinearLayout section = NativeSimpleSupply.section(ui, body, "Datos del gasto");
        // One-slot array so the date button callback and the draft restore can replace the date
        // the save lambda reads.
        LocalDate[] eventDate = {LocalDate.now(SalesMath.ZONE)};
        Button datePicker = NativeSimpleSupply.dateButton(
                activity,
                ui,
                section,
                "Fecha",
                eventDate,
                draft::changed
        );
        datePicker.setContentDescription("Elegir fecha del gasto");
        EditText description = NativeSimpleSupply.field(
                ui,
                section,
                "Descripción",
                250
        );
        description.setHint("Ej. Transporte de una entrega");
        EditText amount = ui.field(
                section,
                "Monto en pesos (CLP)",
                "",
                true
        );
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Cloned so the shared CATEGORY_LABELS keeps its "all" label; picker positions still line
        // up, so position i > 0 maps to CATEGORIES[i - 1].
        String[] categoryOptions = CATEGORY_LABELS.clone();
        categoryOptions[0] = "Elige una categoría";
        Spinner category = ui.choice(
                section,
                "Categoría",
                categoryOptions,
                0
        );
        category.setContentDescription("Categoría del gasto");
        LinearLayout details = NativeStyle.fold(
                body,
                "Proveedor, documento y referencia · opcional",
                false
        );
        EditText supplier = NativeSimpleSupply.field(ui, details, "Proveedor", 250);
        EditText document = NativeSimpleSupply.field(
                ui,
                details,
                "Factura o documento",
                250
        );
        EditText reference = NativeSimpleSupply.field(ui, details, "Referencia", 250);
        EditText[] inputs = {
                description,
                amount,
                supplier,
                document,
                reference
        };
        // The snapshot stores input texts in the order of inputs, the ISO date and the category
        // position; restore uses the same array, so reordering inputs would shuffle restored
        // values.
        draft.bind(body, () -> new JSONObject()
                .put("fields", NativeDrafts.fields(inputs))
                .put("date", eventDate[0].toString())
                .put("category", category.getSelectedItemPosition()), saved -> {
            NativeDrafts.restoreFields(saved.optJSONArray("fields"), inputs);
            LocalDate restored = SalesMath.day(saved.optString("date"));
            if (restored != null) {
                eventDate[0] = restored;
                datePicker.setText(
                        "Fecha · " + NativeStyle.date(restored.toString())
                );
            }
            // Restores the raw picker position; 0, the default, is the "choose a category" prompt.
            category.setSelection(saved.optInt("category", 0));
        });
        draft.watch(inputs);
        NativeDrafts.watchChoice(category, draft::changed);

        // Checks run in a fixed order and each failure throws IllegalArgumentException with its
        // message, so nothing is built or returned for invalid input.
        ui.dialogAt("/api/business", "Registrar gasto", body, () -> {
            if (!openCompany.equals(ui.company())) {
                throw new IllegalArgumentException(
                        "Cambió la empresa activa. Vuelve a abrir el formulario."
                );
            }
            // Future dates are refused, comparing against today in SalesMath.ZONE, the same zone
            // used for the default date.
            if (eventDate[0].isAfter(LocalDate.now(SalesMath.ZONE))) {
                throw new IllegalArgumentException("Elige una fecha igual o anterior a hoy.");
            }
            String text = ui.value(description);
            if (text.isEmpty()) {
                throw NativeSimpleSupply.invalid(
                        description,
                        "Escribe la descripción del gasto."
                );
            }
            long paid = NativeSimpleSupply.amount(ui, amount, false, true, true);
            int selectedCategory = category.getSelectedItemPosition();
            // Position 0 is the prompt, so a real category must be chosen before saving.
            if (selectedCategory <= 0) {
                category.requestFocus();
                throw new IllegalArgumentException(
                        "Elige una categoría para el gasto."
                );
            }
            // The id comes from draft.operationId(); appendExpense refuses an id already stored,
            // so a repeated save of the same operation can't add a second copy.
            JSONObject expense = new JSONObject()
                    .put("id", draft.operationId())
                    .put("date", eventDate[0].toString())
                    .put("description", text)
                    .put("amount", paid)
                    .put("category", CATEGORIES[selectedCategory - 1])
                    .put("supplier", ui.value(supplier))
                    .put("document", ui.value(document))
                    .put("reference", ui.value(reference))
                    .put("createdAt", Instant.now().toString())
                    .put("cancelled", false);
            // Returns the full business document with the expense appended.
            return appendExpense(ui.business(), expense);
        }, true, draft);
        // Relabels the positive button of the dialog returned by ui.dialog();
        // AlertDialog.getButton only returns a button once the dialog has been created.
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Guardar gasto");
    }

    /**
     * Works on a copy of state made by reparsing its JSON text, so ui.business() is left untouched
     * when a check fails; the result pairs the original profile with the new state.
     */
    private static JSONObject appendExpense(
            JSONObject business,
            JSONObject expense
    ) throws JSONException {
        JSONObject data = new JSONObject(business.getJSONObject("state").toString());
        JSONArray expenses = data
                .optJSONArray("expenses");
        if (expenses == null) {
            expenses = new JSONArray();
        }
        for (int i = 0; i < expenses.length(); i++) {
            JSONObject item = expenses.optJSONObject(i);
            if (item != null && expense.getString("id").equals(item.optString("id"))) {
                throw new IllegalArgumentException(
                        "Este gasto ya está registrado. Actualiza el historial."
                );
            }
        }
        // The cap is checked before appending: with 19999 stored the new one is accepted, making
        // 20000, and the next is refused.
        if (expenses.length() >= 20000) {
            throw new IllegalArgumentException(
                    "Se alcanzó el límite de 20.000 gastos de esta empresa."
            );
        }
        // JSONArray.put appends and returns the same array; when state had no expenses array, this
        // attaches the new one.
        data.put("expenses", expenses.put(expense));
        return new JSONObject()
                .put("profile", business.getJSONObject("profile"))
                .put("state", data);
    }

    /**
     * Builds a read-only detail dialog; empty optional fields are hidden, and buttons for the
     * linked supply and for cancelling are added when they apply.
     */
    static void detail(Activity activity, NativeSales ui, JSONObject expense) {
        LinearLayout content = ui.col();
        content.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(16));
        ui.text(content, expense.optString("description"), 18)
                .setTypeface(null, Typeface.BOLD);
        ui.text(content, ui.money(expense.optLong("amount")), 22)
                .setTypeface(null, Typeface.BOLD);
        ui.text(content, NativeStyle.date(expense.optString("date"))
                + " · " + CATEGORY_LABELS[categoryIndex(expense)], 14);
        ui.text(content, statusOf(expense), 14);
        field(ui, content, "Proveedor", expense.optString("supplier"));
        field(ui, content, "Factura o documento", expense.optString("document"));
        field(ui, content, "Referencia", expense.optString("reference"));
        if (!expense.optString("supplySaleId").isEmpty()) {
            ui.text(content, "Asociado a un abastecimiento", 14);
        }
        if (expense.optBoolean("cancelled")) {
            field(ui, content, "Motivo de anulación", expense.optString("cancelReason"));
            String cancelledAt = expense.optString("cancelledAt");
            if (!cancelledAt.isEmpty()) {
                ui.text(content, "Anulado el " + NativeStyle.date(cancelledAt), 14);
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // Created before the supply and cancel buttons are added so their callbacks can dismiss
        // it; views added to content afterwards still appear inside the scroll view.
        AlertDialog detailDialog = new AlertDialog.Builder(activity)
                .setTitle("Detalle del gasto")
                .setView(scroll)
                .setPositiveButton("Cerrar", null)
                .create();
        // Null when the expense has no supplySaleId or no matching supply sale is loaded.
        JSONObject linkedSupply = linkedSupply(ui, expense);
        if (linkedSupply != null) {
            ui.text(content, "Entrega a " + linkedSupply.optString("customer")
                    + " · " + NativeStyle.date(linkedSupply.optString("date")), 14);
            ui.button(content, "Ver abastecimiento", false, () -> {
                detailDialog.dismiss();
                NativeSupplyDetails.open(activity, ui, linkedSupply);
            });
        }
        // Cancelling is offered only for expenses that have an id, since cancel finds the stored
        // entry by id, and that are not already cancelled; the company is captured now for the
        // later check.
        if (!expense.optString("id").isEmpty() && !expense.optBoolean("cancelled")) {
            String openCompany = ui.company();
            ui.button(content, "Anular gasto", false, () -> {
                detailDialog.dismiss();
                cancel(ui, expense, openCompany);
            }).setTextColor(0xFFAA3030);
        }
        detailDialog.show();
        NativeStyle.dialog(detailDialog);
    }

    /**
     * Returns the first sales row of kind "supply" whose id equals supplySaleId, or null when
     * there is none.
     */
    private static JSONObject linkedSupply(NativeSales ui, JSONObject expense) {
        String saleId = expense.optString("supplySaleId");
        if (saleId.isEmpty()) {
            return null;
        }
        JSONArray sales = ui.rows("sales");
        for (int i = 0; i < sales.length(); i++) {
            JSONObject row = sales.optJSONObject(i);
            if (row != null
                    && "supply".equals(row.optString("kind"))
                    && saleId.equals(row.optString("id"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Asks for a required reason, then marks the stored copy of the expense cancelled rather than
     * removing it, so it stays in the history with its reason.
     */
    private static void cancel(
            NativeSales ui,
            JSONObject expense,
            String openCompany
    ) {
        LinearLayout body = ui.col();
        ui.text(
                body,
                expense.optString("description")
                        + " · "
                        + ui.money(expense.optLong("amount")),
                18
        ).setTypeface(null, Typeface.BOLD);
        ui.text(
                body,
                "El gasto quedará en el historial con su motivo y saldrá "
                        + "del total de gastos vigentes.",
                14
        );
        // Extra notice shown only for expenses linked to a supply delivery.
        if (!expense.optString("supplySaleId").isEmpty()) {
            ui.text(
                    body,
                    "También saldrá del costo de la entrega. La compra, la venta y el inventario se conservan.",
                    14
            );
        }
        EditText reason = NativeSimpleSupply.field(
                ui,
                body,
                "Motivo de anulación",
                500
        );
        reason.setSingleLine(false);
        reason.setMinLines(2);
        ui.dialogAt("/api/business", "Anular gasto", body, () -> {
            if (!openCompany.equals(ui.company())) {
                throw new IllegalArgumentException(
                        "Cambió la empresa activa. Revisa el historial antes de anular."
                );
            }
            String text = ui.value(reason);
            if (text.isEmpty()) {
                throw NativeSimpleSupply.invalid(
                        reason,
                        "Escribe el motivo de la anulación."
                );
            }
            JSONObject business = ui.business();
            // Reparsed copy of state; the matching entry is changed inside this copy and returned,
            // never in ui.business().
            JSONObject data = new JSONObject(business.getJSONObject("state").toString());
            JSONArray expenses = data
                    .optJSONArray("expenses");
            String identifier = expense.optString("id");
            // A missing expenses array skips the loop and falls through to the "no longer
            // available" error.
            for (int i = 0; expenses != null && i < expenses.length(); i++) {
                JSONObject candidate = expenses.optJSONObject(i);
                if (candidate != null && identifier.equals(candidate.optString("id"))) {
                    // Checked against current state, since the expense object shown in the detail
                    // dialog may be stale.
                    if (candidate.optBoolean("cancelled")) {
                        throw new IllegalArgumentException(
                                "Este gasto ya está anulado."
                        );
                    }
                    // Only the first entry with this id is changed and returned; the expense stays
                    // stored with its flag and reason.
                    candidate.put("cancelled", true).put("cancelReason", text)
                            .put("cancelledAt", Instant.now().toString());
                    return new JSONObject()
                            .put("profile", business.getJSONObject("profile"))
                            .put("state", data);
                }
            }
            // Reached when no stored entry carries the id, for example after the history was
            // changed elsewhere.
            throw new IllegalArgumentException(
                    "El gasto ya no está disponible. Actualiza el historial."
            );
        }, true);
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar anulación");
    }

    /**
     * Skips empty values so optional details leave no orphan title; the value is selectable so it
     * can be copied.
     */
    private static void field(
            NativeSales ui,
            LinearLayout panel,
            String title,
            String value
    ) {
        if (value.isEmpty()) {
            return;
        }
        ui.text(panel, title, 14).setTypeface(null, Typeface.BOLD);
        ui.text(panel, value, 15).setTextIsSelectable(true);
    }

    /**
     * Maps a stored key to its display label, for example "arriendo" to index 2 and "Arriendo";
     * unknown keys get "Otros".
     */
    static String categoryLabel(String value) {
        return CATEGORY_LABELS[categoryIndex(value)];
    }

    private static int categoryIndex(JSONObject expense) {
        return categoryIndex(expense.optString("category"));
    }

    // Unknown categories map to the last label ("Otros").
    private static int categoryIndex(String value) {
        // indexOf gives -1 when the key is absent; result + 1 skips the "all" slot, so
        // "transporte" at 0 becomes 1 and an absent key becomes CATEGORIES.length, which is 5.
        int result = Arrays.asList(CATEGORIES).indexOf(value);
        return result < 0 ? CATEGORIES.length : result + 1;
    }

    /**
     * Null when SalesMath.day yields no date, which keeps such expenses out of the period picker
     * and out of any single-period filter.
     */
    private static YearMonth monthOf(JSONObject expense) {
        LocalDate date = SalesMath.day(expense.optString("date"));
        return date == null ? null : YearMonth.from(date);
    }

    /**
     * Missing or false "cancelled" reads as active through optBoolean.
     */
    private static String statusOf(JSONObject expense) {
        return expense.optBoolean("cancelled") ? "Anulado" : "Vigente";
    }
}
