/*
 * The quote reference and the quote PDF. android.graphics.pdf needs a native runtime, so render
 * writes a small PDF 1.4 itself: A4 pages of text in the standard Helvetica fonts with
 * WinAnsiEncoding, so Spanish accents show without embedding a font. Content streams are left
 * uncompressed. The layout follows the quote detail dialog: issuer, reference, dates, client,
 * lines, stored totals and notes; long text wraps and a new page starts when one fills up.
 */
package cl.jalvilin.app;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuotePdf {
  /** A4 in points with 50 pt margins; the four x values end the columns of the lines table. */
  private static final float LEFT=50,RIGHT=545,TOP=792,BOTTOM=50,WIDTH=RIGHT-LEFT,NAME=200,QUANTITY=350,PRICE=455;
  /**
   * Helvetica advance widths, in thousandths of the font size, for ' ' to '~'. Accented letters
   * take the width of their base letter, and bold letters are taken as a tenth wider.
   */
  private static final short[] WIDTHS={278,278,355,556,556,889,667,191,333,333,389,584,278,333,278,278,556,556,556,556,556,556,556,556,556,556,
    278,278,584,584,584,556,1015,667,667,722,722,667,611,778,722,278,500,667,556,833,722,778,667,778,722,667,611,722,667,944,667,667,611,
    278,278,278,469,556,333,556,556,500,556,556,278,556,556,222,222,500,222,833,556,556,556,556,333,500,278,556,500,722,500,500,500,334,260,334,584};
  private final List<StringBuilder> pages=new ArrayList<>();
  private StringBuilder page;
  private float y;

  private QuotePdf(){}

  /** "COT-" and the quote number padded to five digits; a missing number reads as COT-00000. */
  static String reference(JSONObject quote){return String.format(Locale.ROOT,"COT-%05d",Math.max(0,quote.optLong("number")));}

  static byte[] render(JSONObject quote)throws Exception{
    QuotePdf pdf=new QuotePdf();JSONObject issuer=quote.optJSONObject("issuer");if(issuer==null)issuer=new JSONObject();
    pdf.paragraph(issuer.optString("name"),16,true);
    pdf.paragraph(prefixed("RUT ",issuer.optString("rut")),10,false);
    pdf.paragraph(prefixed("Giro ",issuer.optString("giro")),10,false);
    StringBuilder place=new StringBuilder();
    for(String part:new String[]{issuer.optString("address"),issuer.optString("commune"),issuer.optString("city")})if(!part.isEmpty())place.append(place.length()>0?", ":"").append(part);
    pdf.paragraph(place.toString(),10,false);pdf.paragraph(issuer.optString("phone"),10,false);pdf.paragraph(issuer.optString("email"),10,false);
    pdf.space(14);pdf.paragraph("Cotización "+reference(quote),18,true);
    pdf.paragraph("Emitida el "+NativeStyle.date(quote.optString("issuedOn")),10,false);
    pdf.paragraph("Válida hasta "+NativeStyle.date(quote.optString("validUntil")),10,false);
    pdf.space(10);pdf.paragraph("Cliente",12,true);pdf.paragraph(quote.optString("customer"),11,false);pdf.paragraph(quote.optString("contact"),10,false);
    pdf.space(18);pdf.text(LEFT,"Descripción",true,10,false);pdf.text(QUANTITY,"Cantidad",true,10,true);pdf.text(PRICE,"Precio unitario",true,10,true);pdf.text(RIGHT,"Importe",true,10,true);
    JSONArray items=quote.optJSONArray("items");
    for(int i=0;items!=null&&i<items.length();i++){
      JSONObject item=items.optJSONObject(i);if(item==null)continue;
      // As on screen, each amount is price times quantity rounded; the totals below are the stored ones.
      double quantity=item.optDouble("qty",0);long price=item.optLong("price");List<String> name=wrap(item.optString("name"),10,false,NAME);
      pdf.space(15);pdf.text(LEFT,name.get(0),false,10,false);pdf.text(QUANTITY,NativeSales.quantity(quantity)+" "+item.optString("unit","unidad"),false,10,true);
      pdf.text(PRICE,NativeInventory.money(price),false,10,true);pdf.text(RIGHT,NativeInventory.money(Math.round(price*quantity)),false,10,true);
      for(int line=1;line<name.size();line++){pdf.space(12);pdf.text(LEFT,name.get(line),false,10,false);}
    }
    pdf.space(24);pdf.text(RIGHT,"Subtotal: "+NativeInventory.money(quote.optLong("subtotal")),false,10,true);
    pdf.space(14);pdf.text(RIGHT,"Descuento ("+NativeSales.quantity(quote.optDouble("discountPercent",0))+"%): "+NativeInventory.money(quote.optLong("discountAmount")),false,10,true);
    pdf.space(20);pdf.text(RIGHT,"Total CLP: "+NativeInventory.money(quote.optLong("total")),true,13,true);
    if(!quote.optString("notes").isEmpty()){pdf.space(16);pdf.paragraph("Observaciones",12,true);pdf.paragraph(quote.optString("notes"),10,false);}
    return pdf.bytes();
  }

  private static String prefixed(String label,String value){return value.isEmpty()?"":label+value;}

  /** Moves down by height, first starting a page when the line would cross the bottom margin. */
  private void space(float height){
    if(page==null||y-height<BOTTOM){page=new StringBuilder();pages.add(page);y=TOP;}
    y-=height;
  }

  /** Wrapped lines across the full width; empty text writes nothing. */
  private void paragraph(String text,float size,boolean bold){
    if(text.isEmpty())return;
    for(String line:wrap(text,size,bold,WIDTH)){space(size*1.35f);text(LEFT,line,bold,size,false);}
  }

  /** One line at the current height, starting at x or, when right is set, ending there. */
  private void text(float x,String text,boolean bold,float size,boolean right){
    if(right)x-=width(text,bold)*size/1000;
    page.append("BT /F").append(bold?2:1).append(' ').append(number(size)).append(" Tf ").append(number(x)).append(' ').append(number(y))
      .append(" Td (").append(escape(text)).append(") Tj ET\n");
  }

  private static String number(float value){return String.format(Locale.ROOT,"%.1f",value);}

  /** Splits at line breaks, then fills lines word by word; a word wider than the line is cut. */
  private static List<String> wrap(String text,float size,boolean bold,float width){
    List<String> lines=new ArrayList<>();float limit=width*1000/size;
    for(String paragraph:text.replace("\r","").split("\n",-1)){
      String line="";
      for(String word:paragraph.split(" ")){
        String next=line.isEmpty()?word:line+" "+word;
        if(width(next,bold)<=limit){line=next;continue;}
        if(!line.isEmpty())lines.add(line);
        line=word;
        while(width(line,bold)>limit){int cut=line.length()-1;while(cut>1&&width(line.substring(0,cut),bold)>limit)cut--;lines.add(line.substring(0,cut));line=line.substring(cut);}
      }
      lines.add(line);
    }
    return lines;
  }

  private static float width(String text,boolean bold){
    float total=0;
    for(int i=0;i<text.length();i++){
      char c=text.charAt(i);if(c<32||c>126)c=Normalizer.normalize(String.valueOf(c),Normalizer.Form.NFD).charAt(0);
      float w=c>=32&&c<=126?WIDTHS[c-32]:556;total+=bold&&Character.isLetter(c)?w*1.1f:w;
    }
    return total;
  }

  /** WinAnsi bytes as chars 0-255, with string delimiters escaped; characters outside it become "?". */
  private static String escape(String text){
    StringBuilder out=new StringBuilder();
    for(byte b:text.replace('\u2212','-').getBytes(Charset.forName("windows-1252"))){
      char c=(char)(b&255);if(c=='('||c==')'||c=='\\')out.append('\\');out.append(c<32?' ':c);
    }
    return out.toString();
  }

  /** Catalog, page tree, the two fonts, then a page and its content stream for each page. */
  private byte[] bytes(){
    List<String> objects=new ArrayList<>();StringBuilder kids=new StringBuilder();
    for(int i=0;i<pages.size();i++)kids.append(5+2*i).append(" 0 R ");
    objects.add("<< /Type /Catalog /Pages 2 0 R >>");
    objects.add("<< /Type /Pages /Kids ["+kids+"] /Count "+pages.size()+" >>");
    objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
    objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
    for(int i=0;i<pages.size();i++){
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "+(6+2*i)+" 0 R >>");
      objects.add("<< /Length "+pages.get(i).length()+" >>\nstream\n"+pages.get(i)+"endstream");
    }
    // Every char stands for one byte, so string lengths are the byte offsets the xref needs.
    StringBuilder out=new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"),xref=new StringBuilder("xref\n0 "+(objects.size()+1)+"\n0000000000 65535 f \n");
    for(int i=0;i<objects.size();i++){xref.append(String.format(Locale.ROOT,"%010d 00000 n \n",out.length()));out.append(i+1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");}
    int start=out.length();
    out.append(xref).append("trailer\n<< /Size ").append(objects.size()+1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
    return out.toString().getBytes(StandardCharsets.ISO_8859_1);
  }
}
