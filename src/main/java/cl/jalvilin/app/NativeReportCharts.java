/*
 * Builds three report sections under a parent layout from a sales summary: a horizontally
 * scrollable daily sales chart with a foldable per-day list, expense totals merged by category
 * label, and up to five top-selling products. Each section shows a placeholder text and stops when
 * its data is empty. Expense and product rows share descending() for ordering by amount and bar()
 * for drawing a labelled amount with a progress bar scaled against the largest row.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

final class NativeReportCharts {
	/**
	 * Used both as the detail text passed to the bar chart and as the fold title, so both show the
	 * same wording.
	 */
	private static final String DAY_DETAIL = "Consultar montos por día";

	/**
	 * Sections are appended to parent in this fixed order: sales, expenses, ranking.
	 */
	static void render(Activity context, NativeSales ui, LinearLayout parent, SalesMath.Summary summary, LocalDate start, LocalDate end) {
		sales(context, ui, parent, summary, start, end);
		expenses(context, ui, parent, summary.expensesByCategory);
		ranking(context, ui, parent, summary);
	}

	private static void sales(Activity context, NativeSales ui, LinearLayout parent, SalesMath.Summary summary, LocalDate start, LocalDate end) {
		LinearLayout section = NativeSimpleSupply.section(ui, parent, "Ventas por día");
		if (summary.count == 0) {
			ui.text(section, "Todavía no hay ventas en este mes.", 14);
			return;
		}
		ui.text(section, "Monto vendido en pesos chilenos.", 13).setTextColor(0xFF66788D);
		// Every day from start to end inclusive gets an entry, with 0 for days without sales, so
		// the chart has one bar per calendar day in date order; a range of ten days yields ten
		// entries even if summary.days holds only three.
		TreeMap<LocalDate, Long> days = new TreeMap<>();
		for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
			days.put(day, summary.days.getOrDefault(day, 0L));
		}
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.setFillViewport(true);
		NativeSummary.Bars bars = new NativeSummary.Bars(context, ui, days, false, DAY_DETAIL);
		float scale = context.getResources().getConfiguration().fontScale;
		// Width grows 24 dp per day plus 70, with a floor of 280: 31 days give 31*24+70 = 814 dp,
		// while 5 days give 190, so 280 is used.
		int width = Math.max(280, days.size() * 24 + 70);
		// Height grows only when font scale exceeds 1: a scale of 1.3 adds (int)(65*0.3) = 19 dp
		// for 199 dp, while scales at or below 1 keep 180.
		int height = 180 + (int) (65 * Math.max(0f, scale - 1));
		scroll.addView(bars, new FrameLayout.LayoutParams(ui.dp(width), ui.dp(height)));
		section.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (days.size() > 9)
			ui.text(section, "Desliza para recorrer el mes.", 12).setTextColor(0xFF66788D);
		LinearLayout rows = NativeStyle.fold(section, DAY_DETAIL, false);
		for (Entry<LocalDate, Long> entry : days.entrySet())
			ui.text(rows, NativeStyle.date(entry.getKey().toString()) + " · " + ui.money(entry.getValue()), 14);
	}

	private static void expenses(Activity context, NativeSales ui, LinearLayout parent, Map<String, Long> source) {
		LinearLayout section = NativeSimpleSupply.section(ui, parent, "Gastos por categoría");
		if (source.isEmpty()) {
			ui.text(section, "Todavía no hay gastos vigentes en este mes.", 14);
			return;
		}
		ui.text(section, "Incluye los gastos vigentes asociados a entregas.", 13).setTextColor(0xFF66788D);
		// Sorting happens after merging, so rows.get(0) is the largest merged total and every bar
		// is scaled against it.
		List<Entry<String, Long>> rows = descending(categories(source));
		for (Entry<String, Long> row : rows)
			bar(context, ui, section, row.getKey(), row.getValue(), rows.get(0).getValue());
	}

	private static void ranking(Activity context, NativeSales ui, LinearLayout parent, SalesMath.Summary summary) {
		LinearLayout section = NativeSimpleSupply.section(ui, parent, "Productos con más ventas");
		// All products are sorted but only the first five are drawn; the name falls back to the
		// raw key when topNames has no entry for it.
		List<Entry<String, Long>> rows = descending(summary.top);
		if (rows.isEmpty()) {
			ui.text(section, "Todavía no hay ventas de productos del inventario en este mes.", 14);
			return;
		}
		ui.text(section, "Hasta cinco productos, ordenados por monto vendido después de descuentos.", 13).setTextColor(0xFF66788D);
		long largest = rows.get(0).getValue();
		for (int index = 0; index < Math.min(5, rows.size()); index++) {
			Entry<String, Long> row = rows.get(index);
			bar(context, ui, section, summary.topNames.getOrDefault(row.getKey(), row.getKey()), row.getValue(), largest);
		}
	}

	static Map<String, Long> categories(Map<String, Long> source) {
		// Collator-ordered map for es-CL; merge sums raw categories that share a label, so they
		// become a single bar.
		Map<String, Long> categories = new TreeMap<>(Collator.getInstance(Locale.forLanguageTag("es-CL")));
		for (Entry<String, Long> entry : source.entrySet())
			categories.merge(NativeExpenses.categoryLabel(entry.getKey()), entry.getValue(), Long::sum);
		return categories;
	}

	static List<Entry<String, Long>> descending(Map<String, Long> source) {
		List<Entry<String, Long>> rows = new ArrayList<>(source.entrySet());
		// Swapped arguments to Long.compare give descending order without subtraction overflow;
		// the sort is stable, so equal amounts keep the source map's iteration order.
		rows.sort((left, right) -> Long.compare(right.getValue(), left.getValue()));
		return rows;
	}

	private static void bar(Activity context, NativeSales ui, LinearLayout parent, String label, long value, long maximum) {
		LinearLayout row = ui.col();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = ui.dp(10);
		parent.addView(row, params);
		ui.text(row, label, 15);
		ui.text(row, ui.money(value), 17).setTypeface(null, android.graphics.Typeface.BOLD);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(1000);
		// Progress runs on a 0..1000 scale: value 250 against maximum 1000 gives 250; Math.max(1,
		// maximum) avoids dividing by zero when the largest amount is 0.
		progress.setProgress((int) Math.round(1000d * value / Math.max(1, maximum)));
		progress.setProgressTintList(ColorStateList.valueOf(0xFF2457A7));
		progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFEDF3FC));
		// The bar is skipped by accessibility services because the amount is already read from the
		// text above it.
		progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		row.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(7)));
	}
}
