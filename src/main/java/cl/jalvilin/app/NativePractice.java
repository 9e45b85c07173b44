/*
 * Runs a guided tutorial inside one AlertDialog: a menu of lessons, then one screen per lesson
 * step, with every screen rebuilt from scratch in the same scrolling column. Progress is kept in
 * one Practice per lesson in an EnumMap that lives as long as this object, so closing the dialog
 * or going back to the menu keeps each lesson at its step. A menu button calls showStep, which
 * dispatches to the lesson's method; that method draws the screen for the current step, and its
 * buttons call next to advance and redraw, or finish to mark the practice done. Numeric fields go
 * through integer, which flags the field and throws the checked InvalidInput; apply swallows it,
 * so the screen stays put with the error visible. open must run before any drawing method, because
 * resetContent uses dialog, content and scroll.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumMap;

/** Guided, local practice scenarios. The app data remains untouched. */
final class NativePractice {

    private final Activity activity;
    /**
     * At most one Practice per lesson; a missing entry means never started, and a done entry is
     * replaced by a fresh one when the lesson is picked again.
     */
    private final EnumMap<Lesson, Practice> progress = new EnumMap<>(Lesson.class);
    /**
     * Set by open and shared by every drawing method; null until the first open, which is why
     * showing checks for null.
     */
    private AlertDialog dialog;
    private LinearLayout content;
    private ScrollView scroll;

    NativePractice(Activity activity) {
        this.activity = activity;
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    void open() {
        // Returns early so a second call cannot stack another dialog; after the dialog is closed,
        // calling again builds new views but keeps progress.
        if (showing()) return;
        scroll = new ScrollView(activity);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(12), dp(18), dp(16));
        scroll.addView(content);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Tutorial práctico")
                .setView(scroll)
                .setNegativeButton("Cerrar", null)
                .create();
        dialog.show();
        NativeStyle.dialog(dialog);
        // ADJUST_RESIZE shrinks the window when the keyboard appears, so fields inside the
        // ScrollView can still be reached; STATE_ALWAYS_HIDDEN keeps the keyboard closed when the
        // window takes focus.
        dialog.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        showLessons();
    }

    private void showLessons() {
        resetContent("Tutorial práctico");
        note(content, "Usa los datos de ejemplo. Puedes elegir cualquier práctica y retomarla desde este menú.");
        for (Lesson lesson : Lesson.values()) {
            LinearLayout panel = NativeStyle.panel(content);
            heading(panel, lesson.title);
            note(panel, lesson.description);
            Practice saved = progress.get(lesson);
            // Label comes from saved state: no practice gives Practicar, a done one gives Repetir
            // práctica, and one still in progress gives Continuar práctica.
            String label = saved == null ? "Practicar"
                    : (saved.done ? "Repetir práctica" : "Continuar práctica");
            Button button = button(panel, label, false, () -> {
                // Looks the practice up again at click time, so the choice to restart or resume
                // uses the map as it is then.
                Practice current = progress.get(lesson);
                // A finished practice is replaced, not reset in place, so repeating starts at step
                // 0 with empty name, quantity and amount.
                if (current == null || current.done) {
                    current = new Practice(lesson);
                    progress.put(lesson, current);
                }
                showStep(current);
            });
            // Every lesson button can carry the same label, so the lesson title is added to tell
            // them apart for screen readers.
            button.setContentDescription(label + " · " + lesson.title);
        }
    }

