/*
 * Unit-tests the import pipeline without the UI. ImportFile turns CSV or xlsx bytes into numbered
 * rows. ImportPlan finds the header, maps columns to fields, guesses the sheet's role, and reviews
 * each row into either a record or an error. ImportReconciliation derives stock from an initial
 * count plus purchases minus sales. Sheets are built in memory with sheet and r, or zipped into
 * small workbooks by book, and refusal captures the message of an expected exception.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ImportRulesTest extends AppCase {
  /**
   * Hides the inherited TODAY within this class, so a row dated on this day is accepted and the
   * following day counts as future.
   */
  static final LocalDate TODAY = LocalDate.of(2025, 6, 30);
  /**
   * A workbook that uses the 1904 date system and has one sheet, Hoja, reached through
   * relationship a.
   */
  static final String WB = "<workbook xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><workbookPr date1904=\"1\"/>"
      + "<sheets><sheet name=\"Hoja\" r:id=\"a\"/></sheets></workbook>";
  /**
   * Points relationship a at the worksheet using an absolute path inside the package.
   */
  static final String RELS = "<Relationships><Relationship Id=\"a\" Type=\"x/worksheet\" Target=\"/xl/worksheets/s.xml\"/></Relationships>";

  interface Step { Object run() throws Exception; }

  /**
   * Returns the exception's message, or fails with "accepted" when the step succeeds.
   */
  static String refusal(Step step) {
    try { step.run(); } catch (Exception e) { return e.getMessage(); }
    throw new AssertionError("accepted");
  }

  static ImportFile.Sheet sheet(String name, Object[]... rows) {
    List<ImportFile.Row> list = new ArrayList<>();
    // Rows are numbered from 1, and their cells are copied into a list that can be modified.
    for (int i = 0; i < rows.length; i++) list.add(new ImportFile.Row(i + 1, new ArrayList<>(Arrays.asList(rows[i]))));
    return new ImportFile.Sheet(name, false, list);
  }

  static Object[] r(Object... cells) { return cells; }

  /**
   * Reads the column mapping from the sheet's first row, which is its header.
   */
  static EnumMap<ImportPlan.Field, Integer> columns(ImportFile.Sheet sheet) { return ImportPlan.columns(sheet.rows.get(0)); }

  /** Each entry's caption, or its error. */
  static List<String> outcomes(ImportPlan plan) {
    List<String> out = new ArrayList<>();
    for (ImportPlan.Entry e : plan.entries) out.add(e.error.isEmpty() ? e.caption : e.error);
    return out;
  }

  /**
   * Arguments alternate between an entry name and that entry's UTF-8 text.
   */
  static byte[] zip(String... parts) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < parts.length; i += 2) { zip.putNextEntry(new ZipEntry(parts[i])); zip.write(parts[i + 1].getBytes(StandardCharsets.UTF_8)); }
    }
    return bytes.toByteArray();
  }

  /**
   * The shared string is split into two runs, so index 0 reads as Hola.
   */
  static byte[] book(String sheet) throws Exception {
    return zip("xl/workbook.xml", WB, "xl/_rels/workbook.xml.rels", RELS, "xl/worksheets/s.xml", sheet,
        "xl/sharedStrings.xml", "<sst><si><r><t>Ho</t></r><r><t>la</t></r></si></sst>");
  }

  @Test public void fileReading() throws Exception {
    // Combines a BOM, semicolons, CRLF line endings, a blank line, and a quoted cell holding
    // doubled quotes, a semicolon and a line break.
    byte[] csv = "\uFEFFProducto;Precio\r\n\"Tornillo \"\"3mm\"\";\ncaja\";1.990\r\n\r\nTuerca;500".getBytes(StandardCharsets.UTF_8);
    ImportFile.Sheet text = ImportFile.read(csv, "lista.CSV").get(0);
    assertEquals("CSV", text.name);
    // Numbers count records, not lines. The quoted line break stays inside record 2, the blank
    // record 3 is dropped, and Tuerca is record 4.
    assertEquals(List.of(1, 2, 4), text.rows.stream().map(row -> row.number).toList());
    assertEquals(List.of("Producto", "Precio"), text.rows.get(0).cells);
    // 1.990 stays as text, because CSV cells are not converted to numbers.
    assertEquals(List.of("Tornillo \"3mm\";\ncaja", "1.990"), text.rows.get(1).cells);
    // These windows-1252 bytes still decode correctly, and a comma works as the separator.
    assertEquals(List.of("Categoría", "Año"), ImportFile.read("Categoría,Año".getBytes(Charset.forName("windows-1252")), "a.csv").get(0).rows.get(0).cells);
    // Tabs win over semicolons as the separator.
    assertEquals(List.of("a", "b;c", "d"), ImportFile.read("a\tb;c\td\n".getBytes(StandardCharsets.UTF_8), "a.csv").get(0).rows.get(0).cells);
    assertEquals("Guarda el archivo .xls como .xlsx o CSV para cargarlo en Android.", refusal(() -> ImportFile.read(csv, "lista.xls")));
    // Content starting with this signature is refused as an old-format workbook even under a .csv
    // name.
    assertEquals("Guarda el archivo .xls como .xlsx o CSV para cargarlo en Android.", refusal(() -> ImportFile.read(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11}, "a.csv")));
    assertEquals("Elige un archivo Excel .xlsx o CSV.", refusal(() -> ImportFile.read(csv, "lista.txt")));
    // One byte over MAX_FILE is refused.
    assertEquals("El archivo supera 5 MB.", refusal(() -> ImportFile.read(new byte[ImportFile.MAX_FILE + 1], "a.csv")));
    assertEquals("Hay un campo entre comillas sin cerrar en el CSV.", refusal(() -> ImportFile.read("a,\"b\n".getBytes(StandardCharsets.UTF_8), "a.csv")));
    assertEquals("Hay texto después de un campo entre comillas.", refusal(() -> ImportFile.read("\"a\"b,c".getBytes(StandardCharsets.UTF_8), "a.csv")));
    assertEquals("El CSV no contiene texto válido.", refusal(() -> ImportFile.read("a,\0".getBytes(StandardCharsets.UTF_8), "a.csv")));

    Map<String, List<Object[]>> sheets = new LinkedHashMap<>();
    ReportWorkbook.sheet(sheets, "Ingresos de mercadería", "Producto", "Monto").add(new Object[] {"Café & té <1>", 1990L});
    // A workbook written by RentalWorkbook is read as xlsx even under a .csv name. It keeps its
    // sheet name, its XML-special text and the amount as a number.
    ImportFile.Sheet written = ImportFile.read(RentalWorkbook.writeSheets(sheets, Set.of("Monto")), "renombrado.csv").get(0);
    assertEquals("Ingresos de mercadería", written.name);
    assertEquals(List.of("Café & té <1>", 1990.0), written.rows.get(1).cells);

    ImportFile.Sheet cells = ImportFile.read(book("<worksheet><sheetData><row r=\"3\"><c r=\"B3\" t=\"s\"><v>0</v></c><c t=\"inlineStr\"><is><t>a</t><t> b</t></is></c>"
        + "<c r=\"E3\" t=\"b\"><v>1</v></c><c r=\"F3\"><v>2.5</v></c></row><row><c><v></v></c></row><row><c t=\"str\"><v>x</v></c></row></sheetData></worksheet>"), "a.xlsx").get(0);
    assertEquals("Hoja", cells.name);
    assertTrue(cells.date1904);
    // Cells are placed by column letter: A and D are blank gaps, the shared string gives Hola, and
    // the inline string joins its two texts. The boolean becomes Valor inválido, and F holds 2.5.
    assertEquals(List.of("", "Hola", "a b", "", "Valor inválido", 2.5), cells.rows.get(0).cells);
    // The unnumbered empty row becomes row 4 and is dropped, and the next row keeps number 5.
    assertEquals(5, cells.rows.get(1).number);
    // Lowercase column letters are refused.
    assertEquals("Columna inválida en el Excel.", refusal(() -> ImportFile.read(book("<worksheet><row><c r=\"b3\"><v>1</v></c></row></worksheet>"), "a.xlsx")));
    assertEquals("La hoja contiene una declaración XML incompatible.", refusal(() -> ImportFile.read(book("<!DOCTYPE x><worksheet/>"), "a.xlsx")));
    // A row number this high is refused as too large.
    assertEquals("La hoja es demasiado grande. Divide el archivo antes de cargarlo.", refusal(() -> ImportFile.read(book("<worksheet><row r=\"20051\"><c><v>1</v></c></row></worksheet>"), "a.xlsx")));
    assertEquals("El Excel está incompleto.", refusal(() -> ImportFile.read(zip("xl/_rels/workbook.xml.rels", RELS), "a.xlsx")));
    // A relationship marked External is not followed, which leaves no sheets.
    assertEquals("No encontramos hojas de datos en el archivo.", refusal(() -> ImportFile.read(
        zip("xl/workbook.xml", WB, "xl/_rels/workbook.xml.rels", RELS.replace("/>", " TargetMode=\"External\"/>"), "xl/worksheets/s.xml", "<worksheet/>"), "a.xlsx")));
  }

  @Test public void headerRoleAndValues() {
    ImportFile.Sheet purchases = sheet("Ingresos 2024", r("Informe de compras"), r("Fecha", "Factura", " Artículo", "Cantidad", "Cantidad confirmada"), r("1/2/2024", "F-1", "Taladro", 1.0, 2.0));
    // The title row above the header is skipped, so the header is row 2.
    assertEquals(2, ImportPlan.guessHeader(purchases));
    EnumMap<ImportPlan.Field, Integer> columns = ImportPlan.columns(ImportPlan.header(purchases, 2));
    // Leading spaces are ignored. Cantidad confirmada maps to stock and plain Cantidad to
    // quantity, and the missing price column is -1.
    assertEquals(List.of(2, 4, 3, -1, 1, 0), List.of(columns.get(ImportPlan.Field.NAME), columns.get(ImportPlan.Field.STOCK), columns.get(ImportPlan.Field.QUANTITY),
        columns.get(ImportPlan.Field.PRICE), columns.get(ImportPlan.Field.INVOICE), columns.get(ImportPlan.Field.DATE)));
    assertEquals(ImportPlan.Role.PURCHASE, ImportPlan.guessRole(purchases, columns));
    // With an invoice column, the sheet name decides the role: Ingresos and Compras y ventas give
    // purchase, and VENTAS gives sale. Without that column the sheet is taken as inventory.
    assertEquals(ImportPlan.Role.PURCHASE, ImportPlan.guessRole(new ImportFile.Sheet("Compras y ventas", false, purchases.rows), columns));
    assertEquals(ImportPlan.Role.SALE, ImportPlan.guessRole(new ImportFile.Sheet("VENTAS", false, purchases.rows), columns));
    columns.put(ImportPlan.Field.INVOICE, -1);
    assertEquals(ImportPlan.Role.INVENTORY, ImportPlan.guessRole(purchases, columns));
    assertEquals("La fila de encabezados está vacía.", refusal(() -> ImportPlan.header(purchases, 7)));

    // Dots are thousands separators and the comma is the decimal mark. Currency signs and spaces
    // are dropped.
    assertEquals(1234567.5, ImportPlan.amount("1.234.567,5", true), 0);
    assertEquals(12990, ImportPlan.amount("$ 12.990", true), 0);
    assertEquals(3.5, ImportPlan.amount("3,5", false), 0);
    assertEquals(0.1234, ImportPlan.amount("0,1234", true), 0);
    // With true, four decimals are accepted; with false, the same text gives NaN, as do US-style
    // numbers, blanks and words.
    for (Object bad : new Object[] {"1,234.5", "0,1234", "", "12 cajas"}) assertTrue(Double.isNaN(ImportPlan.amount(bad, false)));
    // Serial numbers drop their time fraction.
    assertEquals(LocalDate.of(2024, 1, 1), ImportPlan.date(45292.7, false));
    assertEquals(LocalDate.of(1900, 2, 28), ImportPlan.date(59.0, false));
    // Serial 60, the nonexistent leap day of the 1900 system, gives null, while 59 and 61 give the
    // days on either side of it.
    assertNull(ImportPlan.date(60.0, false));
    assertEquals(LocalDate.of(1900, 3, 1), ImportPlan.date(61.0, false));
    // The 1904 flag switches the serial origin, so serial 366 lands on that system's own date.
    assertEquals(LocalDate.of(1905, 1, 1), ImportPlan.date(366.0, true));
    assertEquals(LocalDate.of(2024, 3, 5), ImportPlan.date("2024-03-05T10:00", false));
    // Slash dates are read day first.
    assertEquals(LocalDate.of(2024, 3, 5), ImportPlan.date("5/3/2024", false));
    // Two-digit years with dashes, impossible days, the year 1899 and negative serials all give
    // null.
    for (Object bad : new Object[] {"5-3-24", "2024-02-30", "1/1/1899", -1.0}) assertNull(ImportPlan.date(bad, false));
    // Plurals, abbreviations and case map to the canonical units, and a blank unit means unidad.
    assertEquals(List.of("kilogramo", "unidad", "unidad", "caja", "metro", "litro"),
        List.of(ImportPlan.unit("Kilos"), ImportPlan.unit(" UN. "), ImportPlan.unit(""), ImportPlan.unit("Cajas"), ImportPlan.unit("m"), ImportPlan.unit("litro")));
    assertEquals("Unidad no reconocida.", refusal(() -> ImportPlan.unit("docena")));
    // Whole numbers print without .0. Names are trimmed and lowercased, spaces around the comma
    // are removed, and runs of spaces collapse to one.
    assertEquals("12|12.5|tornillo,3 mm", ImportPlan.text(12.0) + "|" + ImportPlan.text(12.5) + "|" + ImportPlan.normalName(" Tornillo ,  3   MM "));
  }

  @Test public void inventoryReview() throws Exception {
    ImportFile.Sheet products = sheet("Productos", r("Producto", "Cantidad", "Precio de venta", "Costo de compra", "Unidad", "Categoría"),
        r("Taladro", 3.0, 45990.4, "", "unidad", "Herramientas"), r("Cable", "12,5", "$1.200", "800", "metros", ""), r("", 1.0, 10.0, "", "", ""),
        r("Perno", 2.5, 100.0, "", "unidad", ""), r("Tuerca", 1.0, "-5", "", "", ""), r("Arandela", 1.0, 5.0, "abc", "", ""),
        r("Broca", 1.0, 5.0, "", "docena", ""), r("taladro ", 1.0, 5.0, "", "", ""), r("MARTILLO", 1.0, 5.0, "", "", ""),
        r("Lija", 1.0, 5.0, "", "", "x".repeat(121)), r("", "", "", "", "", ""));
    JSONObject business = new JSONObject().put("version", 3).put("profile", new JSONObject().put("name", "Sur"))
        .put("state", new JSONObject().put("products", new JSONArray().put(new JSONObject().put("id", "p1").put("name", "Martillo"))));
    ImportPlan plan = ImportPlan.review(products, 1, ImportPlan.Role.INVENTORY, columns(products), business.getJSONObject("state"), "lista.xlsx", TODAY);
    // There is one outcome per non-blank row; the all-empty last row is skipped. The errors, in
    // order, are a missing name, 2.5 of a whole unit, a negative price and a non-numeric cost.
    // They continue with an unknown unit, "taladro " repeating a row above, MARTILLO matching the
    // stored product, and a 121-character category.
    assertEquals(List.of("3 unidad · Precio CLP 45990", "12,5 metro · Precio CLP 1200", "Escribe un producto de hasta 160 caracteres.",
        "Revisa la cantidad y la unidad.", "Indica un precio de venta válido.", "Revisa el costo de compra.", "Unidad no reconocida.",
        "Producto ya existente o repetido.", "Producto ya existente o repetido.", "Uno de los campos supera 120 caracteres."), outcomes(plan));
    assertEquals(2, plan.valid);
    // A blank cost is stored as JSON null, and 800 is stored as a long.
    assertEquals(JSONObject.NULL, plan.entries.get(0).record.get("cost"));
    assertEquals(800L, plan.entries.get(1).record.getLong("cost"));

    JSONObject state = plan.payload(business, "lista.xlsx").getJSONObject("state");
    // payload returns a new business and leaves the one passed in unchanged.
    assertEquals(1, business.getJSONObject("state").getJSONArray("products").length());
    JSONArray stored = state.getJSONArray("products");
    JSONObject load = state.getJSONArray("imports").getJSONObject(0);
    assertEquals(3, stored.length());
    assertEquals("lista.xlsx", load.getString("name"));
    // The import record lists the new products' ids along with a snapshot of them, so each stored
    // product matches its snapshot entry.
    assertEquals(new JSONArray().put(stored.getJSONObject(1).getString("id")).put(stored.getJSONObject(2).getString("id")).toString(), load.getJSONArray("ids").toString());
    assertEquals(stored.getJSONObject(2).toString(), load.getJSONArray("snapshot").getJSONObject(1).toString());
    // New ids are 36-character UUID strings.
    assertEquals(36, stored.getJSONObject(1).getString("id").length());

    EnumMap<ImportPlan.Field, Integer> same = columns(products);
    same.put(ImportPlan.Field.STOCK, 0);
    // The required fields must map to different columns.
    assertEquals("Relaciona columnas distintas para los campos obligatorios.", refusal(() -> ImportPlan.review(products, 1, ImportPlan.Role.INVENTORY, same, new JSONObject(), "f", TODAY)));
    same.put(ImportPlan.Field.STOCK, 1);
    same.put(ImportPlan.Field.PRICE, -1);
    // A missing required column gets the same message.
    assertEquals("Relaciona columnas distintas para los campos obligatorios.", refusal(() -> ImportPlan.review(products, 1, ImportPlan.Role.INVENTORY, same, new JSONObject(), "f", TODAY)));
    same.put(ImportPlan.Field.PRICE, 2);
    same.put(ImportPlan.Field.COST, 2);
    // Cost may be absent, but it must not share a column with a required field.
    assertEquals("El costo necesita una columna distinta a las obligatorias.", refusal(() -> ImportPlan.review(products, 1, ImportPlan.Role.INVENTORY, same, new JSONObject(), "f", TODAY)));
    JSONArray full = new JSONArray();
    for (int i = 0; i < 4999; i++) full.put(new JSONObject().put("name", "P" + i));
    // 4999 stored products plus two valid rows exceed 5000, so the whole review is refused.
    assertEquals("La empresa supera el límite de 5.000 productos.", refusal(() -> ImportPlan.review(products, 1, ImportPlan.Role.INVENTORY, columns(products),
        new JSONObject().put("products", full), "f", TODAY)));
    // The only data row lacks a name and is shorter than the header. Review still builds a plan,
    // but payload refuses it.
    ImportPlan none = ImportPlan.review(sheet("Productos", products.rows.get(0).cells.toArray(), r("", 1.0, 1.0)), 1, ImportPlan.Role.INVENTORY, columns(products), new JSONObject(), "f", TODAY);
    assertEquals("No hay filas válidas para guardar.", refusal(() -> none.payload(business, "f")));
  }

  @Test public void historyReview() throws Exception {
    ImportFile.Sheet rows = sheet("Compras anteriores", r("Producto", "Factura", "Fecha", "Cantidad", "Unidad", "Contabilizar"),
        r("Taladro", "F-1", 45292.0, 3.0, "", "Sí"), r("Cable", "", "2024-01-02", 1.0, "m", "si"), r("Cable", "F-2", "2025-07-01", 1.0, "m", "si"),
        r("Cable", "F-3", "2024-01-02", 0.0, "m", "si"), r("Cable", "F-4", "2024-01-02", 1.5, "m", "No"), r("Cable", "F-5", "30/06/2025", 1.5, "metros", "SI"),
        r("Clavo", "F-9", "2024-01-03", 2.0, "", "si"), r("Perno", "F-8", "2024-01-03", 2.5, "", "si"));
    JSONObject state = new JSONObject().put("historical", new JSONArray().put(new JSONObject().put("type", "purchase").put("name", "clavo")
        .put("invoice", "F-9").put("date", "2024-01-03").put("qty", 2).put("unit", "unidad")));
    ImportPlan plan = ImportPlan.review(rows, 1, ImportPlan.Role.PURCHASE, columns(rows), state, "x".repeat(300), TODAY);
    // In order: F-1 is accepted with its serial date and the default unit. Then come a missing
    // invoice, a date after TODAY, a zero quantity, and "No" in Contabilizar marking a row
    // pending. F-5 on TODAY is accepted with metros read as metro. F-9 repeats the stored record
    // despite the different case, and the last row has 2.5 of a whole unit.
    assertEquals(List.of("F-1 · 01-01-2024 · 3 unidad", "Falta la factura.", "Revisa la fecha. Debe ser válida y no futura.", "Revisa la cantidad y la unidad.",
        "Marcado como pendiente en el archivo.", "F-5 · 30-06-2025 · 1,5 metro", "Registro histórico repetido.", "Revisa la cantidad y la unidad."), outcomes(plan));
    JSONObject record = plan.entries.get(0).record;
    // The record keeps the type, ISO date, quantity, sheet name and row number. The 300-character
    // file name is cut to 250 characters.
    assertEquals("purchase|2024-01-01|3.0|Compras anteriores|2|250", record.getString("type") + "|" + record.getString("date") + "|" + record.getDouble("qty")
        + "|" + record.getString("sheet") + "|" + record.getInt("row") + "|" + record.getString("source").length());
    JSONObject next = plan.payload(new JSONObject().put("profile", new JSONObject()).put("state", state), "f").getJSONObject("state");
    // Accepted rows are appended after the stored one and stamped with importedAt. History imports
    // add no imports entry.
    assertEquals(3, next.getJSONArray("historical").length());
    assertTrue(next.getJSONArray("historical").getJSONObject(2).has("importedAt"));
    assertFalse(next.has("imports"));
    // Reviewing the same rows as sales produces sale records.
    assertEquals("sale", ImportPlan.review(rows, 1, ImportPlan.Role.SALE, columns(rows), new JSONObject(), "f", TODAY).entries.get(0).record.getString("type"));
  }

  @Test public void reconciliation() throws Exception {
    ImportFile.Sheet prices = sheet("Precios", r("Producto", "Precio de venta", "Costo de compra"), r("Taladro", 45990.0, 30000.0), r("Cable", "1.200", ""),
        r("Tuerca", 10.0, ""), r(" tuerca", 12.0, ""), r("", 1.0, 1.0));
    ImportFile.Sheet purchases = sheet("Compras", r("Producto", "Factura", "Fecha", "Cantidad", "Unidad"), r("Taladro", "F-1", "2024-01-02", 3.0, ""),
        r("Taladro", "F-2", "2024-02-02", 2.0, ""), r("Cable", "F-3", "2024-01-02", 2.5, "m"), r("Broca", "F-4", "2099-01-01", 1.0, ""),
        r("Perno", "F-5", "2024-01-01", 1.0, "caja"), r("Lija", "F-6", "2024-01-02", 1.0, ""), r("Lija", "F-6", "2024-01-02", 1.0, ""), r("Tuerca", "", "", "", ""));
    ImportFile.Sheet sales = sheet("Ventas", r("Producto", "Factura", "Fecha", "Cantidad", "Unidad"), r("Taladro", "B-1", "2024-03-01", 4.0, ""), r("Cable", "B-2", "2024-03-01", 5.0, "metro"));
    ImportFile.Sheet products = sheet("Productos", r("Producto", "Stock inicial", "Unidad"), r("Taladro", 10.0, ""), r("Cable", 2.0, "metro"),
        r("Broca", 1.0, ""), r("Perno", 1.0, ""), r("Lija", 1.0, ""), r("Tuerca", 1.0, ""), r("Clavo", 1.0, ""));
    // Columns 1 and 2 of the price sheet hold the price and the cost, and the purchases and sales
    // feed the balance.
    ImportReconciliation both = new ImportReconciliation(prices, 1, 2, purchases, sales, TODAY);
    ImportPlan plan = ImportPlan.review(products, 1, ImportPlan.Role.INVENTORY, columns(products), new JSONObject(), "f", TODAY, both);
    // Taladro: 10 + (3 + 2) − 4 = 11, with its price from Precios. Cable: 2 + 2.5 − 5 is negative.
    // Broca's purchase in Compras row 5 is future-dated, and Perno was bought by the caja. Lija's
    // F-6 in row 8 repeats row 7. Tuerca has 10 and 12 under one normalised name, and Clavo has no
    // price row.
    assertEquals(List.of("11 unidad · Precio CLP 45990\nStock inicial 10 + compras 5 − ventas 4\nPrecio de Precios", "El saldo calculado es negativo.",
        "Compras · Fila 5: Revisa factura, fecha, cantidad y unidad.", "Hay movimientos con una unidad distinta a la del producto.",
        "Compras · Fila 8: Movimiento repetido.", "Hay más de un precio para este producto en Precios.", "Sin coincidencia en Precios."), outcomes(plan));
    // The cost is also taken from Precios.
    assertEquals(30000L, plan.entries.get(0).record.getLong("cost"));
    // kg in the purchases matches kilogramo, so 0.1 initial + 0.2 bought = 0.3.
    assertEquals(0.3, new ImportReconciliation(null, -1, -1, sheet("Compras", purchases.rows.get(0).cells.toArray(), r("Sal", "F", "2024-01-01", 0.2, "kg")), null, TODAY)
        .balance("Sal", "kilogramo", 0.1).finalStock, 0);

    EnumMap<ImportPlan.Field, Integer> noInitial = columns(products);
    noInitial.put(ImportPlan.Field.INITIAL, -1);
    // A reconciliation requires the initial stock column to be mapped.
    assertEquals("Elige la columna de stock inicial para calcular el saldo.", refusal(() -> ImportPlan.review(products, 1, ImportPlan.Role.INVENTORY, noInitial, new JSONObject(), "f", TODAY, both)));
    // Price and cost must both be present and must use different columns.
    assertEquals("En Precios, elige columnas distintas para Producto, Precio y Costo.", refusal(() -> new ImportReconciliation(prices, 1, 1, null, null, TODAY)));
    assertEquals("En Precios, elige columnas distintas para Producto, Precio y Costo.", refusal(() -> new ImportReconciliation(prices, -1, 2, null, null, TODAY)));
    // A sales sheet without Factura is refused as soon as the reconciliation is constructed.
    assertEquals("En Ventas, necesitamos Producto, Factura, Fecha y Cantidad.", refusal(() -> new ImportReconciliation(null, -1, -1, null, sheet("Ventas", r("Producto", "Fecha", "Cantidad")), TODAY)));
    // Errors in movement rows are raised when the reconciliation is built, and the message names
    // the sheet and row.
    assertEquals("Compras · Fila 2: falta el producto.", refusal(() -> new ImportReconciliation(null, -1, -1, sheet("Compras", purchases.rows.get(0).cells.toArray(), r("", "F-1", "", "")), null, TODAY)));
    ImportReconciliation pending = new ImportReconciliation(null, -1, -1, sheet("Compras", r("Producto", "Factura", "Fecha", "Cantidad", "Contabilizar"), r("Sal", "F", "2024-01-01", 1.0, "no")), null, TODAY);
    // A pending movement is not refused at construction; the refusal comes when the balance for
    // its product is asked for.
    assertEquals("Compras · Fila 2: Movimiento pendiente de confirmación.", refusal(() -> pending.balance("Sal", "unidad", 1)));
  }
}
