/*
 * Builds the business summary screen for a chosen date range. render lays out a header, a period
 * spinner and a hidden "Cambiar fechas" button, then fill rebuilds the result column from
 * SalesMath.summary over the current start and end dates. The spinner listener and the confirm
 * button in pick are the only code that changes start, end and appliedPeriod, and both call fill
 * afterwards. fill shows figure boxes through metric, folded explanations, a zero-filled daily or
 * monthly series drawn by the nested Bars view alongside a text table, and a top-five product
 * ranking. render must run before pick or fill, since both use the views it creates.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Business summary screen: period selection, key figures, sales chart and top products.
 */
final class NativeSummary {
  private final Activity activity;
  private final JSONObject state;
  private final NativeSales ui;
  /**
   * Column that fill empties and repopulates on every period change; it stays null until render
   * has run.
   */
  private LinearLayout result;
  private Spinner period;
  /**
   * start and end are inclusive bounds of the summarized period and are only replaced together.
   */
  private LocalDate start;
  private LocalDate end;
  private Button custom;
  /**
   * Spinner index whose dates are currently shown: 0 to 2 are presets and 3 is a confirmed custom
   * range. It lets the listener ignore repeated selections and put the spinner back when "Elegir
   * fechas" is tapped.
   */
  private int appliedPeriod;

  NativeSummary(Activity owner, JSONObject state, NativeSales ui) {
    this.activity = owner;
    this.state = state;
    this.ui = ui;
    // The default range matches spinner position 0: the first of the current month through today,
    // in SalesMath.ZONE.
    end = LocalDate.now(SalesMath.ZONE);
    start = end.withDayOfMonth(1);
  }

