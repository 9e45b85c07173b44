/*
 * Manages the product lines of a sale being entered. A search dialog lists products that still
 * have free stock, and picking one adds a card with an editable quantity. The cards are kept in
 * insertion order in a map keyed by product id. Every add, removal or quantity edit recomputes the
 * card's amount and runs the caller's change callback. The same map feeds draft saving and
 * restoring, the price and quantity pairs used for totals, and the final payload. In each of
 * these, quantities are checked against the unit rules and against stock not held by rentals.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSaleCart {
    final Activity activity; final NativeSales ui; final LinearLayout root, lines;
    final TextView empty; final Runnable changed;
    /**
     * Keyed by product id, so a product appears at most once. Insertion order sets the order of
     * the cards, the drafts and the payload entries. choose and restoreDraft cap it at 100
     * entries.
     */
    final LinkedHashMap<String,Line> selected=new LinkedHashMap<>();
    /**
     * Builds the whole section inside parent at once: a heading, the empty-cart message, the
     * container for the cards, and a button that opens the chooser.
     */
    NativeSaleCart(Activity activity,NativeSales ui,LinearLayout parent,Runnable onChange){this.activity=activity;this.ui=ui;changed=onChange;root=ui.col();parent.addView(root);
        ui.text(root,"Productos de la venta",18).setTypeface(null,Typeface.BOLD);empty=ui.text(root,"Tu carrito está vacío. Agrega productos para comenzar.",14);lines=ui.col();root.addView(lines);ui.button(root,"Agregar producto",false,this::choose);}
    /**
     * Runs action on every text change, including programmatic setText calls, so restoring a draft
     * also triggers recalculation.
     */
    void watch(EditText text,Runnable action){text.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){action.run();}public void afterTextChanged(Editable s){}});}
    /**
     * shown, dialogRef and fill are one-element arrays so that lambdas can change the page size,
     * reach the dialog that is created later, and call fill from inside itself.
     */
    void choose(){LinearLayout content=ui.col();content.setPadding(ui.dp(18),ui.dp(10),ui.dp(18),ui.dp(12));EditText search=ui.field(content,"Buscar producto","",false);search.setContentDescription("Buscar producto para la venta");search.setHint("Nombre o categoría");LinearLayout list=ui.col();ScrollView scroll=new ScrollView(activity);scroll.addView(list);content.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ui.dp(350)));int[] shown={30};AlertDialog[] dialogRef=new AlertDialog[1];Runnable[] fill=new Runnable[1];
        // Rebuilds the list from scratch. It skips products with no free stock or whose normalized
        // name plus category does not contain the term, counts every match, and draws only the
        // first shown[0]. Example: with 75 matches and shown at 30, it draws 30 rows, shows
        // "Mostrando 30 de 75", and adds a button that raises shown to 60. Products already in the
        // cart stay listed and lead to their quantity field. New products are refused once 100 are
        // selected.
        fill[0]=()->{list.removeAllViews();String term=ui.norm(ui.value(search));JSONArray products=ui.rows("products");int visible=0;for(int i=0;i<products.length();i++){JSONObject product=products.optJSONObject(i);if(product==null||NativeSharedStock.available(ui.state(),product)<=0)continue;if(!ui.norm(product.optString("name")+" "+product.optString("category")).contains(term))continue;visible++;if(visible>shown[0])continue;LinearLayout row=NativeStyle.panel(list);ui.text(row,product.optString("name"),16).setTypeface(null,Typeface.BOLD);ui.text(row,ui.money(product.optLong("price"))+" / "+product.optString("unit","unidad")+" · "+NativeSales.quantity(NativeSharedStock.available(ui.state(),product))+" disponibles",13);String id=product.optString("id");ui.button(row,selected.containsKey(id)?"Ir a cantidad":"Agregar",false,()->{if(!selected.containsKey(id)&&selected.size()>=100){Toast.makeText(activity,"Puedes agregar hasta 100 productos a una venta.",Toast.LENGTH_LONG).show();return;}dialogRef[0].dismiss();add(product);}).setContentDescription("Agregar "+product.optString("name"));}ui.text(list,visible==0?"No hay productos disponibles que coincidan.":"Mostrando "+Math.min(visible,shown[0])+" de "+visible,13);if(visible>shown[0])ui.button(list,"Mostrar más productos",false,()->{shown[0]+=30;fill[0].run();});};
        // Typing resets the page size to 30 before refilling. The first fill runs before the
        // dialog exists, which works because dialogRef is only read when a row button is clicked.
        watch(search,()->{shown[0]=30;fill[0].run();});fill[0].run();dialogRef[0]=new AlertDialog.Builder(activity).setTitle("Elegir producto").setView(content).setNegativeButton("Volver",null).create();dialogRef[0].show();NativeStyle.dialog(dialogRef[0]);}
    /**
     * A product already in the cart is not duplicated. Instead its quantity field gets focus and
     * is scrolled into view after layout, when its size is known. A new product gets a card with a
     * default quantity of 1, or the free stock if that is smaller; for example, 0.5 available
     * gives "0.5". recalc shows price times quantity rounded to a whole amount, or a hint when the
     * quantity is invalid, and always notifies the caller.
     */
    void add(JSONObject product){String id=product.optString("id");if(selected.containsKey(id)){Line existing=selected.get(id);existing.qty.requestFocus();existing.qty.post(()->existing.qty.requestRectangleOnScreen(new android.graphics.Rect(0,0,existing.qty.getWidth(),existing.qty.getHeight()),false));return;}Line line=new Line(product);selected.put(id,line);line.card=NativeStyle.panel(lines);ui.text(line.card,product.optString("name"),17).setTypeface(null,Typeface.BOLD);double available=NativeSharedStock.available(ui.state(),product);ui.text(line.card,ui.money(product.optLong("price"))+" / "+product.optString("unit","unidad")+" · disponibles: "+NativeSales.quantity(available),13);line.qty=ui.field(line.card,"Cantidad",BigDecimal.valueOf(Math.min(1,available)).stripTrailingZeros().toPlainString(),true);line.qty.setContentDescription("Cantidad de "+product.optString("name"));line.amount=ui.text(line.card,"",16);ui.button(line.card,"Quitar producto",false,()->{selected.remove(id);lines.removeView(line.card);empty.setVisibility(selected.isEmpty()?View.VISIBLE:View.GONE);changed.run();}).setContentDescription("Quitar "+product.optString("name"));Runnable recalc=()->{line.qty.setError(null);try{double quantity=valid(line,false);line.amount.setText("Importe: "+ui.money(Math.round(product.optLong("price")*quantity)));}catch(Exception e){line.amount.setText("Revisa la cantidad de este producto.");}changed.run();};watch(line.qty,recalc);empty.setVisibility(View.GONE);recalc.run();}
    /**
     * Returns the parsed quantity only when it is positive, allowed for the unit, and not above
     * the free stock computed from the current state. A parse failure or any broken rule becomes
     * one IllegalArgumentException with the same message. With announce set, the field also shows
     * the error and is brought into view.
     */
    double valid(Line line,boolean announce){try{double quantity=ui.number(line.qty);double available=NativeSharedStock.available(ui.state(),line.product);if(quantity<=0||!NativeInventory.validQuantity(quantity,line.product.optString("unit","unidad"))||quantity>available)throw new IllegalArgumentException();return quantity;}catch(Exception e){if(announce){line.qty.setError("Usa una cantidad positiva, válida para la unidad y no mayor que la disponible.");line.qty.requestFocus();line.qty.post(()->line.qty.requestRectangleOnScreen(new android.graphics.Rect(0,0,line.qty.getWidth(),line.qty.getHeight()),false));}throw new IllegalArgumentException("Usa una cantidad positiva, válida para la unidad y no mayor que la disponible.");}}
    /**
     * Saves the raw field text, even when it is invalid, so a restored draft shows exactly what
     * was typed.
     */
    JSONArray draftLines()throws JSONException{JSONArray out=new JSONArray();for(Map.Entry<String,Line> e:selected.entrySet())out.put(new JSONObject().put("product",e.getKey()).put("qty",e.getValue().qty.getText().toString()));return out;}
    /**
     * Clears the cart, then re-adds the first 100 saved rows whose product still exists and has
     * free stock, writing the saved text over the default quantity. Returns true if a product row
     * was dropped. Null rows and rows past the first 100 do not count as dropped.
     */
    boolean restoreDraft(JSONArray saved){selected.clear();lines.removeAllViews();empty.setVisibility(View.VISIBLE);Map<String,JSONObject> products=new HashMap<>();JSONArray productRows=ui.rows("products");for(int i=0;i<productRows.length();i++){JSONObject product=productRows.optJSONObject(i);if(product!=null)products.put(product.optString("id"),product);}boolean skipped=false;for(int i=0;saved!=null&&i<Math.min(100,saved.length());i++){JSONObject row=saved.optJSONObject(i);if(row==null)continue;String id=row.optString("product");JSONObject product=products.get(id);if(product!=null&&!(NativeSharedStock.available(ui.state(),product)<=0)){add(product);selected.get(id).qty.setText(row.optString("qty"));}else skipped=true;}changed.run();return skipped;}
    /**
     * Pairs each line's price with its validated quantity for totals. An invalid line throws from
     * valid without marking its field.
     */
    JSONArray amounts(){JSONArray out=new JSONArray();try{for(Line line:selected.values())out.put(new JSONObject().put("price",line.product.optLong("price")).put("qty",valid(line,false)));return out;}catch(JSONException e){throw new IllegalArgumentException("Revisa los productos.");}}
    /**
     * Rejects an empty cart. The first invalid line stops the build, and its field is marked and
     * focused.
     */
    JSONArray payload()throws JSONException{if(selected.isEmpty())throw new IllegalArgumentException("Agrega al menos un producto y su cantidad.");JSONArray out=new JSONArray();for(Map.Entry<String,Line> e:selected.entrySet())out.put(new JSONObject().put("productId",e.getKey()).put("quantity",valid(e.getValue(),true)));return out;}
    /**
     * product is the row captured when the line was added. Its stock figure is used by valid,
     * while held quantities are read from the current state.
     */
    final class Line{JSONObject product;LinearLayout card;EditText qty;TextView amount;Line(JSONObject product){this.product=product;}}
}