    private void showStep(Practice practice) {
        resetContent(practice.lesson.title);
        // step is zero-based and steps is the screen count, so STOCK at step 1 reads Paso 2 de 3.
        TextView status = text(content, "Modo práctica · Paso " + (practice.step + 1)
                + " de " + practice.lesson.steps, 14);
        status.setTextColor(0xFF2457A7);
        // A polite live region makes screen readers announce the new step text after each redraw.
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        android.widget.ProgressBar bar = new android.widget.ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(practice.lesson.steps);
        // Filled to step + 1 of steps, so the bar is full only on a lesson's last screen.
        bar.setProgress(practice.step + 1);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF2457A7));
        // Hidden from accessibility because the status text above already says the same.
        bar.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The bar takes the full width and a height of 6 dp.
        content.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));
        LinearLayout panel = NativeStyle.panel(content);

        // Each lesson method branches on practice.step, and its number of screens must match
        // Lesson.steps; a lesson with no case here would show an empty panel.
        switch (practice.lesson) {
            case START -> firstSteps(practice, panel);
            case STOCK -> stock(practice, panel);
            case SALES -> sales(practice, panel);
            case ORDERS -> orders(practice, panel);
            case RENTALS -> rentals(practice, panel);
            case QUOTES -> quotes(practice, panel);
            case SUPPLY -> supply(practice, panel);
            case REPORTS -> reports(practice, panel);
            case FILES -> files(practice, panel);
        }
        // Going back keeps the practice as it is, so the menu offers Continuar práctica.
        button(content, "Volver a las prácticas", false, this::showLessons);
    }

    private void firstSteps(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Abre Mi empresa", "Desde el engranaje puedes entrar a Mi empresa para consultar o cambiar sus datos.");
            button(panel, "Abrir Mi empresa de ejemplo", true, () -> next(practice));
        } else {
            instruction(panel, "Dale un nombre a la tienda",
                    "Escribe un nombre ficticio. En la app, Más funciones reúne las herramientas que no están en la barra inferior.");
            EditText name = field(panel, "Nombre de ejemplo", "Mi tienda de ejemplo", false);
            apply(panel, "Guardar nombre de ejemplo", () -> {
                String value = name.getText().toString().trim();
                if (value.isEmpty()) { name.setError("Escribe un nombre."); return; }
                // The last START screen calls finish directly, skipping result, and shows the
                // typed name as the outcome.
                finish(practice, value, "Puedes volver a Configuración para personalizar tus accesos.");
            });
        }
    }

    private void stock(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Agrega un producto", "Prueba con un artículo de ejemplo y su cantidad inicial.");
            EditText name = field(panel, "Producto", "Disfraz de astronauta", false);
            EditText quantity = field(panel, "Cantidad inicial", "3", true);
            apply(panel, "Guardar producto de ejemplo", () -> {
                String value = name.getText().toString().trim();
                if (value.isEmpty()) { name.setError("Escribe el nombre del producto."); return; }
                // If the quantity is invalid, integer throws before name or quantity is set, so
                // nothing is stored; zero is allowed as an opening stock.
                int count = integer(quantity, 0, 9999);
                practice.name = value;
                practice.quantity = count;
                next(practice);
            });
        } else if (practice.step == 1) {
            instruction(panel, "Suma mercadería", "En Inventario, abre Más acciones y elige Ingresar mercadería.");
            note(panel, practice.name + " · " + units(practice.quantity) + " disponibles");
            EditText received = field(panel, "Cantidad que llegó", "2", true);
            apply(panel, "Registrar ingreso de ejemplo", () -> {
                // Adds between 1 and 9999 to the stock from step 0, e.g. 3 + 2 = 5 shows as 5
                // unidades; the sum stays far below the int limit.
                practice.quantity += integer(received, 1, 9999);
                next(practice);
            });
        } else {
            result(practice, panel, "Existencias actualizadas",
                    practice.name + " · " + units(practice.quantity),
                    "Cuando llega más mercadería, puedes sumarla al mismo producto.");
        }
    }

    private void sales(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Agrega un producto a la venta", "Practica con un perfume de $10.000. Hay 5 unidades disponibles.");
            button(panel, "Agregar perfume de ejemplo", true, () -> next(practice));
        } else if (practice.step == 1) {
            instruction(panel, "Revisa cantidad y descuento", "Prueba con dos unidades y un descuento del 10 %.");
            EditText quantity = field(panel, "Cantidad de la venta", "2", true);
            EditText discount = field(panel, "Descuento (%)", "10", true);
            // Replaces the digits-only input type set by field so a decimal separator can be
            // typed; the 12-character length filter still applies.
            discount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            apply(panel, "Ver total de ejemplo", () -> {
                // Capped at 5 to match the 5 units in the example, so Quedan at the confirm step
                // is never negative.
                int count = integer(quantity, 1, 5);
                BigDecimal percent;
                try {
                    // A comma becomes a dot so 12,5 parses as 12.5; empty or non-numeric text
                    // makes BigDecimal throw, and that becomes null below.
                    percent = new BigDecimal(discount.getText().toString().trim().replace(',', '.'));
                } catch (NumberFormatException ex) {
                    percent = null;
                }
                // Accepts 0 to 100 with at most two decimals once trailing zeros are stripped:
                // 10.50 becomes 10.5 with scale 1 and passes, while 1.234 has scale 3 and fails.
                if (percent == null || percent.signum() < 0
                        || percent.compareTo(BigDecimal.valueOf(100)) > 0
                        || percent.stripTrailingZeros().scale() > 2) {
                    discount.setError("Ingresa un porcentaje de 0 a 100, con hasta dos decimales.");
                    return;
                }
                // The quantity field is checked before the discount, so an invalid quantity stops
                // here before the discount is checked. With at most two decimals multiplied by
                // count × 100, the discount is always whole and the rounding only drops the scale:
                // 10 % of 2 units is 10 × 200 = 2.000, and 12.5 % of 3 units is 12.5 × 300 =
                // 3.750.
                practice.quantity = count;
                // Discount on count units of $10.000: percent / 100 * count * 10.000
                practice.amount = percent.multiply(BigDecimal.valueOf(count * 100L))
                        .setScale(0, RoundingMode.HALF_UP).longValue();
                next(practice);
            });
        } else {
            instruction(panel, "Confirma la venta de ejemplo", "Revisa el importe antes de confirmar.");
            metric(panel, "Subtotal", money(practice.quantity * 10_000L));
            metric(panel, "Descuento", money(practice.amount));
            // Subtotal minus discount, e.g. 20.000 − 2.000 = 18.000; the discount is at most 100
            // %, so the total never goes below zero.
            metric(panel, "Total", money(practice.quantity * 10_000L - practice.amount));
            // Remaining stock is the fixed 5 minus the units sold, e.g. 2 sold gives Quedan 3
            // unidades.
            button(panel, "Confirmar venta de ejemplo", true,
                    () -> finish(practice, "Quedan " + units(5 - practice.quantity),
                            "En una venta real, confirmar descuenta las unidades vendidas."));
        }
    }

    private void orders(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Personaliza tu vitrina", "Elige un color para este catálogo de ejemplo.");
            Spinner colors = choice(panel, "Azul", "Verde", "Violeta");
            button(panel, "Aplicar color de ejemplo", true, () -> {
                // quantity is reused here to hold the spinner position, 0 to 2, which step 1 uses
                // as an index into its color array.
                practice.quantity = colors.getSelectedItemPosition();
                next(practice);
            });
        } else if (practice.step == 1) {
            instruction(panel, "Revisa una solicitud", "El cliente pidió un perfume. Revisa disponibilidad antes de confirmar.");
            TextView preview = text(panel, "Mi catálogo de ejemplo", 17);
            preview.setTextColor(android.graphics.Color.WHITE);
            preview.setPadding(dp(10), dp(10), dp(10), dp(10));
            // Same order as the spinner options Azul, Verde, Violeta, so the stored position picks
            // the matching color.
            int[] colors = {0xFF2457A7, 0xFF257159, 0xFF7953A7};
            preview.setBackground(NativeStyle.shape(activity, colors[practice.quantity], 10, false));
            metric(panel, "Estado", "Pendiente de confirmar");
            button(panel, "Confirmar pedido de ejemplo", true, () -> next(practice));
        } else {
            result(practice, panel, "Pedido confirmado", "1 perfume · " + money(10_000),
                    "Confirma solo cuando puedas entregar lo que pidió el cliente.");
        }
    }

    private void rentals(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Entrega un artículo", "Simula la entrega de un disfraz por un arriendo de $15.000.");
            button(panel, "Registrar entrega de ejemplo", true, () -> next(practice));
        } else if (practice.step == 1) {
            instruction(panel, "Registra un abono", "Ingresa cuánto abonó el cliente. La garantía se registra por separado.");
            EditText payment = field(panel, "Abono recibido (CLP)", "5000", true);
            apply(panel, "Guardar abono de ejemplo", () -> {
                // Bounded by the 15.000 rental price, so the balance shown next can't be negative,
                // e.g. 5000 leaves 10.000.
                practice.amount = integer(payment, 0, 15_000);
                next(practice);
            });
        } else {
            instruction(panel, "Recibe el artículo", "Indica que el disfraz volvió en buen estado.");
            metric(panel, "Saldo por cobrar", money(15_000L - practice.amount));
            button(panel, "Devolver artículo de ejemplo", true,
                    () -> finish(practice, "1 artículo disponible",
                            "La devolución conserva el saldo pendiente del arriendo."));
        }
    }

    private void quotes(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Cotiza un servicio", "Agrega un concepto libre para una propuesta de mano de obra.");
            EditText description = field(panel, "Descripción", "Instalación de estantería", false);
            EditText quantity = field(panel, "Cantidad", "2", true);
            EditText price = field(panel, "Precio unitario (CLP)", "15000", true);
            apply(panel, "Revisar cotización de ejemplo", () -> {
                String detail = description.getText().toString().trim();
                if (detail.isEmpty()) { description.setError("Escribe una descripción."); return; }
                // Casting to long before multiplying avoids int overflow: 9999 × 100.000.000 is
                // about 10^12, well past the int limit.
                long total = (long) integer(quantity, 1, 9999) * integer(price, 1, 100_000_000);
                // Assigned only after the description and both numbers pass, so a failed entry
                // leaves the practice unchanged.
                practice.name = detail; practice.amount = total; next(practice);
            });
        } else {
            result(practice, panel, "Propuesta preparada", practice.name + " · " + money(practice.amount),
                    "En Cotizaciones puedes compartir el PDF con tu cliente.");
        }
    }

    private void supply(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Registra una compra por encargo", "Usa los totales de ejemplo de una compra, su venta y el transporte.");
            EditText cost = field(panel, "Compra (CLP)", "20000", true);
            EditText revenue = field(panel, "Venta (CLP)", "25000", true);
            EditText freight = field(panel, "Transporte (CLP)", "2000", true);
            apply(panel, "Revisar abastecimiento de ejemplo", () -> {
                // Fields are checked left to right, revenue, cost, then freight, and the first
                // invalid one stops the step. The result can be negative, e.g. 25000 − 20000 −
                // 2000 = 3000, while a higher cost gives a loss; the widest range, 1 − 2 × 10^8,
                // still fits in an int.
                practice.amount = integer(revenue, 1, 100_000_000)
                        - integer(cost, 1, 100_000_000) - integer(freight, 0, 100_000_000);
                next(practice);
            });
        } else {
            result(practice, panel, "Entrega registrada", "Resultado estimado · " + money(practice.amount),
                    "Puedes adjuntar el comprobante de la compra en el registro real.");
        }
    }

    private void reports(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Anota un gasto", "Imagina un gasto de transporte para entregar un pedido.");
            EditText expense = field(panel, "Monto del gasto (CLP)", "2000", true);
            apply(panel, "Guardar gasto de ejemplo", () -> {
                practice.amount = integer(expense, 1, 100_000_000); next(practice);
            });
        } else if (practice.step == 1) {
            instruction(panel, "Lee el resultado", "Compara la venta con el costo y el gasto de transporte.");
            metric(panel, "Venta", money(20_000));
            metric(panel, "Costo", money(12_000));
            metric(panel, "Gasto", money(practice.amount));
            // The fixed 20.000 sale minus 12.000 cost leaves 8.000, less the expense from step 0:
            // 2000 gives 6.000, and an expense above 8.000 shows a negative result.
            metric(panel, "Resultado estimado", money(8_000L - practice.amount));
            button(panel, "Consultar avisos de ejemplo", true, () -> next(practice));
        } else {
            result(practice, panel, "Pendientes de ejemplo", "Perfume · quedan pocas unidades",
                    "Abre la campana para revisar reposiciones, cobros y devoluciones.");
        }
    }

    private void files(Practice practice, LinearLayout panel) {
        if (practice.step == 0) {
            instruction(panel, "Revisa las filas de una planilla", "Esta lista ficticia tiene un perfume con 5 unidades y una fila repetida.");
            metric(panel, "Resultado de la revisión", "1 fila lista · 1 excluida");
            button(panel, "Confirmar carga de ejemplo", true, () -> next(practice));
        } else if (practice.step == 1) {
            instruction(panel, "Encuentra tus copias",
                    "En Mi empresa puedes descargar Excel para consultar y JSON para respaldar los datos e imágenes.");
            button(panel, "Ver el cierre de ejemplo", true, () -> next(practice));
        } else {
            result(practice, panel, "Cierre de ejemplo", "5 unidades al corte",
                    "El cierre guarda una copia y las existencias siguen disponibles para trabajar.");
        }
    }

    /**
     * Has no upper bound; only screens that are not a lesson's last one call it, so step never
     * passes steps − 1.
     */
    private void next(Practice practice) { practice.step++; showStep(practice); }

    /**
     * Final screen for most lessons; it passes an empty detail to finish, so the completion screen
     * shows no extra note.
     */
    private void result(Practice practice, LinearLayout panel, String title, String value, String detail) {
        instruction(panel, title, detail);
        metric(panel, "Resultado de la práctica", value);
        button(panel, "Terminar práctica", true, () -> finish(practice, value, ""));
    }

    private void finish(Practice practice, String result, String detail) {
        // done changes the menu label to Repetir práctica and makes the next pick start a new
        // Practice.
        practice.done = true;
        resetContent(practice.lesson.title);
        LinearLayout panel = NativeStyle.panel(content);
        instruction(panel, "Práctica completada", "Tu empresa real conserva sus datos.");
        metric(panel, "Resultado", result);
        if (!detail.isEmpty()) note(panel, detail);
        button(panel, "Volver a las prácticas", true, this::showLessons);
    }

    private void apply(LinearLayout panel, String text, Action action) {
        // The invalid field already carries its error and focus, so the exception is dropped and
        // the screen stays as it was, without calling next.
        button(panel, text, true, () -> { try { action.run(); } catch (InvalidInput ignored) { } });
    }

    /**
     * Trims and parses the field; an out-of-range value is turned into a NumberFormatException so
     * bad text, empty text and values outside min..max share one error path, e.g. 10000 against
     * 0..9999.
     */
    private int integer(EditText field, int min, int max) throws InvalidInput {
        try {
            int value = Integer.parseInt(field.getText().toString().trim());
            if (value < min || value > max) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException ex) {
            field.setError("Ingresa un entero entre " + min + " y " + max + ".");
            // Moves focus to the failing field so the user sees its error.
            field.requestFocus();
            throw new InvalidInput();
        }
    }

    private void resetContent(String title) {
        // Hides the keyboard if an EditText has focus, since the views below are about to be
        // removed.
        android.view.View focus = dialog.getCurrentFocus();
        if (focus instanceof EditText) {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        dialog.setTitle(title);
        content.removeAllViews();
        // Posted so it runs after the new views are laid out; otherwise the new screen could open
        // at the old scroll offset.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    private void instruction(LinearLayout panel, String title, String detail) {
        heading(panel, title); note(panel, detail);
    }

    private void heading(LinearLayout panel, String value) {
        // The one-argument setTextSize is in sp, so 20, 14 and 18 across these helpers scale with
        // the user's font size.
        text(panel, value, 20).setTypeface(null, android.graphics.Typeface.BOLD);
    }

    private void note(LinearLayout panel, String value) {
        text(panel, value, 14).setTextColor(0xFF66788D);
    }

    private void metric(LinearLayout panel, String label, String value) {
        note(panel, label);
        text(panel, value, 18).setTypeface(null, android.graphics.Typeface.BOLD);
    }

    private TextView text(LinearLayout panel, String value, int size) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(0xFF203650);
        label.setPadding(0, dp(4), 0, dp(7));
        panel.addView(label);
        return label;
    }

    private EditText field(LinearLayout panel, String label, String value, boolean number) {
        note(panel, label);
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setContentDescription(label);
        // The | binds tighter than ?:, so only the text branch gets sentence capitalization;
        // number fields take digits only, with no minus sign.
        field.setInputType(number
                ? android.text.InputType.TYPE_CLASS_NUMBER
                : android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Limits input to 12 characters for numbers and 80 for text; 12 digits can still go past
        // the int range, which integer reports as an invalid number.
        field.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(number ? 12 : 80)});
        // The field is filled with the example value, so the user can submit it as is.
        field.setText(value);
        NativeStyle.input(field);
        panel.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    private Spinner choice(LinearLayout panel, String... options) {
        Spinner spinner = new Spinner(activity);
        // Fixed description because the spinner is used only for the color choice in the orders
        // lesson.
        spinner.setContentDescription("Color de ejemplo");
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, options));
        panel.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        return spinner;
    }

    private Button button(LinearLayout panel, String text, boolean primary, Runnable action) {
        Button button = new Button(activity); button.setText(text);
        NativeStyle.button(button, primary);
        panel.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private int dp(int value) { return NativeStyle.dp(activity, value); }
    private static String money(long value) {
        // Groups digits in the Chilean style with a dot, e.g. 18000 becomes $18.000; a negative
        // value has its sign after the dollar sign.
        return "$" + java.text.NumberFormat.getIntegerInstance(new java.util.Locale("es", "CL")).format(value);
    }
    /**
     * Singular only for exactly 1, so 0 gives 0 unidades.
     */
    private static String units(int quantity) { return quantity + (quantity == 1 ? " unidad" : " unidades"); }
    /**
     * Like Runnable but can throw InvalidInput, so apply's handlers can stop early from inside
     * integer.
     */
    private interface Action { void run() throws InvalidInput; }
    /**
     * Carries no message; it only signals that a field has already been flagged.
     */
    private static final class InvalidInput extends Exception { }

    private static final class Practice {
        /**
         * step is zero-based; name, quantity and amount change meaning by lesson, e.g. quantity is
         * a color index in ORDERS, and amount is a discount, a payment, a total, a margin or an
         * expense.
         */
        final Lesson lesson; int step; boolean done;
        String name = ""; int quantity; long amount;
        Practice(Lesson lesson) { this.lesson = lesson; }
    }

    /**
     * steps must equal the number of screens in the lesson's method; it feeds only the status text
     * and the progress bar and does not stop next.
     */
    private enum Lesson {
        START("Primeros pasos", "Ubica Mi empresa y Más funciones.", 2),
        STOCK("Inventario y reposición", "Agrega un producto y suma una entrada.", 3),
        SALES("Ventas y descuentos", "Simula una venta y revisa el total.", 3),
        ORDERS("Catálogo y pedidos", "Prueba un color y confirma un pedido.", 3),
        RENTALS("Arriendos y devoluciones", "Entrega un artículo y recíbelo de vuelta.", 3),
        QUOTES("Cotizaciones", "Cotiza un servicio y revisa el importe.", 2),
        SUPPLY("Abastecimientos", "Anota una compra, una venta y su transporte.", 2),
        REPORTS("Gastos, informes y avisos", "Registra un gasto e interpreta el resultado.", 3),
        FILES("Excel y respaldos", "Revisa una carga ficticia y conoce los respaldos.", 3);
        final String title, description; final int steps;
        Lesson(String title, String description, int steps) {
            this.title = title; this.description = description; this.steps = steps;
        }
    }
}
