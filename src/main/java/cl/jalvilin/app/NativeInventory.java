/*
 * Builds the inventory screen and its modal editors in code from the business JSON that Host
 * supplies, and writes each change back through StockApi. render and fill draw the filtered, paged
 * product list. Each editor calls begin, adds fields into the shared form, then calls show last,
 * which wires validation and hands the resulting body to submit. Saves, the Excel export and photo
 * preparation all run on one background executor and report back through runOnUiThread. The shared
 * fields editor, form, status, gallery, saving and photoBusy therefore belong to whichever single
 * editor is open.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Inventory screen with its product, receipt, adjustment, reversal and deletion editors, saved through the server API. */
final class NativeInventory {
  /**
   * Callbacks to the owning screen. company is compared before and after each background request,
   * so a result for a company the user has since left is dropped. saved defaults to changed,
   * expired handles a 401 answer, and reload discards the form and refetches.
   */
  interface Host { default String account(){return "";} JSONObject business(); String company(); default void saved(JSONObject b){changed(b);} void changed(JSONObject b); void expired(); void reload(); }
  /**
   * Builds the request body from the form's current input; throwing aborts the save, and the
   * message of an IllegalArgumentException is shown in the editor's status line.
   */
  interface Prepare { JSONObject body() throws Exception; }
  /**
   * Server unit codes in the same order as the spinner labels in edit, because the selected
   * spinner position indexes this array. Reordering one list without the other would save the
   * wrong unit.
   */
  static final String[] UNITS={"unidad","litro","mililitro","kilogramo","gramo","metro","caja","tambor","paquete","botella"};
  /**
   * Text and accent colours shared by labels, buttons and tags across every view built here.
   */
  private static final int INK=0xff1a2d48,MUTED=0xff546780,BLUE=0xff2457a7;
  /**
   * A single thread runs network calls, the workbook build, saving the export and photo
   * preparation one after another. destroy shuts it down.
   */
  private final Activity activity; private final StockApi api; private final Host host; private final ExecutorService work=Executors.newSingleThreadExecutor();
  /**
   * rent is set from outside; while it is null the list menu offers no rental entry. search,
   * restock and limit outlive render calls, so a rebuilt screen keeps the user's filter and page
   * size. exportBytes holds the finished workbook between launching the save picker and
   * saveExport, and while it is non-null export refuses to start again.
   */
  Consumer<String> rent; private LinearLayout rows,form; private AlertDialog editor; private TextView status,filterSummary,galleryHeader; private ImageView preview; private LinearLayout galleryPreview; private NativeDrafts.Editor productDraft; private Button photoAdd,photoRemoveAll,clearFilter; private EditText searchField; private CheckBox restockField; private byte[] exportBytes; private boolean exporting; private String image="",historyId=""; private int receiptPage,movementPage,limit=30; private String search="";private boolean restock;
  /**
   * gallery holds up to six image strings with the cover first. photoBusy blocks saving while a
   * batch is prepared, and saving blocks every button made by button() while a write is pending.
   */
  private ArrayList<String> gallery=new ArrayList<>(); private boolean photoBusy,saving;
  /**
   * The default photo preparation delegates to NativePhoto.prepare. The field is package-visible,
   * so another implementation can be assigned after construction.
   */
  NativeInventory(Activity activity,StockApi api,Host host){this.activity=activity;this.api=api;this.host=host;photoPreparation=uri->NativePhoto.prepare(activity,uri);}
  /** Persists the current product editor input, if any. */
  void flushDraft(){if(productDraft!=null)productDraft.flush();}
  /** Clears the search text, the restock filter and the page size. */
  void resetFilters(){search="";restock=false;limit=30;}
  /** Resets the filters and shows only products that need restocking. */
  void filterForRestock(){resetFilters();restock=true;}
  /**
   * editing is true only while the current dialog is on screen, and photos relies on it to ignore
   * late picker results. destroy interrupts queued work; pending UI callbacks check isDestroyed
   * before touching views.
   */
  boolean editing(){return editor!=null&&editor.isShowing();} void destroy(){if(editor!=null)editor.dismiss();work.shutdownNow();}
  /**
   * Converts density-independent pixels to pixels; at density 2.0, dp(48) gives 96.
   */
  private int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
  /**
   * Vertical container used for forms, list rows, card bodies and the history content.
   */
  private LinearLayout col(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;}
  /**
   * Appends a styled TextView to the given parent and returns it, so callers can chain a colour or
   * typeface change.
   */
  private TextView label(LinearLayout p,String t,int sp){TextView v=new TextView(activity);v.setText(t);v.setTextSize(sp);v.setTextColor(INK);v.setPadding(0,dp(5),0,dp(7));p.addView(v);return v;}
  /**
   * Every click made through this helper is ignored while a save is running. The primary style
   * depends on the exact text "＋ Nuevo producto", so renaming that label changes its look unless
   * the caller restyles it, as render does.
   */
  private Button button(LinearLayout p,String text,Runnable r){Button b=new Button(activity);b.setText(text);b.setTextSize(14f);b.setAllCaps(false);b.setMinHeight(dp(48));b.setTextColor(BLUE);p.addView(b,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));NativeStyle.button(b,text.equals("＋ Nuevo producto"));LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)b.getLayoutParams();lp.topMargin=dp(5);lp.bottomMargin=dp(5);b.setLayoutParams(lp);b.setOnClickListener(v->{if(!saving)r.run();});return b;}
  /**
   * Writes a caption and a field into the current form, so callers must point form at the target
   * section first. Numeric fields accept decimals, and the hint doubles as the accessibility
   * description.
   */
  private EditText input(String hint,String value,boolean number){label(form,hint,14);EditText e=new EditText(activity);e.setTextSize(17);e.setText(value);e.setSingleLine(true);e.setInputType(number?InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);e.setMinHeight(dp(48));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.bottomMargin=dp(16);form.addView(e,lp);e.setContentDescription(hint);NativeStyle.input(e);e.setLayoutParams(lp);return e;}
  /**
   * The callback also fires on programmatic setText, so restoring a draft or applying a suggested
   * price triggers the same updates as typing.
   */
  private void watch(EditText e,Runnable r){e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){r.run();}public void afterTextChanged(Editable s){}});}
  /**
   * Returns an empty object when the business or its state is missing, so every lookup sees empty
   * arrays instead of null.
   */
  private JSONObject business(){return host.business();} private JSONObject state(){JSONObject b=business();if(b==null)return new JSONObject();return b.optJSONObject("state")==null?new JSONObject():b.optJSONObject("state");}
  /**
   * Linear search by id that returns the first match, or null. Callers treat null as "product
   * gone" and return without opening anything.
   */
  private JSONArray array(String n){JSONArray a=state().optJSONArray(n);return a==null?new JSONArray():a;} private JSONObject product(String id){JSONArray p=array("products");for(int i=0;i<p.length();i++){JSONObject o=p.optJSONObject(i);if(o!=null&&o.optString("id").equals(id))return o;}return null;}
  /**
   * value maps a missing key or JSON null to "", so optional fields prefill blank instead of
   * showing "null". qty trims trailing zeros without scientific notation: 2.50 gives "2.5", and
   * 1000.0 gives "1000" rather than "1E+3".
   */
  private String value(JSONObject o,String k){return o==null||o.isNull(k)?"":o.optString(k,"");} private static String qty(double v){return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();}
  /**
   * Decomposes accents, strips the marks and lower-cases, so "Café" and "cafe" match. The query
   * and the product text both pass through it.
   */
  private static String searchText(String s){return java.text.Normalizer.normalize(s,java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+","").trim().toLowerCase(java.util.Locale.ROOT);}
  /**
   * Chilean grouping with up to three decimals, so 1125.5 shows as "1.125,5".
   */
  private static String displayQuantity(double v){java.text.NumberFormat f=java.text.NumberFormat.getNumberInstance(new Locale("es","CL"));f.setMaximumFractionDigits(3);return f.format(v);}
  /**
   * Any unit missing from UNITS falls back to "paquetes".
   */
  private static String unitShort(String u){switch(u){case"unidad":return"un.";case"litro":return"L";case"mililitro":return"ml";case"kilogramo":return"kg";case"gramo":return"g";case"metro":return"m";case"caja":return"cajas";case"tambor":return"tambores";case"paquete":return"paquetes";case"botella":return"botellas";default:return"paquetes";}}
  /** Decodes a base64 data URL into a thumbnail of at most max px per side; returns null when it has no readable image. */
  static Bitmap thumbnail(String url,int max){if(url.isEmpty()||!url.contains(","))return null;byte[] bytes=android.util.Base64.decode(url.substring(url.indexOf(',')+1),android.util.Base64.DEFAULT);BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,o);if(o.outWidth<=0||o.outHeight<=0)return null;o.inSampleSize=1;while(o.outWidth/o.inSampleSize>max||o.outHeight/o.inSampleSize>max)o.inSampleSize*=2;o.inJustDecodeBounds=false;return BitmapFactory.decodeByteArray(bytes,0,bytes.length,o);}
  /**
   * Whole pesos with Chilean grouping: 1234567 gives "$1.234.567".
   */
  static String money(long v){return"$"+NumberFormat.getIntegerInstance(new Locale("es","CL")).format(v);}
  /**
   * Writes to the open editor's status line when it is attached. Otherwise, for example from the
   * list or before show has created status, it shows a long toast.
   */
  private void error(String message){if(status!=null&&status.isAttachedToWindow()){status.setText(message);status.setTextColor(0xffa62d2d);}else Toast.makeText(activity,message,Toast.LENGTH_LONG).show();}
  /**
   * A comma is read as the decimal point, so "1,5" gives 1.5 but "1.000" gives 1.0; that is why
   * hints ask for no thousands dots. Empty, negative, NaN and infinite input throw with a
   * user-facing message.
   */
  private static double number(EditText e){String raw=e.getText().toString().trim().replace(',','.');if(raw.isEmpty())throw new IllegalArgumentException("Completa las cantidades y precios obligatorios.");double v=Double.parseDouble(raw);if(!Double.isFinite(v)||v<0)throw new IllegalArgumentException("Usa valores positivos o cero.");return v;}
  /** Whole pesos only, up to 2^53 - 1. */
  private static long amount(EditText e){double v=number(e);if(v!=Math.rint(v)||v>9_007_199_254_740_991d)throw new IllegalArgumentException("El precio y costo deben ser pesos enteros, sin puntos de miles.");return(long)v;}
  /**
   * Measured units allow three decimals: 1.125 kg times 1000 is 1125, which is integral and
   * passes, while 1.1255 fails. Count units need whole numbers. The upper bound keeps the
   * thousandths value within 2^53 - 1, where doubles are exact, and the 1e-6 tolerance absorbs
   * binary rounding in v*1000.
   */
  static boolean validQuantity(double v,String unit){if(!Double.isFinite(v)||v<0||v*1_000d>9_007_199_254_740_991d)return false;List<String> decimalUnits=Arrays.asList("litro","mililitro","kilogramo","gramo","metro");return decimalUnits.contains(unit)?Math.abs(v*1_000d-Math.rint(v*1_000d))<1e-6:v==Math.rint(v);}
  /** Builds the inventory screen: export and receipt actions, new product, search, restock filter and product list. */
  void render(LinearLayout c){label(c,"Lo que tienes, lo que vale y lo que queda.",15).setTextColor(MUTED);LinearLayout main=new LinearLayout(activity);c.addView(main);Button export=button(main,"↓ Descargar Excel",this::export),receipt=button(main,"＋ Ingresar mercadería",this::chooseReceipt);NativeStyle.button(receipt,true);for(Button b:new Button[]{export,receipt}){LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)b.getLayoutParams();lp.width=0;lp.weight=1;lp.rightMargin=b==export?dp(8):0;b.setLayoutParams(lp);}
    // With a font scale above 1.25 the two top buttons stack full width instead of sharing one
    // row.
    if(activity.getResources().getConfiguration().fontScale>1.25f){main.setOrientation(LinearLayout.VERTICAL);for(Button b:new Button[]{export,receipt}){LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)b.getLayoutParams();lp.width=ViewGroup.LayoutParams.MATCH_PARENT;lp.weight=0;lp.rightMargin=0;b.setLayoutParams(lp);}}
    // button() gave this label the primary style because of its text; it is restyled as secondary
    // here and shrunk to its content width.
    Button add=button(c,"＋ Nuevo producto",()->edit(null));NativeStyle.button(add,false);LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)add.getLayoutParams();lp.width=LinearLayout.LayoutParams.WRAP_CONTENT;add.setLayoutParams(lp);
    // The search field and checkbox are restored from the remembered filters. Any change resets
    // the page size to 30 and refills the list. rows must exist before fill runs, and the title
    // count covers all products regardless of the filter.
    LinearLayout p=NativeStyle.panel(c);label(p,"Tu inventario ("+array("products").length()+")",18).setTypeface(null,Typeface.BOLD);searchField=new EditText(activity);searchField.setContentDescription("Buscar productos");searchField.setSingleLine(true);searchField.setHint("Buscar producto o categoría");searchField.setText(search);searchField.setMinHeight(dp(52));p.addView(searchField,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));NativeStyle.input(searchField);restockField=new CheckBox(activity);restockField.setText("Por reponer");restockField.setChecked(restock);p.addView(restockField);rows=col();label(p,"Por reponer compara las existencias totales con el mínimo. Las unidades arrendadas se muestran por separado.",12).setTextColor(MUTED);filterSummary=label(p,"",13);filterSummary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);clearFilter=button(p,"Limpiar búsqueda y filtros",this::clearSearch);clearFilter.setVisibility(View.GONE);p.addView(rows);watch(searchField,()->{search=searchField.getText().toString();limit=30;fill();});restockField.setOnCheckedChangeListener((b,on)->{restock=on;limit=30;fill();});fill();}
  /**
   * A product is kept when its normalized name plus category contains the query (an empty query
   * matches all) and, with the restock filter on, it needs restocking. shown keeps counting past
   * limit, but only the first limit rows are built: 75 matches with limit 30 build 30 rows, and
   * the summary reads "Mostrando 30 de 75".
   */
  private void fill(){if(rows==null)return;rows.removeAllViews();JSONArray p=array("products");String q=searchText(search);int shown=0;for(int i=0;i<p.length();i++){JSONObject o=p.optJSONObject(i);if(o==null)continue;if(!searchText(o.optString("name")+" "+o.optString("category")).contains(q))continue;if(restock&&!needsRestock(o))continue;shown++;if(shown>limit)continue;LinearLayout row=col();row.setPadding(dp(16),dp(12),dp(16),dp(12));GradientDrawable bg=new GradientDrawable();bg.setColor(Color.WHITE);bg.setCornerRadius(dp(14));bg.setStroke(dp(1),0xffdce5f2);row.setBackground(bg);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);rp.setMargins(0,dp(8),0,dp(8));rows.addView(row,rp);
      // Any image that cannot be decoded, including malformed base64 that throws, falls back to
      // the inventory icon.
      LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);ImageView image=new ImageView(activity);image.setContentDescription("Foto de "+o.optString("name"));image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setBackground(NativeStyle.shape(activity,0xffedf3fc,10,false));image.setClipToOutline(true);try{Bitmap bitmap=thumbnail(o.optString("image"),192);if(bitmap!=null)image.setImageBitmap(bitmap);else{image.setPadding(dp(12),dp(12),dp(12),dp(12));image.setImageDrawable(NativeStyle.icon(activity,"inventory",BLUE));}}catch(Exception ignored){image.setImageDrawable(NativeStyle.icon(activity,"inventory",BLUE));}LinearLayout.LayoutParams imageParams=new LinearLayout.LayoutParams(dp(48),dp(48));imageParams.rightMargin=dp(12);header.addView(image,imageParams);LinearLayout headerText=col();label(headerText,o.optString("name"),17).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));label(headerText,o.optString("category").isEmpty()?"Sin categoría":o.optString("category"),12).setTextColor(MUTED);header.addView(headerText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(header);
      // Price and stock sit side by side, or stack at a large font scale. The extra availability
      // line appears only when NativeSharedStock reports held units for this product.
      boolean stack=activity.getResources().getConfiguration().fontScale>1.25f;LinearLayout metrics=new LinearLayout(activity);metrics.setOrientation(stack?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);metrics.setPadding(0,dp(12),0,dp(8));LinearLayout priceColumn=col(),stockColumn=col();label(priceColumn,"Precio de venta",12).setTextColor(MUTED);label(priceColumn,money(o.optLong("price"))+" / "+unitShort(o.optString("unit","unidad")),18).setTextColor(BLUE);label(stockColumn,"Existencias",12).setTextColor(MUTED);label(stockColumn,displayQuantity(o.optDouble("stock"))+" "+unitShort(o.optString("unit","unidad")),18).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));metrics.addView(priceColumn,stack?new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT):new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));metrics.addView(stockColumn,stack?new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT):new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(metrics);long arrendadas=NativeSharedStock.held(state(),o.optString("id"));if(arrendadas>0)label(row,displayQuantity(NativeSharedStock.available(state(),o))+" disponibles · "+arrendadas+" en arriendo/revisión",13);
      // The tag reads "Agotado" only when available stock is exactly zero. Otherwise needsRestock,
      // which compares total stock rather than available stock, picks "Por reponer" over
      // "Disponible". id is copied into a final local for the click lambdas.
      double available=NativeSharedStock.available(state(),o);boolean needsRestock=needsRestock(o);TextView avail=new TextView(activity);avail.setText(available==0?"Agotado":(needsRestock?"Por reponer":"Disponible"));avail.setTextSize(12);avail.setTextColor(available==0?0xff954e3c:(needsRestock?0xff806017:BLUE));avail.setBackground(NativeStyle.shape(activity,available==0?0xfffbefec:(needsRestock?0xfffff5e4:0xffedf3fc),6,false));avail.setPadding(dp(8),dp(4),dp(8),dp(4));LinearLayout.LayoutParams taglp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);taglp.bottomMargin=dp(12);row.addView(avail,taglp);final String id=o.optString("id");View divider=new View(activity);divider.setBackgroundColor(0xffdce5f2);row.addView(divider,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1)));
      // "Más acciones" gets a no-op action from button() and then has its listener replaced, which
      // drops the built-in saving guard, so the check is repeated here. Menu ids map 1 to receipt,
      // 2 to adjust, 3 to history and 5 to rent, and any other id deletes. Renting is offered only
      // for "unidad" products when rent is set, and is refused at click time if fewer than one
      // unit is available.
      LinearLayout actions=new LinearLayout(activity);actions.setPadding(0,dp(8),0,0);actions.setOrientation(stack?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);row.addView(actions);Button edit=button(actions,"Editar",()->edit(id)),more=button(actions,"Más acciones",()->{});for(Button b:new Button[]{edit,more}){LinearLayout.LayoutParams ap=(LinearLayout.LayoutParams)b.getLayoutParams();ap.width=stack?ViewGroup.LayoutParams.MATCH_PARENT:0;ap.weight=stack?0:1;ap.rightMargin=stack||b!=edit?0:dp(8);b.setLayoutParams(ap);}more.setOnClickListener(v->{if(saving)return;PopupMenu menu=new PopupMenu(activity,more);menu.getMenu().add(0,1,0,"Ingresar mercadería");menu.getMenu().add(0,2,1,"Ajustar existencias");menu.getMenu().add(0,3,2,"Historial e ingresos");if(rent!=null&&o.optString("unit","unidad").equals("unidad"))menu.getMenu().add(0,5,3,"Arrendar");menu.getMenu().add(0,4,4,"Eliminar producto");menu.setOnMenuItemClickListener(item->{if(item.getItemId()==1)receipt(id);else if(item.getItemId()==2)adjust(id);else if(item.getItemId()==3)history(id);else if(item.getItemId()==5){if(NativeSharedStock.available(state(),o)<1)error("No hay unidades disponibles para arrendar.");else rent.accept(id);}else remove(id);return true;});menu.show();});}
    // With no matches, the copy and the single action depend on whether a query or the restock
    // filter caused the empty result: clear the filters, or create the first product.
    if(shown==0){boolean filtered=!q.isEmpty()||restock;LinearLayout empty=col();empty.setPadding(dp(8),dp(20),dp(8),dp(12));rows.addView(empty);label(empty,filtered?"Ningún producto coincide con estos filtros":"Tu primer producto empieza aquí",18).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));label(empty,filtered?"Prueba otro nombre o limpia la búsqueda y el filtro de reposición.":"Empieza con el nombre, precio y cantidad. Los demás detalles pueden esperar.",14).setTextColor(MUTED);button(empty,filtered?"Limpiar búsqueda y filtros":"Agregar mi primer producto",()->{if(filtered)clearSearch();else edit(null);});}
    // The clear button appears only when a filter is active and something matched. Each "Mostrar
    // más" adds 30 to limit and rebuilds the whole list.
    boolean filtered=!q.isEmpty()||restock;filterSummary.setText("Mostrando "+Math.min(shown,limit)+" de "+shown+(filtered?" coincidencias":" productos")+(restock?" · Por reponer":""));clearFilter.setVisibility(filtered&&shown>0?View.VISIBLE:View.GONE);if(shown>limit)button(rows,"Mostrar más",()->{limit+=30;fill();});}
  /**
   * Filters are reset before the widgets change because setText and setChecked fire the watchers,
   * which read search and restock while refilling.
   */
  private void clearSearch(){resetFilters();searchField.setText("");restockField.setChecked(false);fill();searchField.requestFocus();}
  /**
   * A missing or null minStock defaults to 5, and the comparison is inclusive: stock 5 with no
   * minimum needs restocking, as does stock 0 with minimum 0.
   */
  static boolean needsRestock(JSONObject p){double minimum=p.isNull("minStock")?5:p.optDouble("minStock",5);return p.optDouble("stock")<=minimum;}
  /** A receipt is always attached to an existing product; ask for that product first. */
  private void chooseReceipt(){JSONArray p=array("products");if(p.length()==0){error("Agrega un producto antes de ingresar mercadería.");return;}String[] names=new String[p.length()];for(int i=0;i<names.length;i++)names[i]=p.optJSONObject(i).optString("name");editor=new AlertDialog.Builder(activity).setTitle("Elegir producto").setItems(names,(d,i)->receipt(p.optJSONObject(i).optString("id"))).setNegativeButton("Cancelar",null).create();editor.show();}
  /** Downloads the latest products, builds the workbook and asks the user where to save it. */
  private void export(){if(exporting||exportBytes!=null)return;exporting=true;String tenant=host.company();Toast.makeText(activity,"Preparando inventario en Excel…",Toast.LENGTH_SHORT).show();work.execute(()->{byte[] bytes=null;try{JSONObject b=api.request("GET","/api/business",null,tenant);JSONObject state=b.optJSONObject("state");bytes=InventoryWorkbook.write(state==null?new JSONArray():state.optJSONArray("products")==null?new JSONArray():state.optJSONArray("products"));}catch(Exception ignored){}final byte[] ready=bytes;activity.runOnUiThread(()->{exporting=false;if(activity.isDestroyed()||!tenant.equals(host.company()))return;if(ready==null)error("No se pudo descargar el inventario. Revisa tu conexión e intenta nuevamente.");else{exportBytes=ready;try{activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").putExtra(Intent.EXTRA_TITLE,"jalvilin-inventario-"+today()+".xlsx"),302);}catch(android.content.ActivityNotFoundException missing){exportBytes=null;error("No hay selector disponible para guardar el archivo.");}}});});}
  /** Streams the prepared bytes to the spreadsheet document the user selected. */
  void saveExport(int result,Intent data){byte[] bytes=exportBytes;exportBytes=null;if(result!=Activity.RESULT_OK||data==null)return;if(bytes==null){Toast.makeText(activity,"Vuelve a descargar el inventario para guardarlo.",Toast.LENGTH_LONG).show();return;}Uri destination=data.getData();if(destination==null||!"content".equals(destination.getScheme()))return;work.execute(()->{boolean saved=false;try(OutputStream out=activity.getContentResolver().openOutputStream(destination,"wt")){if(out!=null){out.write(bytes);saved=true;}}catch(Exception ignored){}final boolean ok=saved;activity.runOnUiThread(()->{if(!activity.isDestroyed())Toast.makeText(activity,ok?"Inventario guardado en Excel.":"No se pudo guardar el archivo. Vuelve a descargarlo.",Toast.LENGTH_LONG).show();});});}
  /**
   * Panel with a bold title, plus a muted help line only when help is non-empty.
   */
  private LinearLayout section(LinearLayout parent,String title,String help){LinearLayout section=NativeStyle.panel(parent);label(section,title,18).setTypeface(null,Typeface.BOLD);if(!help.isEmpty())label(section,help,13).setTextColor(MUTED);return section;}
  /**
   * Resets the per-editor state and starts a new padded form. Every editor calls this before
   * adding fields, and status stays null until show adds it, so errors raised earlier appear as
   * toasts.
   */
  private void begin(String m){productDraft=null;form=col();form.setPadding(dp(20),dp(8),dp(20),dp(12));status=null;photoBusy=false;galleryHeader=null;photoAdd=null;photoRemoveAll=null;}
  /**
   * Adds the status line below all fields, then captures the company and business version at open
   * time; the body always carries that version, not the one current at submit. The save listener
   * is attached in onShow through getButton, so a failed validation keeps the dialog open. Its
   * order is requireChoice, build the body, flush the draft, then submit. The neutral refresh
   * button stays hidden until submit reveals it after an unconfirmed failure.
   */
  private void show(String t,Prepare p){status=label(form,"",14);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);ScrollView scroll=new ScrollView(activity);scroll.addView(form);final String tenant=host.company();final long version=business().optLong("version");final NativeDrafts.Editor draft=productDraft;editor=new AlertDialog.Builder(activity).setTitle(t).setView(scroll).setPositiveButton(t.equals("Editar producto")?"Guardar cambios":t.equals("Ingresar mercadería")?"Guardar ingreso":t.equals("Ajustar existencias")?"Guardar ajuste":t.equals("Anular ingreso")?"Confirmar anulación":t.equals("Eliminar producto")?"Eliminar producto":"Guardar",null).setNegativeButton("Cancelar",null).setNeutralButton("Actualizar",null).create();editor.setOnShowListener(d->{NativeStyle.dialog(editor);editor.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(photoBusy||saving)return;try{if(draft!=null)draft.requireChoice();JSONObject body=p.body().put("version",version);if(draft!=null)draft.flush();submit(body,tenant,draft);}catch(Exception validation){error(validation instanceof IllegalArgumentException?validation.getMessage():"Revisa los campos del formulario.");}});editor.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->new AlertDialog.Builder(activity).setTitle("Actualizar inventario").setMessage("El formulario no se enviará de nuevo. ¿Cerrar y cargar los últimos datos para revisar el resultado? "+(draft==null?"Los datos escritos en este formulario se descartarán.":"Vuelve a abrir el formulario para retomar un borrador disponible.")).setNegativeButton("Conservar formulario",null).setPositiveButton("Cerrar y actualizar",(x,y)->{editor.dismiss();host.reload();}).show());});
    // Only product editors have a draft, and it is closed whenever their dialog goes away.
    if(draft!=null)editor.setOnDismissListener(d->draft.close());editor.show();}
  /** Disables the form while the write is pending and restores it once the server answers. */
  private void submit(JSONObject body,String tenant,NativeDrafts.Editor draft){if(!host.company().equals(tenant))return;saving=true;status.setTextColor(MUTED);status.setText("Guardando en línea…");AlertDialog dialog=editor;Map<View,Boolean> locked=new HashMap<>();lock(form,locked);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);dialog.setCancelable(false);work.execute(()->{Exception error=null;JSONObject b=null;try{b=api.request("POST","/api/inventory",body,tenant);}catch(Exception e){error=e;}final JSONObject saved=b;final Exception finalError=error;activity.runOnUiThread(()->{saving=false;if(activity.isDestroyed())return;for(Map.Entry<View,Boolean> entry:locked.entrySet())entry.getKey().setEnabled(entry.getValue());dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);dialog.setCancelable(true);if(finalError==null&&tenant.equals(saved.optString("companyId"))&&host.company().equals(tenant)){if(draft!=null)draft.saved();dialog.dismiss();host.saved(saved);Toast.makeText(activity,"Guardado en línea. También disponible en la web.",Toast.LENGTH_LONG).show();}else{boolean fail=finalError instanceof StockApi.Failure;if(fail&&((StockApi.Failure)finalError).status==401){dialog.dismiss();host.expired();}else{int st=fail?((StockApi.Failure)finalError).status:0;error(fail?finalError.getMessage():"No se pudo confirmar el guardado. Actualiza para comprobar el resultado antes de repetir.");dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(st==400||st==413);if(st!=400&&st!=413)dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);}}});});}
  /**
   * Records each view's current enabled flag before disabling it, recursively, so submit can
   * restore the exact prior state; the locked stock field of an existing product stays disabled.
   * After the answer, submit accepts success only if the reply's companyId and the current company
   * both match the tenant. A 401 dismisses the dialog and calls expired. A 400 or 413 re-enables
   * Save. Any other failure keeps Save disabled and shows the refresh button.
   */
  private void lock(View view,Map<View,Boolean> locked){locked.put(view,view.isEnabled());view.setEnabled(false);if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)lock(((ViewGroup)view).getChildAt(i),locked);}
  /**
   * The gallery is rebuilt from images, keeping at most six non-empty, distinct entries; the
   * single image field is appended if absent and there is room, and the cover becomes the first
   * entry. The draft is keyed by account, company, "product" and the id or "new", and a new
   * product also receives the product list. An unknown unit makes indexOf return -1, clamped to 0
   * ("Unidad").
   */
  void edit(String original){JSONObject product=original==null?null:product(original);if(original!=null&&product==null)return;begin("Producto");image=product==null?"":product.optString("image");gallery=new ArrayList<>();if(product!=null){JSONArray stored=product.optJSONArray("images");if(stored!=null)for(int i=0;i<Math.min(6,stored.length());i++)if(!stored.optString(i).isEmpty()&&!gallery.contains(stored.optString(i)))gallery.add(stored.optString(i));}if(!image.isEmpty()&&!gallery.contains(image)&&gallery.size()<6)gallery.add(image);image=gallery.isEmpty()?"":gallery.get(0);NativeDrafts.Editor draft=new NativeDrafts(activity).open(host.account(),host.company(),"product",original==null?"new":original,NativeDrafts.revision(product),original==null?array("products"):new JSONArray());LinearLayout root=form;root.setBackgroundColor(0xfff4f7fc);form=section(root,"Datos principales","Nombre, precio y cantidad para comenzar.");EditText name=input("Nombre del producto",value(product,"name"),false);name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});EditText price=input("Precio de venta ($, sin puntos)",value(product,"price"),true),stock=input(product==null?"Existencias iniciales":"Existencias actuales · usa Ajustar para corregir",value(product,"stock"),true);if(product!=null)stock.setEnabled(false);watch(name,()->name.setError(null));watch(price,()->price.setError(null));watch(stock,()->stock.setError(null));label(form,"Unidad de medida",14);Spinner unit=new Spinner(activity);unit.setContentDescription("Unidad de medida del producto");unit.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"Unidad","Litro (L)","Mililitro (ml)","Kilogramo (kg)","Gramo (g)","Metro (m)","Caja","Tambor","Paquete","Botella"}));unit.setMinimumHeight(dp(48));unit.setPadding(dp(12),dp(8),dp(12),dp(8));unit.setBackground(NativeStyle.shape(activity,Color.WHITE,10,true));unit.setSelection(Math.max(0,Arrays.asList(UNITS).indexOf(product==null?"unidad":product.optString("unit","unidad"))));form.addView(unit);final TextView unitHelp=label(form,"",13);unitHelp.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View v,int pos,long id){String u=UNITS[pos];boolean dec=Arrays.asList("litro","mililitro","kilogramo","gramo","metro").contains(u);unitHelp.setText("Precio por 1 "+u+". "+(dec?"Cantidad: hasta 3 decimales (ej. 1,125).":"Cantidad: números enteros, sin fracciones.")+" Cambiar unidad no convierte precios ni cantidades.");unitHelp.setTextColor(MUTED);draft.changed();}public void onNothingSelected(AdapterView<?> parent){}});
    // For a new product this points to the receipt editor for restocking; for an existing one it
    // explains that stock is read-only here.
    label(form,product==null?"Para reponer un producto existente, usa Ingresar mercadería.":"Las existencias actuales se consultan aquí. Para corregirlas, usa Ajustar existencias desde Inventario.",13).setTextColor(MUTED);
    // The cost section opens expanded when the product has a non-null cost. With cost 1000 and
    // multiplier 1.5, the suggestion is 1500 with a 50% markup ((1.5 - 1) × 100). Invalid or empty
    // input disables "Aplicar", and the update runs once at build time so the text and button
    // start consistent.
    label(root,"Más detalles · opcional",14).setTextColor(MUTED);form=NativeStyle.fold(root,"Costos y precio sugerido",product!=null&&!product.isNull("cost"));label(form,"Calcula un precio de referencia si conoces el costo.",13).setTextColor(MUTED);EditText cost=input("Costo de compra ($) · opcional",value(product,"cost"),true),multiplier=input("Multiplicador de precio · opcional",value(product,"multiplier"),true);final TextView suggestion=label(form,"",14);suggestion.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);final Button applySuggestion=button(form,"Aplicar precio sugerido",()->{try{price.setText(Long.toString(suggestedPrice(amount(cost),number(multiplier))));suggestion.setText("Precio sugerido aplicado al formulario. Puedes ajustarlo antes de guardar.");}catch(Exception invalid){error("Indica costo y multiplicador válidos.");}});Runnable suggestionUpdate=()->{cost.setError(null);multiplier.setError(null);try{long suggested=suggestedPrice(amount(cost),number(multiplier));NumberFormat format=NumberFormat.getNumberInstance(new Locale("es","CL"));format.setMaximumFractionDigits(2);suggestion.setText("Precio sugerido: "+money(suggested)+" · Recargo sobre costo: "+format.format((number(multiplier)-1d)*100d)+"%. Tu precio final no cambia hasta aplicarlo.");suggestion.setTextColor(BLUE);applySuggestion.setEnabled(true);}catch(Exception invalid){suggestion.setText("Ingresa un costo y un multiplicador válidos para ver la sugerencia.");suggestion.setTextColor(MUTED);applySuggestion.setEnabled(false);}};watch(cost,suggestionUpdate);watch(multiplier,suggestionUpdate);suggestionUpdate.run();label(form,"El recargo se calcula sobre el costo; no es el margen sobre el precio de venta. Dejar el costo vacío significa que no lo conoces, no que sea cero.",12).setTextColor(MUTED);
    // This fold opens when the product already has a category or a non-null minimum.
    form=NativeStyle.fold(root,"Categoría y aviso de reposición",product!=null&&(!value(product,"category").isEmpty()||!product.isNull("minStock")));EditText category=input("Categoría · opcional",value(product,"category"),false),minStock=input("Mínimo para reponer · opcional (por defecto 5)",value(product,"minStock"),true);
    // Length limits are 60 for the category and 200 each for the supplier and invoice; the initial
    // purchase details fold opens only when either field already has a value.
    boolean advanced=product!=null&&(!value(product,"supplier").isEmpty()||!value(product,"purchaseInvoice").isEmpty());form=NativeStyle.fold(root,"Proveedor y compra",advanced);EditText supplier=input("Proveedor · opcional",value(product,"supplier"),false),invoice=input("Factura de compra · opcional",value(product,"purchaseInvoice"),false);category.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});supplier.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});invoice.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});watch(minStock,()->minStock.setError(null));label(form,"Proveedor y factura corresponden a la compra inicial; las reposiciones se registran en Ingresar mercadería. No aparecen en el catálogo público.",12).setTextColor(MUTED);
    // The picker allows multiple selections with request code 301. Removing all photos only takes
    // effect if the confirmation's editor is still the current, visible one and nothing is busy,
    // so a late tap cannot empty a different editor's gallery.
    form=NativeStyle.fold(root,"Fotos del producto",!gallery.isEmpty());galleryHeader=label(form,"",14);galleryHeader.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);galleryPreview=col();form.addView(galleryPreview);label(form,"Hasta 6 fotos. La primera es la portada del catálogo. Cada imagen se reduce antes de guardarla.",13).setTextColor(MUTED);photoAdd=button(form,"Elegir foto",()->{if(gallery.size()>=6){error("Puedes guardar hasta 6 fotos por producto.");return;}try{activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true),301);}catch(android.content.ActivityNotFoundException missing){error("No hay selector de fotos disponible.");}});photoRemoveAll=button(form,"Quitar todas las fotos",()->{if(photoBusy||saving)return;AlertDialog confirmation=editor;new AlertDialog.Builder(activity).setTitle("Quitar todas las fotos").setMessage("Se quitarán del producto y del catálogo cuando guardes los cambios. Cancelar el editor conservará las fotos guardadas.").setNegativeButton("Conservar fotos",null).setPositiveButton("Quitar del formulario",(x,y)->{if(confirmation==editor&&confirmation.isShowing()&&!photoBusy&&!saving){gallery.clear();updatePreview();status.setText("Las fotos se quitarán al guardar los cambios.");}}).show();});updatePreview();
    // The draft snapshot stores field texts, the spinner position, visibility and images, and
    // restore caps images at six. Validation runs name, price, stock, unit fit, minimum,
    // multiplier above zero, then cost. For an existing product, stock 2.5 after switching to
    // "caja" reports the error on the unit spinner because stock is locked. Empty optional cost,
    // multiplier and minimum are sent as JSON null, not zero, and a new product takes its id from
    // the draft.
    form=section(root,"Visibilidad en el catálogo","");CheckBox active=new CheckBox(activity);active.setText("Mostrar en el catálogo");active.setChecked(product==null||product.optBoolean("catalogVisible",true));active.setMinHeight(dp(48));form.addView(active);final TextView activeHelp=label(form,"",13);activeHelp.setTextColor(MUTED);Runnable updateActive=()->activeHelp.setText(active.isChecked()?"Al guardar, el producto podrá aparecer si tu catálogo está publicado. No confirma compras ni reserva existencias.":"Al guardar, quedará oculto del catálogo público. Se conservan el producto, sus fotos y sus movimientos en Inventario.");active.setOnCheckedChangeListener((b,on)->{updateActive.run();draft.changed();});updateActive.run();EditText[] drafted={name,price,stock,cost,multiplier,category,minStock,supplier,invoice};draft.bind(root,()->new JSONObject().put("fields",NativeDrafts.fields(drafted)).put("unit",unit.getSelectedItemPosition()).put("visible",active.isChecked()).put("images",new JSONArray(gallery)),saved->{NativeDrafts.restoreFields(saved.optJSONArray("fields"),drafted);unit.setSelection(saved.optInt("unit",0));active.setChecked(saved.optBoolean("visible",true));JSONArray stored=saved.optJSONArray("images");gallery.clear();for(int i=0;stored!=null&&i<Math.min(6,stored.length());i++)gallery.add(stored.optString(i));updatePreview();});draft.watch(drafted);productDraft=draft;form=root;show(product==null?"Nuevo producto":"Editar producto",()->{String u=UNITS[unit.getSelectedItemPosition()];if(name.getText().toString().trim().isEmpty())throw invalid(name,"Escribe el nombre del producto.");long parsedPrice;try{parsedPrice=amount(price);}catch(Exception e){throw invalid(price,"Ingresa el precio en pesos enteros, sin puntos de miles.");}double parsedStock;try{parsedStock=number(stock);}catch(Exception e){throw invalid(stock,"Ingresa una cantidad positiva o cero, sin puntos de miles.");}if(!validQuantity(parsedStock,u)){if(product!=null){unitHelp.setText("La cantidad actual no es compatible con esta unidad. Cambia la unidad elegida; las existencias no se convierten automáticamente.");unitHelp.setTextColor(0xffa62d2d);throw invalid(unit,"Cantidad no válida: usa enteros para unidades, cajas, tambores, paquetes y botellas; hasta 3 decimales para medidas.");}throw invalid(stock,"Cantidad no válida: usa enteros para unidades, cajas, tambores, paquetes y botellas; hasta 3 decimales para medidas.");}double parsedMinimum=0;if(minStock.length()>0)try{parsedMinimum=number(minStock);if(!validQuantity(parsedMinimum,u))throw new IllegalArgumentException();}catch(Exception e){throw invalid(minStock,"El mínimo debe ser cero o positivo y válido para la unidad elegida.");}double parsedMultiplier=0;if(multiplier.length()>0)try{parsedMultiplier=number(multiplier);if(parsedMultiplier<=0)throw new IllegalArgumentException();}catch(Exception e){throw invalid(multiplier,"El multiplicador debe ser mayor que cero.");}long parsedCost=0;if(cost.length()>0)try{parsedCost=amount(cost);}catch(Exception e){throw invalid(cost,"Ingresa el costo en pesos enteros, sin puntos de miles.");}JSONObject item=new JSONObject().put("name",name.getText().toString().trim()).put("price",parsedPrice).put("stock",parsedStock).put("unit",u).put("cost",cost.length()==0?JSONObject.NULL:parsedCost).put("multiplier",multiplier.length()==0?JSONObject.NULL:parsedMultiplier).put("category",category.getText().toString().trim()).put("minStock",minStock.length()==0?JSONObject.NULL:parsedMinimum).put("supplier",supplier.getText().toString().trim()).put("purchaseInvoice",invoice.getText().toString().trim()).put("catalogVisible",active.isChecked()).put("image",image).put("images",new JSONArray(gallery));return new JSONObject().put("action","upsert").put("productId",original==null?draft.operationId():original).put("create",product==null).put("product",item);});}
  /** Reference price: markup over cost, not margin over the sale price. */
  static long suggestedPrice(long cost,double multiplier){double value=cost*multiplier;if(cost<0||cost>9_007_199_254_740_991L||!Double.isFinite(multiplier)||multiplier<=0||!Double.isFinite(value)||Math.round(value)>9_007_199_254_740_991L)throw new IllegalArgumentException("Costo o multiplicador inválido.");return Math.round(value);}
  /** Expands any collapsed section holding the view, marks it and scrolls to it. */
  private IllegalArgumentException invalid(View v,String message){for(View p=v;p.getParent() instanceof View;p=(View)p.getParent())if(p.getVisibility()==View.GONE&&p.getParent() instanceof LinearLayout){LinearLayout parent=(LinearLayout)p.getParent();if(parent.getChildCount()>0&&parent.getChildAt(0) instanceof Button){p.setVisibility(View.VISIBLE);Button b=(Button)parent.getChildAt(0);b.setText(b.getText().toString().replace("＋","−"));}}if(v instanceof EditText)((EditText)v).setError(message);v.requestFocus();v.post(()->v.requestRectangleOnScreen(new android.graphics.Rect(0,0,v.getWidth(),v.getHeight()),false));return new IllegalArgumentException(message);}
  /**
   * Every gallery change goes through here. It marks the draft changed, resyncs image with the
   * cover, refreshes the counter and button states, and rebuilds all cards. Because of the
   * rebuild, the index captured by each card's buttons stays valid. "Usar de portada" moves a
   * photo to the front, shifting the photos before it down by one.
   */
  private void updatePreview(){if(productDraft!=null)productDraft.changed();image=gallery.isEmpty()?"":gallery.get(0);if(galleryHeader!=null)galleryHeader.setText("Fotos: "+gallery.size()+" de 6 · la primera es la portada");if(photoAdd!=null)photoAdd.setEnabled(!photoBusy&&gallery.size()<6);if(photoRemoveAll!=null){photoRemoveAll.setVisibility(gallery.isEmpty()?View.GONE:View.VISIBLE);photoRemoveAll.setEnabled(!photoBusy);}if(galleryPreview==null)return;galleryPreview.removeAllViews();for(int i=0;i<gallery.size();i++){final int index=i;LinearLayout card=NativeStyle.panel(galleryPreview);ImageView view=new ImageView(activity);view.setScaleType(ImageView.ScaleType.FIT_CENTER);view.setContentDescription("Foto "+(i+1)+" del producto");NativeCatalog.setImage(view,gallery.get(i));card.addView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(150)));label(card,i==0?"Portada":"Foto "+(i+1),13);if(i>0)button(card,"Usar de portada",()->{if(!photoBusy&&!saving){String moved=gallery.remove(index);gallery.add(0,moved);updatePreview();}});button(card,"Quitar foto",()->{if(!photoBusy&&!saving){gallery.remove(index);updatePreview();}});}if(gallery.isEmpty())label(galleryPreview,"Sin fotos todavía.",13);}
  /**
   * A single picked image goes through the batch path; null is ignored.
   */
  void photo(Uri uri){if(uri!=null)photos(Collections.singletonList(uri));}
  /** Adds a selected batch all at once: every file must be prepared before any of them enters the gallery. */
  void photos(List<Uri> uris){if(!editing()||photoBusy||saving||uris==null||uris.isEmpty())return;ArrayList<Uri> requested=new ArrayList<>(new LinkedHashSet<>(uris));if(requested.size()+gallery.size()>6){error("La selección supera el límite de 6 fotos. Elige menos imágenes; las anteriores se conservan.");return;}for(Uri uri:requested)if(uri==null||!"content".equals(uri.getScheme())){error("No se pudo leer la selección. Las fotos anteriores se conservan.");return;}photoBusy=true;editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);if(photoAdd!=null)photoAdd.setEnabled(false);if(photoRemoveAll!=null)photoRemoveAll.setEnabled(false);status.setText("Preparando fotos…");AlertDialog dialog=editor;work.execute(()->{ArrayList<String> prepared=new ArrayList<>();for(Uri uri:requested){String image=photoPreparation.prepare(uri);if(image==null){prepared.clear();break;}prepared.add(image);}activity.runOnUiThread(()->{if(activity.isDestroyed()||dialog!=editor||!dialog.isShowing())return;photoBusy=false;dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);if(prepared.size()!=requested.size()){updatePreview();error("No se pudo preparar la selección. Las fotos anteriores se conservan. Elige imágenes de hasta 10 MB cada una.");return;}for(String image:prepared)if(!gallery.contains(image))gallery.add(image);updatePreview();status.setText("Fotos listas. Pulsa Guardar para conservarlas en línea.");});});}
  /**
   * prepare returns the stored image string, or null when a file cannot be read or reduced. photos
   * drops duplicate URIs, rejects batches that would exceed six photos or contain non-content
   * URIs, and prepares every file on the worker thread. One null discards the whole batch, and
   * results are applied only if the same dialog is still showing. Prepared images already in the
   * gallery are skipped.
   */
  interface PhotoPreparation { String prepare(Uri uri); } PhotoPreparation photoPreparation;
  /**
   * The current date in the America/Punta_Arenas zone as an ISO string. It is the receipt's
   * default date, the picker's upper limit and part of the export file name.
   */
  private String today(){return java.time.LocalDate.now(java.time.ZoneId.of("America/Punta_Arenas")).toString();}
  /**
   * Quantities are summed in thousandths and rounded, so stock 1.2 plus 0.35 previews as 1.55
   * rather than a binary remainder. The date field is not focusable and opens a picker, converting
   * between its 0-based months and LocalDate. The saved date must round-trip exactly, so a
   * non-padded month is rejected, as is any future day. operationId is drawn once per dialog, so
   * repeated submissions from the same dialog share one requestId.
   */
  void receipt(String id){JSONObject product=product(id);if(product==null)return;begin("Ingreso");String unit=product.optString("unit","unidad");label(form,product.optString("name"),19).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));label(form,"Este ingreso suma unidades al producto existente. No crea otro producto ni registra un gasto o pago.",13).setTextColor(MUTED);label(form,"Existencias actuales: "+displayQuantity(product.optDouble("stock"))+" "+unitShort(unit),16);EditText quantity=input("Cantidad que ingresa","",true);TextView result=label(form,"",16);result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);Runnable update=()->{quantity.setError(null);try{double q=number(quantity);double finalQuantity=Math.round((product.optDouble("stock")+q)*1000d)/1000d;if(q<=0||!validQuantity(q,unit)||!validQuantity(finalQuantity,unit))throw new IllegalArgumentException();result.setText("Después del ingreso: "+displayQuantity(finalQuantity)+" "+unitShort(unit)+" (+"+displayQuantity(q)+")");result.setTextColor(BLUE);}catch(Exception invalid){result.setText("Ingresa una cantidad válida para ver las existencias resultantes.");result.setTextColor(MUTED);}};watch(quantity,update);update.run();EditText date=input("Fecha (AAAA-MM-DD)",today(),false);date.setFocusable(false);date.setOnClickListener(v->{LocalDate d;try{d=LocalDate.parse(date.getText().toString());}catch(Exception invalid){d=LocalDate.parse(today());}DatePickerDialog picker=new DatePickerDialog(activity,(p,year,month,day)->{date.setText(LocalDate.of(year,month+1,day).toString());date.setError(null);},d.getYear(),d.getMonthValue()-1,d.getDayOfMonth());picker.getDatePicker().setMaxDate(LocalDate.parse(today()).atTime(23,59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());picker.show();});LinearLayout root=form;form=NativeStyle.fold(root,"Proveedor y referencia · opcional",!product.optString("supplier").isEmpty());EditText supplier=input("Proveedor · opcional",product.optString("supplier"),false),reference=input("Factura, guía o referencia · opcional","",false),notes=input("Observación · opcional","",false);for(EditText e:new EditText[]{supplier,reference,notes})e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});label(form,"Son referencias del ingreso. No cambian el proveedor original del producto ni emiten documentos tributarios.",12).setTextColor(MUTED);form=root;final String operationId=UUID.randomUUID().toString();show("Ingresar mercadería",()->{double q;try{q=number(quantity);double finalQuantity=Math.round((product.optDouble("stock")+q)*1000d)/1000d;if(q<=0||!validQuantity(q,unit)||!validQuantity(finalQuantity,unit))throw new IllegalArgumentException();}catch(Exception e){throw invalid(quantity,"La cantidad debe ser positiva y válida para la unidad, sin superar el límite de existencias.");}try{LocalDate parsed=LocalDate.parse(date.getText().toString());if(!parsed.toString().equals(date.getText().toString())||parsed.isAfter(LocalDate.parse(today())))throw new IllegalArgumentException();}catch(Exception invalid){throw invalid(date,"Elige una fecha válida; el ingreso no puede ser futuro.");}return new JSONObject().put("action","receipt").put("productId",id).put("requestId",operationId).put("quantity",q).put("date",date.getText().toString()).put("supplier",supplier.getText().toString().trim()).put("reference",reference.getText().toString().trim()).put("notes",notes.getText().toString().trim());});}
  /**
   * The user enters the counted total, not the difference. before is read once when the dialog
   * opens, and the preview delta is rounded to thousandths: 10 kg recorded and 7.5 counted shows
   * "Se restarán 2,5 kg". The rental warning appears only when units are held.
   */
  void adjust(String id){JSONObject product=product(id);if(product==null)return;begin("Ajuste");String unit=product.optString("unit","unidad");double before=product.optDouble("stock");long rented=NativeSharedStock.held(state(),id);label(form,product.optString("name"),19).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));label(form,"Registrado en JalviLin: "+displayQuantity(before)+" "+unitShort(unit),16);label(form,"Escribe la cantidad total que contaste, no la diferencia. Para sumar una entrega nueva, usa Ingresar mercadería.",13).setTextColor(MUTED);if(rented>0)label(form,rented+" unidades están en arriendo o revisión. El conteo no puede ser menor que esa cantidad.",13).setTextColor(0xff806017);EditText counted=input("Cantidad total contada","",true);TextView difference=label(form,"Escribe la cantidad real para revisar el ajuste.",16);difference.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);watch(counted,()->{counted.setError(null);try{double cantidad=number(counted);if(!validQuantity(cantidad,unit))throw new IllegalArgumentException();double delta=Math.round((cantidad-before)*1000d)/1000d;difference.setText(displayQuantity(before)+" → "+displayQuantity(cantidad)+" "+unitShort(unit)+" · "+(delta==0?"Sin diferencia":(delta>0?"Se sumarán ":"Se restarán ")+displayQuantity(Math.abs(delta))+" "+unitShort(unit)));difference.setTextColor(delta<0?0xff954e3c:delta>0?BLUE:MUTED);}catch(Exception invalid){difference.setText("Escribe una cantidad válida, desde cero.");difference.setTextColor(MUTED);}});EditText reason=input("Motivo del ajuste (obligatorio)","",false);
    // Saving requires a valid count that differs from before, is not below the held units, and
    // comes with a non-empty reason; each failure marks the offending field.
    reason.setSingleLine(false);reason.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);reason.setMinLines(3);reason.setGravity(Gravity.TOP|Gravity.START);reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});watch(reason,()->reason.setError(null));label(form,"Se guardarán fecha, cantidad anterior, cantidad nueva y motivo en Historial. No crea una compra ni una venta ni modifica tus ingresos.",13).setTextColor(MUTED);show("Ajustar existencias",()->{double quantity;try{quantity=number(counted);if(!validQuantity(quantity,unit)||quantity==before)throw new IllegalArgumentException();}catch(Exception invalid){throw invalid(counted,"Indica una cantidad total distinta y válida para esta unidad.");}if(quantity<rented)throw invalid(counted,"El conteo no puede ser menor que las unidades arrendadas o en revisión.");if(reason.getText().toString().trim().isEmpty())throw invalid(reason,"Escribe el motivo del ajuste.");return new JSONObject().put("action","adjust").put("productId",id).put("quantity",quantity).put("reason",reason.getText().toString().trim());});}
  /**
   * Both page numbers reset when a different product's history opens. reversed gathers the receipt
   * ids named by reversalOf entries, and reversal entries themselves are left out of the list.
   * Receipts are gathered newest first, 25 per page, and the page is clamped to the last one: 60
   * receipts give pages 0 to 2. Paging or reversing dismisses this dialog and rebuilds or replaces
   * it.
   */
  void history(String id){JSONObject product=product(id);if(product==null)return;if(!historyId.equals(id)){historyId=id;receiptPage=0;movementPage=0;}LinearLayout c=col();c.setPadding(dp(18),dp(8),dp(18),dp(12));label(c,"Existencias actuales: "+displayQuantity(product.optDouble("stock"))+" "+unitShort(product.optString("unit","unidad")),18);label(c,"El saldo inicial corresponde al inicio del historial; no reconstruye movimientos anteriores.",14).setTextColor(MUTED);JSONArray receipts=array("receipts");Set<String> reversed=new HashSet<>();for(int i=0;i<receipts.length();i++){JSONObject receipt=receipts.optJSONObject(i);if(receipt!=null&&receipt.has("reversalOf"))reversed.add(receipt.optString("reversalOf"));}List<JSONObject> productReceipts=new ArrayList<>();List<JSONObject> movements=new ArrayList<>();for(int i=receipts.length()-1;i>=0;i--){JSONObject receipt=receipts.optJSONObject(i);if(receipt==null||receipt.has("reversalOf"))continue;JSONArray items=receipt.optJSONArray("items");for(int j=0;items!=null&&j<items.length();j++)if(id.equals(items.optJSONObject(j).optString("id"))){productReceipts.add(receipt);break;}}receiptPage=Math.min(receiptPage,Math.max(0,(productReceipts.size()-1)/25));int receiptStart=receiptPage*25;label(c,"Ingresos registrados ("+productReceipts.size()+")",18);for(int i=receiptStart;i<Math.min(productReceipts.size(),receiptStart+25);i++){JSONObject receipt=productReceipts.get(i);label(c,"Ingreso · "+NativeStyle.date(receipt.optString("date"))+"\n"+receipt.optString("reference")+(reversed.contains(receipt.optString("id"))?" · Anulado":""),15);if(!reversed.contains(receipt.optString("id")))button(c,"Anular este ingreso",()->{editor.dismiss();reverse(id,receipt);});}if(receiptPage>0)button(c,"Ingresos más recientes",()->{editor.dismiss();receiptPage--;history(id);});if(receiptStart+25<productReceipts.size())button(c,"Ingresos más antiguos",()->{editor.dismiss();receiptPage++;history(id);});
    // Movements show newest first, 100 per page. A stored delta wins; otherwise after minus before
    // is rounded to thousandths. A sale's reference becomes its invoice number when the matching
    // sale has one, and notes are labelled as the reason for adjustments and as an observation
    // otherwise.
    JSONArray all=array("movements");for(int i=all.length()-1;i>=0;i--){JSONObject movement=all.optJSONObject(i);if(movement==null||!id.equals(movement.optString("productId")))continue;movements.add(movement);}movementPage=Math.min(movementPage,Math.max(0,(movements.size()-1)/100));int movementStart=movementPage*100;label(c,"Movimientos ("+movements.size()+")",18);for(int i=movementStart;i<Math.min(movements.size(),movementStart+100);i++){JSONObject movement=movements.get(i);LinearLayout row=NativeStyle.panel(c);label(row,movementName(movement.optString("type")),17).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));label(row,NativeStyle.date(movement.optString("date")),13).setTextColor(MUTED);String movementUnit=movement.optString("unit","unidad");label(row,displayQuantity(movement.optDouble("before"))+" → "+displayQuantity(movement.optDouble("after"))+" "+unitShort(movementUnit),18);double delta=movement.has("delta")?movement.optDouble("delta"):Math.round((movement.optDouble("after")-movement.optDouble("before"))*1000d)/1000d;label(row,"Diferencia: "+(delta>0?"+":"")+displayQuantity(delta)+" "+unitShort(movementUnit),14).setTextColor(delta<0?0xff954e3c:BLUE);String reference=movement.optString("reference");if("sale".equals(movement.optString("type"))){JSONArray sales=array("sales");for(int saleIndex=0;saleIndex<sales.length();saleIndex++){JSONObject sale=sales.optJSONObject(saleIndex);if(sale!=null&&sale.optString("id").equals(movement.optString("saleId"))&&!sale.optString("invoiceNumber").isEmpty()){reference="Factura "+sale.optString("invoiceNumber");break;}}}if(!reference.isEmpty())label(row,"Referencia: "+reference,13);if(!movement.optString("notes").isEmpty())label(row,("adjustment".equals(movement.optString("type"))?"Motivo: ":"Observación: ")+movement.optString("notes"),14);label(row,"Registrado: "+NativeStyle.date(movement.optString("recordedAt",movement.optString("date")))+" · hora de Punta Arenas",12).setTextColor(MUTED);}if(movements.isEmpty())label(c,"El historial comenzará con el próximo cambio guardado.",15);if(movementPage>0)button(c,"Movimientos más recientes",()->{editor.dismiss();movementPage--;history(id);});if(movementStart+100<movements.size())button(c,"Movimientos más antiguos",()->{editor.dismiss();movementPage++;history(id);});ScrollView scroll=new ScrollView(activity);scroll.addView(c);editor=new AlertDialog.Builder(activity).setTitle(product.optString("name")).setView(scroll).setPositiveButton("Cerrar",null).create();editor.show();NativeStyle.dialog(editor);}
  /**
   * Unknown movement types are shown by their raw type string.
   */
  static String movementName(String type){switch(type){case"receipt":return"Ingreso de mercadería";case"receiptReversal":return"Anulación de ingreso";case"adjustment":return"Ajuste de cantidad";case"unitChange":return"Cambio de unidad";case"initial":return"Saldo inicial";case"sale":return"Venta";case"return":return"Devolución por anulación";default:return type;}}
  /** Checks every reversal rule against the current state; returns the reason the receipt cannot be reversed, or an empty string. */
  private String reversalProblem(JSONObject receipt){if(receipt==null||receipt.has("reversalOf"))return"Este ingreso ya fue anulado o no está disponible.";JSONArray current=array("receipts");boolean original=false;for(int i=0;i<current.length();i++){JSONObject other=current.optJSONObject(i);if(other==null)continue;if(receipt.optString("id").equals(other.optString("reversalOf")))return"Este ingreso ya fue anulado. Actualiza el inventario.";if(receipt.optString("id").equals(other.optString("id")))original=true;}if(!original)return"Este ingreso ya no está disponible. Actualiza el inventario.";JSONArray items=receipt.optJSONArray("items");if(items==null||items.length()==0)return"El ingreso no tiene productos disponibles para revisar.";Map<String,Double> pending=new HashMap<>();for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)return"Revisa los productos de este ingreso.";String productId=item.optString("id");JSONObject candidate=product(productId);if(candidate==null)return"Un producto del ingreso ya no está en Inventario. Actualiza y revisa antes de anular.";String unit=candidate.optString("unit","unidad");if(!unit.equals(item.optString("unit","unidad")))return"La unidad de un producto cambió. Revisa el inventario antes de anular.";double after=Math.round((pending.containsKey(productId)?pending.get(productId):candidate.optDouble("stock"))*1000d-item.optDouble("qty")*1000d)/1000d;if(!validQuantity(after,unit))return"No puedes anular este ingreso: dejaría existencias negativas o una cantidad inválida.";if(after<NativeSharedStock.held(state(),productId))return"No puedes anular este ingreso: hay unidades arrendadas o en revisión comprometidas.";pending.put(productId,after);}return"";}
  /**
   * The preview subtracts each item from a running per-product figure, so a product listed twice
   * shows chained steps: stock 10 with items 3 and 4 shows 10 → 7, then 7 → 3. Items whose product
   * no longer exists get a notice row instead.
   */
  private void reverse(String id,JSONObject receipt){begin("Anulación");label(form,"Se anulará el ingreso completo",19).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));label(form,"Se descontarán las unidades de todos sus productos. El ingreso original y el motivo de anulación se conservarán en el historial.",14);label(form,NativeStyle.date(receipt.optString("date")),14);if(!receipt.optString("reference").isEmpty())label(form,"Referencia: "+receipt.optString("reference"),14);if(!receipt.optString("supplier").isEmpty())label(form,"Proveedor: "+receipt.optString("supplier"),14);JSONArray items=receipt.optJSONArray("items");Map<String,Double> simulated=new HashMap<>();for(int i=0;items!=null&&i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;JSONObject product=product(item.optString("id"));LinearLayout row=NativeStyle.panel(form);if(product==null){label(row,"Producto no disponible: "+item.optString("id"),14);continue;}String unit=product.optString("unit","unidad"),productId=item.optString("id");double before=simulated.containsKey(productId)?simulated.get(productId):product.optDouble("stock"),after=Math.round((before-item.optDouble("qty"))*1000d)/1000d;simulated.put(productId,after);label(row,product.optString("name")+": "+displayQuantity(before)+" → "+displayQuantity(after)+" "+unitShort(unit),16);label(row,"Se descontarán "+displayQuantity(item.optDouble("qty"))+" "+unitShort(item.optString("unit","unidad")),13).setTextColor(MUTED);}
    // reversalProblem rejects reversal entries, receipts already reversed or no longer listed, and
    // empty or null items. It also rejects missing products, changed units, and results that are
    // invalid or below held units, using the same running subtraction. Its result at open sets
    // whether Confirm starts enabled, and it is rerun against current state on every confirm.
    // requestId is fixed per dialog.
    String problem=reversalProblem(receipt);if(!problem.isEmpty())label(form,problem,14).setTextColor(0xffa62d2d);EditText reason=input("Motivo de anulación (obligatorio)","",false);reason.setSingleLine(false);reason.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);reason.setMinLines(3);reason.setGravity(Gravity.TOP|Gravity.START);reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});watch(reason,()->reason.setError(null));final String operationId=UUID.randomUUID().toString();show("Anular ingreso",()->{String currentProblem=reversalProblem(receipt);if(!currentProblem.isEmpty())throw new IllegalArgumentException(currentProblem);if(reason.getText().toString().trim().isEmpty())throw invalid(reason,"Escribe el motivo de la anulación.");return new JSONObject().put("action","reverseReceipt").put("productId",id).put("receiptId",receipt.optString("id")).put("requestId",operationId).put("notes",reason.getText().toString().trim());});editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(problem.isEmpty());}
  /**
   * Deletion is refused up front when stock is non-zero or units are held, with an explanatory
   * dialog instead of the form. The confirm action rechecks both against the current product, so a
   * change since opening aborts the request.
   */
  void remove(String id){JSONObject product=product(id);if(product==null)return;String blocked=product.optDouble("stock")!=0?"Este producto todavía tiene existencias. Solo se eliminan productos sin existencias. Puedes ocultarlo del catálogo desde Editar.":(NativeSharedStock.held(state(),id)>0?"Este producto tiene unidades arrendadas o en revisión. Revisa sus movimientos antes de eliminarlo.":"");if(!blocked.isEmpty()){editor=new AlertDialog.Builder(activity).setTitle("No se puede eliminar").setMessage(blocked).setPositiveButton("Entendido",null).create();editor.show();NativeStyle.dialog(editor);return;}begin("Eliminar producto");label(form,product.optString("name"),19).setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));label(form,"Se retirará del inventario y del catálogo al confirmar. Sus ventas e historial se conservarán. Si anulas una venta, podrá volver al inventario con las unidades devueltas.",16);label(form,"Existencias actuales: 0 · No se borran las ventas ni sus movimientos.",13).setTextColor(MUTED);show("Eliminar producto",()->{JSONObject current=product(id);if(current==null||current.optDouble("stock")!=0||NativeSharedStock.held(state(),id)>0)throw new IllegalArgumentException("El producto cambió o tiene unidades comprometidas. Actualiza antes de eliminarlo.");return new JSONObject().put("action","delete").put("productId",id);});}
}
