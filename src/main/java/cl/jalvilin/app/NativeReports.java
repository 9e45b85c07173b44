/*
 * Shows a monthly report for the current company: a month button that opens a picker, then a
 * content area that fill() rebuilds from ui.state() through SalesMath.summary for the chosen
 * period. The chosen month lives in the month field and is reset to the current month whenever
 * ui.company() differs from the company seen on the previous render. fill() adds totals, the
 * period result, collections, the charts from NativeReportCharts, goods-movement counts and a
 * paged list of pending invoices. Export hands a workbook from ReportWorkbook to
 * NativeDocumentExport, whose activity result must be forwarded through saveExport and which is
 * released through destroy.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Monthly report with sales, expenses, collections and pending invoices. */
final class NativeReports {
	/**
	 * Oldest year offered by the year picker.
	 */
	private static final int FIRST_YEAR = 2000;
	/**
	 * Number of invoice cards added on each press of the more button.
	 */
	private static final int INVOICE_PAGE = 20;
	private static final Locale CHILE = new Locale("es", "CL");
	private static final DateTimeFormatter MONTH_LABEL = DateTimeFormatter.ofPattern("LLLL yyyy", CHILE);
	/**
	 * Index i holds month i+1, so a picker position maps to a month value by adding one.
	 */
	private static final String[] MONTHS = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
			"Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
	private final Activity activity;
	private final NativeSales ui;
	private final NativeDocumentExport files;
	/**
	 * Company the current month belongs to; it starts null, so the first render always initialises
	 * month.
	 */
	private String company;
	private YearMonth month;

	NativeReports(Activity activity, NativeSales ui) {
		this.activity = activity;
		this.ui = ui;
		files = new NativeDocumentExport(activity, ui, NativeDocumentExport.Kind.REPORT);
	}

	void destroy() { files.destroy(); }

	void render(LinearLayout parent) {
		LocalDate today = LocalDate.now(SalesMath.ZONE);
		// Re-rendering for the same company keeps the month picked earlier; switching companies
		// jumps back to the current month.
		if (!ui.company().equals(company)) {
			company = ui.company();
			month = YearMonth.from(today);
		}
		LinearLayout controls = NativeSimpleSupply.section(ui, parent, "Informe mensual");
		// Created with a no-op action because the real listener needs refreshLabel, which itself
		// refers to this button; the listener is attached afterwards.
		Button choose = ui.button(controls, "", false, () -> {});
		choose.setContentDescription("Elegir mes del informe");
		LinearLayout content = ui.col();
		parent.addView(content);
		// Reads the month field at run time, so after pickMonth changes it the same Runnable
		// relabels the button and rebuilds content with a fresh today.
		Runnable refreshLabel = () -> {
			choose.setText("Mes del informe · " + month.format(MONTH_LABEL));
			fill(content, LocalDate.now(SalesMath.ZONE));
		};
		choose.setOnClickListener(view -> pickMonth(refreshLabel));
		refreshLabel.run();
	}