  void render(LinearLayout parent) {
    LinearLayout panel = NativeStyle.panel(parent);
    TextView eyebrow = ui.text(panel, "TUS NÚMEROS, CLAROS", 10);
    eyebrow.setTextColor(0xFF66788D);
    eyebrow.setLetterSpacing(.12f);
    ui.text(panel, "Cómo va tu negocio", 22).setTypeface(null, Typeface.BOLD);
    period = ui.choice(panel, "Período", new String[]{"Este mes", "Hoy", "Últimos 7 días", "Elegir fechas"}, 0);
    period.setContentDescription("Período del resumen");
    period.setBackground(NativeStyle.shape(activity, Color.WHITE, 10, true));
    custom = ui.button(panel, "Cambiar fechas", false, this::pick);
    custom.setVisibility(View.GONE);
    panel.addView(result = ui.col());
    period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Drops callbacks for the position already applied, including those that setSelection
        // calls in this class may trigger, so fill does not run twice for one change.
        if (position == appliedPeriod) return;
        // "Elegir fechas" opens the dialog; the spinner keeps the applied period until it is confirmed
        if (position == 3) { period.setSelection(appliedPeriod); pick(); return; }
        appliedPeriod = position;
        LocalDate today = LocalDate.now(SalesMath.ZONE);
        end = today;
        // Example on the 15th of a month: position 0 gives the 1st to the 15th, 1 gives only the
        // 15th, and 2 gives the 9th to the 15th, because minusDays(6) plus an inclusive end yields
        // seven days.
        start = position == 0 ? today.withDayOfMonth(1) : position == 1 ? today : today.minusDays(6);
        custom.setVisibility(View.GONE);
        fill();
      }
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    // First fill with the default month range, before the user touches the spinner.
    fill();
  }

  void pick() {
    // Two-slot holder shared by the date pickers and the confirm button. It keeps draft dates
    // apart from start and end until "Consultar" passes validation, so "Cancelar" leaves the
    // applied period unchanged.
    LocalDate[] selected = new LocalDate[]{start, end};
    LinearLayout body = ui.col();
    // The buttons get empty actions at first and real listeners below, because those listeners
    // need the finished button references to relabel them.
    Button from = ui.button(body, "Desde · " + NativeStyle.date(start.toString()), false, () -> {});
    Button to = ui.button(body, "Hasta · " + NativeStyle.date(end.toString()), false, () -> {});
    from.setContentDescription("Fecha inicial del resumen");
    to.setContentDescription("Fecha final del resumen");
    from.setOnClickListener(v -> calendar(selected, 0, from, "Desde"));
    to.setOnClickListener(v -> calendar(selected, 1, to, "Hasta"));
    TextView notice = ui.text(body, "", 14);
    notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
    ScrollView scroll = new ScrollView(activity); scroll.addView(body);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Elegir período")
        .setView(scroll).setNegativeButton("Cancelar", null).setPositiveButton("Consultar", null).create();
    dialog.show();
    NativeStyle.dialog(dialog);
    // The positive button is looked up after show and given its own listener instead of the
    // builder's null one, so a failed check leaves the dialog open rather than closing it.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
      // Rejects a start year before 2000, an end year after 2100, or a start after the end. The
      // message goes into the polite live region, so screen readers announce it.
      if (selected[0].getYear() < 2000 || selected[1].getYear() > 2100 || selected[0].isAfter(selected[1])) {
        notice.setText("La fecha inicial debe ser anterior o igual a la final (2000–2100)."); return;
      }
      // appliedPeriod becomes 3 before setSelection(3), so the listener's equality check drops any
      // resulting callback instead of reopening this dialog.
      start = selected[0]; end = selected[1]; appliedPeriod = 3; period.setSelection(3); custom.setVisibility(View.VISIBLE);
      dialog.dismiss(); fill();
    });
  }

  /**
   * Opens a date picker seeded with the draft date at index and writes the chosen day back into
   * that slot while relabelling the button. DatePicker months are zero-based, hence the shift by
   * one in each direction. The 2000-01-01 to 2100-12-31 limits match the confirm check.
   */
  private void calendar(LocalDate[] selected, int index, Button target, String label) {
    LocalDate date = selected[index];
    DatePickerDialog picker = new DatePickerDialog(activity, (view, year, month, day) -> {
      selected[index] = LocalDate.of(year, month + 1, day);
      target.setText(label + " · " + NativeStyle.date(selected[index].toString()));
    }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    picker.getDatePicker().setMinDate(LocalDate.of(2000,1,1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    picker.getDatePicker().setMaxDate(LocalDate.of(2100,12,31).atTime(23,59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    picker.show();
  }

  /**
   * Appends a padded, rounded box with a small label, a large value and an optional note. negative
   * only changes the value colour, and an empty note adds no line.
   */
  void metric(LinearLayout parent, String label, String value, String note, boolean negative) {
    LinearLayout box = ui.col(); box.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12)); box.setBackground(NativeStyle.shape(activity, 0xFFEDF3FC, 12, false));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, ui.dp(5), 0, ui.dp(5)); parent.addView(box, params);
    ui.text(box, label, 13).setTextColor(0xFF66788D); TextView amount = ui.text(box, value, 25); amount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); amount.setTextColor(negative ? 0xFF9B3B3B : 0xFF203650);
    if (!note.isEmpty()) ui.text(box, note, 11).setTextColor(0xFF66788D);
  }

  void fill() {
    result.removeAllViews();
    SalesMath.Summary summary = SalesMath.summary(state, start, end);
    ui.text(result, NativeStyle.date(start.toString()) + " al " + NativeStyle.date(end.toString())
        + " · " + summary.count + (summary.count == 1 ? " venta vigente" : " ventas vigentes") + " · hora de Punta Arenas", 12)
        .setTextColor(0xFF66788D);
    // True only when no sale had a known cost and at least one lacked one. Cost and result then
    // read "Sin datos" instead of a misleading zero.
    boolean unknown = summary.known == 0 && summary.missing > 0;
    metric(result, "Ventas del período", ui.money(summary.revenue), "Ingresos por ventas, no ganancias", false);
    metric(result, "Costo de lo vendido" + (summary.missing>0?" · parcial":""), unknown ? "Sin datos" : ui.money(summary.cost),
        "Solo costos registrados al vender", false);
    // The value turns red only when it is a real negative number, never when it is shown as "Sin
    // datos".
    metric(result, "Resultado estimado" + (summary.missing>0?" · parcial":""), unknown ? "Sin datos" : ui.money(summary.result()),
        "Venta con costo conocido menos costo y gastos", !unknown && summary.result() < 0);
    metric(result, "Gastos registrados", ui.money(summary.expenses), "Gastos anulados excluidos", false);
    if (summary.missing > 0) ui.text(result, "Hay ventas sin costo registrado. El resultado es parcial; esas ventas sí se incluyen en los ingresos.", 12).setTextColor(0xFF806017);
    LinearLayout method = NativeStyle.fold(result, "Cómo se calculan estas cifras", false); ui.text(method, "Se excluyen ventas y gastos anulados. Los costos son los registrados al vender; no se reemplazan por el costo actual del producto. El resultado es estimado y puede faltar información, comisiones o impuestos. Usa ventas, costos y gastos con la misma base de impuestos.", 13);
    LinearLayout pay = NativeStyle.fold(result, "Cobros y crédito del período", false);
    metric(pay, "Abonos recibidos", ui.money(summary.payments), "Dinero registrado como cobrado en estas fechas", false);
    metric(pay, "Crédito pendiente al cierre", ui.money(summary.pending), "Saldo de facturas a crédito emitidas hasta el cierre", false);
    ui.text(pay, "Los abonos son cobros registrados, no ventas adicionales. Una venta sin seguimiento no se considera pagada automáticamente.", 12);
    LinearLayout series = NativeStyle.panel(result); ui.text(series, "Ventas en el período", 18).setTypeface(null, Typeface.BOLD);
    // Periods longer than 90 days are grouped by month; empty days/months are kept with zero
    TreeMap<LocalDate, Long> points = new TreeMap<>(); boolean months = ChronoUnit.DAYS.between(start, end) > 90; LocalDate cursor = months ? start.withDayOfMonth(1) : start;
    while (!cursor.isAfter(end)) { points.put(cursor, 0L); cursor = months ? cursor.plusMonths(1) : cursor.plusDays(1); }
    // Each daily total is added onto its key; in monthly mode the key is first moved to the 1st of
    // its month, so one month's days sum into a single point.
    for (Map.Entry<LocalDate,Long> e : summary.days.entrySet()) points.merge(months ? e.getKey().withDayOfMonth(1) : e.getKey(), e.getValue(), Long::sum);
    ui.text(series, months ? "Ventas por mes · pesos chilenos" : "Ventas por día · pesos chilenos", 11).setTextColor(0xFF66788D);
    // With no sales the chart and table are replaced by a message, even though zero-valued points
    // exist.
    if (summary.count == 0) ui.text(series, "Todavía no hay ventas en este período.", 14);
    else {
      Bars bars = new Bars(activity, ui, points, months, "Ver cifras del gráfico");
      HorizontalScrollView barsScroll = new HorizontalScrollView(activity);
      barsScroll.setFillViewport(true);
      barsScroll.setHorizontalScrollBarEnabled(true);
      // Width is 42dp per point plus 100dp, at least 320dp; for example, 31 days give 1402dp
      // inside the scroller. Height grows 65dp per unit of font scale above 1: a scale of 1.3
      // gives 205 + 19 = 224dp.
      barsScroll.addView(bars, new android.widget.FrameLayout.LayoutParams(
          ui.dp(Math.max(320, points.size() * 42 + 100)),
          ui.dp(205 + (int)(Math.max(0f, activity.getResources().getConfiguration().fontScale - 1f) * 65))));
      series.addView(barsScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      ui.text(series, "Desliza el gráfico para recorrer las fechas. El detalle incluye los períodos sin ventas.", 12).setTextColor(0xFF66788D);
      LinearLayout table = ui.col();
      // Monthly rows use the yyyy-MM prefix of the ISO date text; daily rows use the same date
      // format as the header.
      for (Map.Entry<LocalDate,Long> e : points.entrySet()) ui.text(table, (months ? e.getKey().toString().substring(0, 7) : NativeStyle.date(e.getKey().toString())) + ": " + ui.money(e.getValue()), 14);
      NativeStyle.fold(series, "Ver cifras del gráfico", false).addView(table);
    }
    LinearLayout top = NativeStyle.panel(result); ui.text(top, "5 productos con más ingresos", 18).setTypeface(null, Typeface.BOLD);
    ui.text(top, "Ordenados por monto vendido después de descuentos.", 12).setTextColor(0xFF66788D);
    List<Map.Entry<String,Long>> products = new ArrayList<>(summary.top.entrySet());
    products.sort((a,b)->Long.compare(b.getValue(), a.getValue()));
    // Rows are built for at most five entries. The name falls back to the key when topNames lacks
    // it. Progress runs from 0 to 1000 relative to the first entry, which is the largest after the
    // descending sort; for example, 50 000 against 200 000 gives 250. max(1, …) avoids dividing by
    // zero when the top amount is 0.
    for (int i=0;i<Math.min(5, products.size());i++) { LinearLayout line=ui.col(); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin=ui.dp(12); top.addView(line,p); ui.text(line, summary.topNames.getOrDefault(products.get(i).getKey(), products.get(i).getKey()), 13).setTextColor(0xFF203650); ui.text(line, ui.money(products.get(i).getValue()), 16).setTypeface(null, Typeface.BOLD); ProgressBar bar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(1000); bar.setProgress((int)(products.get(i).getValue()*1000.0/Math.max(1, products.get(0).getValue()))); bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF2457A7)); bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); line.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ui.dp(7))); }
    if (products.isEmpty()) ui.text(top, "Sin productos vendidos en este período.", 14);
    ui.text(top, "Este ranking no mide ganancia ni incluye abastecimientos.", 11).setTextColor(0xFF66788D);
  }

  // Bar chart of sales per day or month, with a three-line value grid and spaced date labels.
  static final class Bars extends View {
    private final NativeSales ui;
    final TreeMap<LocalDate, Long> data;
    final boolean months;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Bars(Activity activity, NativeSales ui, TreeMap<LocalDate,Long> data, boolean months, String dataDescription) {
      super(activity); this.ui = ui; this.data = data; this.months = months;
      setContentDescription("Gráfico de ventas en pesos chilenos. Los valores están en " + dataDescription + ".");
    }

    /**
     * Draws on every pass from data alone, and returns early when there is nothing to draw or no
     * room after the margins.
     */
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (data.isEmpty() || getWidth() <= 0) return;
      long peakValue = 0; for (long value : data.values()) peakValue = Math.max(peakValue, value);
      // The peak used for scaling is at least 1, so an all-zero series divides safely and draws no
      // bars.
      double peak = Math.max(1, peakValue);
      paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
      paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10f);
      // The left margin fits the widest axis label (the peak amount) plus 10dp, capped at 40% of
      // the view width.
      float left = Math.min(getWidth() * .40f, paint.measureText(ui.money(peakValue)) + ui.dp(10));
      float right = getWidth() - ui.dp(7); float bottom = getHeight() - ui.dp(30);
      float top = ui.dp(14), h = bottom - top; if (right <= left || h <= 0) return; paint.setStrokeWidth(ui.dp(1));
      for (int i=0;i<=2;i++) { float y=bottom-i*h/2; paint.setColor(0xFFDCE5F2); canvas.drawLine(left,y,right,y,paint); paint.setColor(0xFF66788D); paint.setTextAlign(Paint.Align.RIGHT);
        if (peakValue > 0 || i == 0) canvas.drawText(i == 0 ? "0" : ui.money(Math.round(peakValue * i / 2.0)), left - ui.dp(7), y + paint.getTextSize()/3, paint); }
      float slot = (right-left)/data.size(); float halfBar = .3f*slot;
      // Skip labels so they keep roughly 48dp apart, scaled with the font size
      int labelSpacing = Math.max(1, (int)Math.ceil(ui.dp(48)*getResources().getConfiguration().fontScale/slot)); int index=0;
      for (Map.Entry<LocalDate,Long> e : data.entrySet()) { float x=left+(index+.5f)*slot; float barHeight=(float)(e.getValue()*1.0/peak*h); paint.setColor(0xFF2457A7);
        if (e.getValue()>0) canvas.drawRoundRect(x-halfBar,bottom-barHeight,x+halfBar,bottom,ui.dp(2),ui.dp(2),paint);
        // The first and last points are always labelled and aligned to the chart edges to avoid
        // clipping. A middle label is skipped when it falls within half a spacing of the last one,
        // so the two do not collide.
        if (index == 0 || index == data.size()-1 || (index % labelSpacing == 0 && index < data.size()-labelSpacing/2)) { paint.setColor(0xFF66788D); paint.setTextAlign(index == 0 ? Paint.Align.LEFT : index == data.size()-1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
          // Monthly labels read month/two-digit year and daily labels read day/month, drawn 21dp
          // below the baseline.
          canvas.drawText(months ? e.getKey().getMonthValue() + "/" + String.valueOf(e.getKey().getYear()).substring(2) : e.getKey().getDayOfMonth() + "/" + e.getKey().getMonthValue(), index == 0 ? left : index == data.size()-1 ? right : x, bottom + ui.dp(21), paint); } index++; }
    }
  }
}
