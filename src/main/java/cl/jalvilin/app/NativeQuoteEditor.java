/*
 * Builds the dialog form that creates, edits or duplicates a quote, and writes the saved quote
 * into a copy of the business state. The static open methods check that the company profile has a
 * name, then the constructor builds the form. Lines come from inventory products or free concepts
 * through addLine, and every edit calls refreshTotal, which runs items(false) and Amounts.show for
 * a live summary. The save lambda checks the form strictly, copies the business with
 * editableBusiness, takes the stored quote (findEditable) or a new one (newQuote), then fills it
 * with putTerms. The rows list and dates array are shared by the UI callbacks and the save lambda.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeQuoteEditor {
  /**
   * items() reads UNITS[selected position], so this order must match the spinner built in addLine.
   * A stored unit not found here falls back to index 0.
   */
  private static final String[] UNITS = {"unidad","litro","mililitro","kilogramo","gramo","metro","caja","tambor","paquete","botella"};
  /**
   * STATUSES and STATUS_LABELS are parallel: the spinner shows the labels, and putTerms uses the
   * selected position to index STATUSES.
   */
  private static final String[] STATUSES = {"draft","sent","accepted","cancelled"};
  private static final String[] STATUS_LABELS = {"Borrador","Enviada","Aceptada","Anulada"};
  /**
   * Profile keys copied into each new quote's issuer record. newQuote stores missing or JSON-null
   * keys as empty strings.
   */
  private static final String[] ISSUER = {"name","rut","giro","address","commune","city","phone","email"};
  /**
   * id is fixed for the dialog's lifetime. dates[0] is the issue date and dates[1] the validity
   * end; the date pickers change them and the save lambda reads them.
   */
  private final Activity activity;private final NativeSales ui;private final String company;private final String id;private final LocalDate[]dates;
  private final LinearLayout lines;private final EditText discount;private final Amounts amounts;private final List<Line>rows=new ArrayList<>();
  /**
   * edit is true only for a seed that is not a copy. A copy keeps the seed's customer, contact,
   * items, discount and notes, but gets a fresh id, today's dates and draft status.
   */
  private NativeQuoteEditor(Activity activity,NativeSales ui,JSONObject seed,boolean copy){this.activity=activity;this.ui=ui;company=ui.company();
    boolean edit=seed!=null&&!copy;id=edit?seed.optString("id"):UUID.randomUUID().toString();LocalDate today=LocalDate.now(SalesMath.ZONE);
    // A stored date is kept only in edit mode and only when SalesMath.day parses it. Otherwise a
    // quote issued on day D is valid until D plus 15 days.
    dates=new LocalDate[]{(edit?SalesMath.day(seed.optString("issuedOn")):null)==null?today:SalesMath.day(seed.optString("issuedOn")),(edit?SalesMath.day(seed.optString("validUntil")):null)==null?today.plusDays(15):SalesMath.day(seed.optString("validUntil"))};
    LinearLayout root=ui.col();if(copy)ui.text(root,"La copia parte como borrador con fechas nuevas. Puedes revisarla antes de guardar.",14);
    if(seed==null)ui.text(root,"Prepara una propuesta para tu cliente. Puedes cotizar productos del inventario y conceptos como servicios o mano de obra.",14);
    LinearLayout clientSection=NativeSimpleSupply.section(ui,root,"Cliente y vigencia");EditText customer=NativeSimpleSupply.field(ui,clientSection,"Cliente",160);
    EditText contact=NativeSimpleSupply.field(ui,clientSection,"Correo o teléfono · opcional",250);if(seed!=null){customer.setText(seed.optString("customer"));contact.setText(seed.optString("contact"));}
    date(clientSection,0,"Emisión");date(clientSection,1,"Válida hasta");ui.text(root,"Productos y conceptos",19).setTypeface(null,Typeface.BOLD);lines=ui.col();root.addView(lines);
    ui.button(root,"Agregar producto del inventario",false,this::chooseProduct);ui.button(root,"Agregar concepto libre",false,()->addLine(null));
    // A seeded discount goes through Double.toString, so a stored 10 shows as "10.0". New quotes
    // and copies start as draft.
    discount=discountField(ui,root,seed==null?"0":Double.toString(seed.optDouble("discountPercent",0)));Spinner status=statusField(ui,root,edit?seed.optString("status"):"draft");amounts=new Amounts(ui,root,discount);
    NativeSimpleSupply.watch(discount,this::refreshTotal);JSONArray source=seed==null?null:seed.optJSONArray("items");
    // At most 50 seeded items are loaded, the same cap atLimit enforces. stripTrailingZeros turns
    // a qty of 2.0 into "2". focus is false, so there is a single refreshTotal afterwards instead
    // of one per line.
    for(int i=0;source!=null&&i<Math.min(50,source.length());i++){JSONObject item=source.optJSONObject(i);if(item!=null)addLine(item.optString("productId"),item.optString("name"),BigDecimal.valueOf(item.optDouble("qty",1)).stripTrailingZeros().toPlainString(),item.optString("unit","unidad"),Long.toString(item.optLong("price")),false);}
    refreshTotal();EditText notes=NativeSimpleSupply.field(ui,root,"Observaciones · opcional",2000);notes.setSingleLine(false);notes.setMinLines(2);if(seed!=null)notes.setText(seed.optString("notes"));
    // Checks run in order (customer, dates, at least one row) before anything is built. Each
    // failure is an IllegalArgumentException carrying the message for the user. items(true) then
    // flags the first bad line field.
    ui.dialogAt("/api/business",edit?"Editar cotización":copy?"Duplicar cotización":"Nueva cotización",root,()->{
      if(ui.value(customer).isEmpty())throw NativeSimpleSupply.invalid(customer,"Indica el nombre del cliente.");
      // Equal dates pass; only an end date before the issue date is rejected.
      if(dates[1].isBefore(dates[0]))throw new IllegalArgumentException("La vigencia debe terminar el día de emisión o después.");
      if(rows.isEmpty())throw new IllegalArgumentException("Agrega al menos un producto o concepto.");
      // editableBusiness returns a deep copy of state, so nothing below touches ui.business()
      // itself. The changed copy is what the lambda returns.
      JSONArray items=items(true);JSONObject business=editableBusiness(ui,company);JSONObject state=business.getJSONObject("state");JSONArray quotes=state.optJSONArray("quotes");
      // When editing, the quote found inside the copied array is changed in place. A new quote is
      // appended only at the step below, guarded by !edit.
      if(quotes==null)quotes=new JSONArray();JSONObject q=edit?findEditable(quotes,seed):newQuote(quotes,business.getJSONObject("profile"));
      q.put("customer",ui.value(customer)).put("contact",ui.value(contact)).put("notes",ui.value(notes)).put("issuedOn",dates[0].toString()).put("validUntil",dates[1].toString()).put("items",items);
      putTerms(ui,q,items,discount,status);if(!edit)quotes.put(q);state.put("quotes",quotes);return business;},true);
    // The label is changed after dialogAt, which relies on ui.dialog() returning the dialog just
    // shown.
    ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Guardar cotización");}
  /**
   * Without a non-blank profile name, only a message appears and no editor is built.
   */
  static void open(Activity activity,NativeSales ui){open(activity,ui,null,false);} static void open(Activity activity,NativeSales ui,JSONObject seed,boolean copy){JSONObject profile=ui.business()==null?null:ui.business().optJSONObject("profile");if(profile==null||profile.optString("name").trim().isEmpty()){new AlertDialog.Builder(activity).setMessage("Completa el nombre de tu empresa antes de guardar una cotización.").setPositiveButton("Entendido",null).show();return;}
    new NativeQuoteEditor(activity,ui,seed,copy);}
  /**
   * Optimistic check: the stored updatedAt must still equal the one in the seed. putTerms changes
   * updatedAt on every save, so a save from another dialog makes this one fail instead of
   * overwriting it. A missing id fails as well.
   */
  private JSONObject findEditable(JSONArray quotes,JSONObject seed) throws JSONException{for(int i=0;i<quotes.length();i++){JSONObject q=quotes.getJSONObject(i);if(id.equals(q.optString("id"))){if(!seed.optString("updatedAt").equals(q.optString("updatedAt")))throw new IllegalArgumentException("La cotización cambió. Cierra y vuelve a abrirla.");return q;}}throw new IllegalArgumentException("La cotización ya no está disponible. Actualiza el historial.");}
  /**
   * The number is one more than the highest existing number: stored numbers 3, 7 and 5 give 8, and
   * an empty list gives 1. The ceiling 9007199254740991 is 2^53−1, the largest integer a double
   * holds exactly. The same id already being present is rejected. At 2000 quotes no more are
   * accepted.
   */
  private JSONObject newQuote(JSONArray quotes,JSONObject profile) throws JSONException{if(quotes.length()>=2000)throw new IllegalArgumentException("Se alcanzó el límite de 2.000 cotizaciones de esta empresa.");long next=0;for(int i=0;i<quotes.length();i++){JSONObject q=quotes.getJSONObject(i);if(id.equals(q.optString("id")))throw new IllegalArgumentException("Esta cotización ya está registrada. Actualiza el historial.");next=Math.max(next,q.optLong("number"));}if(next>=9007199254740991L)throw new IllegalArgumentException("No se puede asignar otro número de cotización.");JSONObject issuer=new JSONObject();for(String k:ISSUER)issuer.put(k,profile.isNull(k)?"":profile.optString(k,""));return new JSONObject().put("id",id).put("number",next+1).put("issuer",issuer);}
  /**
   * The button is created with an empty action, then given a real listener that can capture b.
   * DatePickerDialog months are zero-based, hence getMonthValue()-1 going in and m+1 coming out.
   */
  private void date(LinearLayout p,int i,String title){Button b=ui.button(p,title+" · "+NativeStyle.date(dates[i].toString()),false,()->{});b.setContentDescription("Elegir fecha de ".concat(i==0?"emisión":"vigencia"));b.setOnClickListener(v->new DatePickerDialog(activity,(d,y,m,day)->{dates[i]=LocalDate.of(y,m+1,day);b.setText(title+" · "+NativeStyle.date(dates[i].toString()));},dates[i].getYear(),dates[i].getMonthValue()-1,dates[i].getDayOfMonth()).show());}
  /**
   * visible is kept parallel to the adapter entries, so a clicked list position indexes visible
   * directly. filter rebuilds both on every search change. The match is a normalized substring
   * test against name plus category.
   */
  private void chooseProduct(){if(atLimit())return;LinearLayout root=ui.col();root.setPadding(ui.dp(16),ui.dp(8),ui.dp(16),ui.dp(8));EditText search=ui.field(root,"Buscar producto","",false);search.setHint("Nombre o categoría");ListView list=new ListView(activity);root.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ui.dp(240)));TextView count=ui.text(root,"",13);ArrayAdapter<String>adapter=new ArrayAdapter<>(activity,android.R.layout.simple_list_item_1,new ArrayList<>());list.setAdapter(adapter);List<JSONObject>visible=new ArrayList<>();JSONArray products=ui.rows("products");Runnable filter=()->{visible.clear();adapter.clear();String q=ui.norm(ui.value(search));for(int i=0;i<products.length();i++){JSONObject p=products.optJSONObject(i);if(p!=null&&ui.norm(p.optString("name")+" "+p.optString("category")).contains(q)){visible.add(p);adapter.add(p.optString("name")+" · "+ui.money(p.optLong("price"))+" / "+p.optString("unit","unidad"));}}count.setText(visible.isEmpty()?"No hay productos que coincidan.":visible.size()+" productos");};NativeSimpleSupply.watch(search,filter);filter.run();AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Elegir producto").setView(root).setNegativeButton("Volver",null).create();list.setOnItemClickListener((p,v,position,i)->{JSONObject product=visible.get(position);dialog.dismiss();addLine(product);});dialog.show();NativeStyle.dialog(dialog);}
  /**
   * Shows a toast and returns true once 50 rows exist. Both the product chooser and addLine call
   * it.
   */
  private boolean atLimit(){if(rows.size()<50)return false;Toast.makeText(activity,"La cotización admite hasta 50 líneas.",Toast.LENGTH_SHORT).show();return true;}
  /**
   * An empty productId marks a free concept, which starts with quantity 1, unit "unidad" and a
   * blank price.
   */
  private void addLine(JSONObject product){if(product==null){addLine("","","1","unidad","",true);return;}addLine(product.optString("id"),product.optString("name"),"1",product.optString("unit","unidad"),Long.toString(product.optLong("price")),true);}
  /**
   * Each row's widgets are wrapped in a Line and added to rows. Quitar removes that same Line and
   * its view, then refreshes. Text watchers and the unit spinner also refresh. With focus, a free
   * concept focuses its description and a product line focuses its quantity, scrolled into view
   * once laid out.
   */
  private void addLine(String productId,String name,String qty,String unit,String price,boolean focus){if(atLimit())return;LinearLayout row=NativeStyle.panel(lines);LinearLayout top=new LinearLayout(activity);top.setGravity(android.view.Gravity.CENTER_VERTICAL);row.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));TextView title=ui.text(top,productId.isEmpty()?"Concepto libre":"Producto del inventario",16);title.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));EditText description=NativeSimpleSupply.field(ui,row,"Descripción",160);description.setText(name);EditText q=ui.field(row,"Cantidad",qty,true);Spinner unitBox=ui.choice(row,"Unidad",UNITS,Math.max(0,Arrays.asList(UNITS).indexOf(unit)));EditText p=ui.field(row,"Precio unitario (CLP)",price,true);Line line=new Line(productId,description,q,p,unitBox);rows.add(line);ui.button(top,"Quitar",false,()->{rows.remove(line);lines.removeView(row);refreshTotal();}).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));for(EditText field:new EditText[]{description,q,p})NativeSimpleSupply.watch(field,this::refreshTotal);unitBox.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>parent,android.view.View view,int index,long itemId){refreshTotal();}public void onNothingSelected(android.widget.AdapterView<?>parent){}});if(focus){refreshTotal();EditText target=productId.isEmpty()?description:q;target.requestFocus();target.post(()->target.requestRectangleOnScreen(new android.graphics.Rect(0,0,target.getWidth(),target.getHeight()),false));}}
  /**
   * Lines are processed in row order and the first invalid one throws. strict routes the error
   * through NativeSimpleSupply.invalid to flag the field. A quantity must be positive and accepted
   * by NativeInventory.validQuantity for the chosen unit. The price must parse through ui.whole.
   */
  private JSONArray items(boolean strict) throws JSONException{JSONArray result=new JSONArray();for(Line line:rows){String name=ui.value(line.name);String unit=UNITS[line.units.getSelectedItemPosition()];if(name.isEmpty())throw invalid(line.name,"Escribe una descripción para cada línea.",strict);double qty;try{qty=ui.number(line.quantity);if(qty<=0||!NativeInventory.validQuantity(qty,unit))throw new IllegalArgumentException();}catch(IllegalArgumentException e){throw invalid(line.quantity,"Ingresa una cantidad positiva válida para esta unidad.",strict);}long price;try{price=ui.whole(line.price);}catch(IllegalArgumentException e){throw invalid(line.price,"Ingresa un precio entero en pesos, desde cero.",strict);}result.put(new JSONObject().put("productId",line.productId).put("name",name).put("qty",qty).put("unit",unit).put("price",price));}return result;}
  private IllegalArgumentException invalid(EditText field,String message,boolean strict){return strict?NativeSimpleSupply.invalid(field,message):new IllegalArgumentException(message);}
  /**
   * Any invalid line leaves items null. Amounts then shows the prompt to complete the lines
   * instead of a total.
   */
  private void refreshTotal(){JSONArray items=null;try{if(!rows.isEmpty())items=items(false);}catch(IllegalArgumentException|JSONException ignored){}amounts.show(items);}
  /**
   * Rejects saving if the active company changed since the dialog opened. The state is deep-copied
   * by a toString/parse round trip, while the profile object is passed by reference.
   */
  private static JSONObject editableBusiness(NativeSales ui,String company) throws JSONException{if(!company.equals(ui.company()))throw new IllegalArgumentException("Cambió la empresa activa. Cierra y vuelve a abrir la cotización.");JSONObject current=ui.business();return new JSONObject().put("profile",current.getJSONObject("profile")).put("state",new JSONObject(current.getJSONObject("state").toString()));}
  private static EditText discountField(NativeSales ui,LinearLayout root,String value){EditText field=ui.field(root,"Descuento (%)",value,true);TextView help=ui.text(root,"Opcional · de 0 a 100 %, con hasta dos decimales.",13);help.setTextColor(0xff66788d);return field;}
  private static Spinner statusField(NativeSales ui,LinearLayout root,String status){Spinner field=ui.choice(root,"Estado de la cotización",STATUS_LABELS,Arrays.asList(STATUSES).indexOf(status));field.setContentDescription("Estado de la cotización");TextView help=ui.text(root,"Borrador y Enviada pasan a Vencida al terminar su vigencia. El estado se registra aquí para seguimiento.",13);help.setTextColor(0xff66788d);return field;}
  /**
   * The discount is read strictly here, unlike the lenient preview in Amounts. totals holds
   * subtotal, discount amount and total, in that order.
   */
  private static void putTerms(NativeSales ui,JSONObject object,JSONArray items,EditText discount,Spinner status) throws JSONException{double percent=ui.discountPercent(discount,true);long[] totals=SalesMath.totals(items,percent);object.put("status",STATUSES[status.getSelectedItemPosition()]).put("updatedAt",Instant.now().toString()).put("discountPercent",percent).put("subtotal",totals[0]).put("discountAmount",totals[1]).put("total",totals[2]);}
  /**
   * Holds one line's productId and its input widgets. items() reads the widgets only when it is
   * called.
   */
  private static final class Line{final String productId;final EditText name,quantity,price;final Spinner units;Line(String id,EditText name,EditText quantity,EditText price,Spinner units){productId=id;this.name=name;this.quantity=quantity;this.price=price;this.units=units;}}
  /**
   * Each show first hides the subtotal and discount rows and sets the prompt. An invalid discount,
   * or an error thrown by SalesMath.totals, is shown in place of the total.
   */
  private static final class Amounts{private final NativeSales ui;private final EditText discount;private final TextView subtotal,deduction,total;Amounts(NativeSales ui,LinearLayout p,EditText discount){this.ui=ui;this.discount=discount;LinearLayout panel=NativeSimpleSupply.section(ui,p,"Resumen");subtotal=ui.text(panel,"",15);deduction=ui.text(panel,"",15);total=ui.text(panel,"",20);total.setTypeface(null,Typeface.BOLD);total.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);}void show(JSONArray items){subtotal.setVisibility(View.GONE);deduction.setVisibility(View.GONE);total.setText("Completa los productos o conceptos para ver el total.");if(items==null)return;double percent;try{percent=ui.discountPercent(discount,false);}catch(IllegalArgumentException e){total.setText("Revisa el porcentaje de descuento.");return;}try{long[] values=SalesMath.totals(items,percent);subtotal.setText("Subtotal: "+ui.money(values[0]));deduction.setText("Descuento ("+NativeSales.quantity(percent)+"%): −"+ui.money(values[1]));total.setText("Total CLP: "+ui.money(values[2]));subtotal.setVisibility(View.VISIBLE);deduction.setVisibility(View.VISIBLE);}catch(IllegalArgumentException e){total.setText(e.getMessage());}}}
}