	private void pickMonth(Runnable onChange) {
		YearMonth current = YearMonth.now(SalesMath.ZONE);
		// Years are listed newest first down to FIRST_YEAR: for current year Y there are Y-1999
		// labels and position p stands for year Y-p.
		int years = current.getYear() - FIRST_YEAR + 1;
		String[] labels = new String[years];
		for (int i = 0; i < years; i++) labels[i] = Integer.toString(current.getYear() - i);
		LinearLayout body = ui.col();
		body.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
		Spinner monthPicker = ui.choice(body, "Mes", MONTHS, month.getMonthValue() - 1);
		monthPicker.setContentDescription("Mes del informe");
		Spinner yearPicker = ui.choice(body, "Año", labels, current.getYear() - month.getYear());
		yearPicker.setContentDescription("Año del informe");
		TextView error = ui.text(body, "", 14);
		error.setTextColor(0xFFAA3030);
		error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Elegir mes del informe")
				.setView(body).setNegativeButton("Cancelar", null).setPositiveButton("Consultar", null).create();
		dialog.show();
		NativeStyle.dialog(dialog);
		// The positive listener replaces the default after show(), since getButton only returns
		// the button once shown; this keeps the dialog open when the selection is rejected.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(pressed -> {
			// Rebuilds the choice as current year minus the year position and month position plus
			// one; a later month of the current year is rejected with a message instead of
			// closing.
			YearMonth selected = YearMonth.of(current.getYear() - yearPicker.getSelectedItemPosition(), monthPicker.getSelectedItemPosition() + 1);
			if (selected.isAfter(current)) error.setText("Elige el mes actual o uno anterior.");
			else {
				month = selected;
				dialog.dismiss();
				onChange.run();
			}
		});
	}

	private void fill(LinearLayout parent, LocalDate today) {
		// Clears the previous report so repeated refreshes do not stack sections.
		parent.removeAllViews();
		LocalDate start = month.atDay(1);
		LocalDate end = month.atEndOfMonth();
		boolean openMonth = month.equals(YearMonth.from(today));
		// For the month in progress the period ends today instead of at month end.
		if (openMonth) end = today;
		JSONObject state = ui.state();
		SalesMath.Summary summary = SalesMath.summary(state, start, end);
		ui.text(parent, NativeStyle.date(start.toString()) + " al " + NativeStyle.date(end.toString())
				+ (openMonth ? " · Mes en curso" : ""), 14).setTextColor(0xFF66788D);
		// Copy of end for the lambda, which needs an effectively final variable because end may be
		// reassigned above.
		LocalDate finish = end;
		// Captures the state and summary computed in this fill, so the exported file matches what
		// is on screen.
		Runnable export = () -> export(state, start, finish, summary);
		ui.button(parent, "Descargar informe en Excel", true, export);

		LinearLayout totals = NativeSimpleSupply.section(ui, parent, "Ventas y gastos");
		amount(totals, "Ventas vigentes", ui.money(summary.revenue));
		amount(totals, "Gastos registrados", ui.money(summary.expenses));
		LinearLayout result = NativeSimpleSupply.section(ui, parent, "Resultado del período");
		// Partial when some sale lines lack a cost; unknown when none is known, in which case "Sin
		// datos" is shown instead of an amount.
		boolean partial = summary.missing > 0;
		boolean unknown = partial && summary.known == 0;
		String suffix = partial ? " · parcial" : "";
		amount(result, "Costo de lo vendido" + suffix, unknown ? "Sin datos" : ui.money(summary.cost));
		amount(result, "Resultado estimado" + suffix, unknown ? "Sin datos" : ui.money(summary.result()));
		if (partial) ui.text(result, "Faltan costos en " + summary.missing + (summary.missing == 1 ? " línea" : " líneas")
				+ " de venta (" + ui.money(summary.missingRevenue) + "). El resultado incluye las ventas con costo conocido y descuenta los gastos.", 13).setTextColor(0xFF66788D);
		LinearLayout collections = NativeSimpleSupply.section(ui, parent, "Cobros y crédito");
		amount(collections, "Abonos recibidos en el mes", ui.money(summary.payments));
		amount(collections, "Crédito pendiente al cierre", ui.money(summary.pending));
		ui.text(collections, "Se consideran los abonos registrados y el saldo de las facturas a crédito emitidas hasta el corte.", 13).setTextColor(0xFF66788D);
		NativeReportCharts.render(activity, ui, parent, summary, start, end);
		LinearLayout flow = NativeSimpleSupply.section(ui, parent, "Movimientos de mercadería");
		// Receipts are counted whatever their type, movements only with type "adjustment"; both
		// are limited to the period, and a missing array counts as 0.
		int receipts = count(state.optJSONArray("receipts"), null, start, end);
		int adjustments = count(state.optJSONArray("movements"), "adjustment", start, end);
		ui.text(flow, receipts + (receipts == 1 ? " registro" : " registros") + " de ingreso o anulación · "
				+ adjustments + (adjustments == 1 ? " ajuste" : " ajustes") + " de inventario", 14);
		invoices(parent, summary.outstanding);
		ui.text(parent, "Las cifras usan los registros vigentes y las fechas de Punta Arenas.", 13).setTextColor(0xFF66788D);
	}

	private void invoices(LinearLayout parent, List<SalesMath.PendingInvoice> invoices) {
		LinearLayout section = NativeSimpleSupply.section(ui, parent, "Facturas pendientes al cierre");
		if (invoices.isEmpty()) {
			ui.text(section, "No hay facturas a crédito pendientes al corte.", 14);
			return;
		}
		ui.text(section, invoices.size() + (invoices.size() == 1 ? " factura pendiente" : " facturas pendientes"), 14);
		LinearLayout list = ui.col();
		section.addView(list);
		// Single-element array so the lambda can update the count of cards shown.
		int[] shown = {0};
		// The list view was added before this button, so new cards always appear above it.
		Button more = ui.button(section, "Mostrar más facturas", false, () -> {});
		Runnable addPage = () -> {
			// With 45 invoices, the first run shows 20, then presses show 40 and 45, after which
			// the button is hidden.
			int end = Math.min(invoices.size(), shown[0] + INVOICE_PAGE);
			for (int i = shown[0]; i < end; i++) {
				SalesMath.PendingInvoice invoice = invoices.get(i);
				JSONObject sale = invoice.sale;
				LinearLayout card = NativeStyle.panel(list);
				String number = sale.optString("invoiceNumber");
				ui.text(card, number.isEmpty() ? "Factura sin número" : "Factura " + number, 17).setTypeface(null, android.graphics.Typeface.BOLD);
				ui.text(card, sale.optString("customer"), 14);
				ui.text(card, "Pendiente al cierre · " + ui.money(invoice.balance), 17);
				String due = invoice.dueOn.isEmpty() ? "Vencimiento sin registrar"
						: "Vence " + NativeStyle.date(invoice.dueOn);
				// The within-term or overdue status is appended only when a due date is recorded.
				if (!invoice.dueOn.isEmpty()) due += " · " + (invoice.overdue ? "Vencida al cierre" : "Dentro de plazo al cierre");
				ui.text(card, due, 14).setTextColor(invoice.overdue ? 0xFF9B3B3B : 0xFF66788D);
				// Hands the sale object to ui.collections.
				ui.button(card, "Ver cobros actuales", false, () -> ui.collections(sale));
			}
			shown[0] = end;
			more.setVisibility(shown[0] < invoices.size() ? View.VISIBLE : View.GONE);
		};
		more.setOnClickListener(view -> addPage.run());
		addPage.run();
	}

	private void export(JSONObject state, LocalDate start, LocalDate end, SalesMath.Summary summary) {
		// Name combines a slug of the business profile with the ISO year-month of start.
		String file = "jalvilin-informe-" + NativeDocumentExport.slug(ui, ui.business().optJSONObject("profile"))
				+ "-" + YearMonth.from(start) + ".xlsx";
		// Workbook creation is wrapped in a lambda passed to files.prepare together with the
		// company.
		files.prepare(ui.company(), () -> new NativeDocumentExport.FileData(file,
				ReportWorkbook.write(state, start, end, summary)));
	}

	/**
	 * Forwards the activity result code and intent to the exporter; the host activity must call
	 * this when it receives its result.
	 */
	void saveExport(int code, Intent result) { files.result(code, result); }

	private void amount(LinearLayout parent, String label, String value) {
		ui.text(parent, label, 14).setTextColor(0xFF66788D);
		ui.text(parent, value, 22).setTypeface(null, android.graphics.Typeface.BOLD);
	}

	static int count(JSONArray rows, String type, LocalDate start, LocalDate end) {
		int count = 0;
		// A null array ends the loop at once and returns 0; entries that are not objects are
		// skipped.
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null && (type == null || type.equals(row.optString("type")))
					&& SalesMath.inRange(row, start, end)) count++;
		}
		return count;
	}
}
