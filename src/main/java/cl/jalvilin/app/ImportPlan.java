/*
 * Turns one parsed spreadsheet sheet into a checked import plan, either for products with stock
 * and prices or for historical purchase or sale rows, and then into a new workbook payload.
 * guessHeader, header and columns find the header row and map each Field to a column index, with
 * -1 meaning absent. review needs that map, checks every later row into an Entry holding either a
 * JSON record or an error message, and counts the good ones in valid. payload copies the workbook
 * state and appends only those records. The static helpers parse local number formats, accents,
 * spreadsheet date serials and unit names, and report bad input as IllegalArgumentException, which
 * review catches per row.
 */
package cl.jalvilin.app;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plan keeps one Entry per non-blank data row in sheet order, so rejected rows can be shown next
 * to accepted ones.
 */
final class ImportPlan {
  /**
   * key is written as the "type" of historical records; only PURCHASE and SALE reach that branch
   * of review.
   */
  enum Role {
    INVENTORY("Productos y existencias", "inventory"),
    PURCHASE("Compras anteriores", "purchase"),
    SALE("Ventas anteriores", "sale");
    final String label;
    final String key;
    Role(String label, String key) {
      this.label = label;
      this.key = key;
    }
  }

  /**
   * Aliases are already in normal() form, and their order matters: columns takes the first alias
   * found, so "cantidad confirmada" beats a plain "cantidad" column for STOCK. STOCK and QUANTITY
   * share "cantidad" and can map to the same column.
   */
  enum Field {
    NAME("Producto", "nombre", "producto", "articulo", "descripcion", "producto vinculado"),
    STOCK("Cantidad", "cantidad confirmada", "saldo calculado", "stock final",
      "cantidad", "stock", "existencias", "unidades"),
    INITIAL("Stock inicial", "stock inicial", "cantidad inicial", "existencia inicial"),
    PRICE("Precio de venta", "precio de venta", "precio venta", "venta con iva",
      "precio final", "precio", "venta neta", "precio neto"), COST(
        "Costo de compra", "costo de compra", "costo unitario", "costo de referencia",
        "precio de compra", "costo"), UNIT("Unidad", "unidad", "unidad de medida",
          "medida"), CATEGORY("Categoría", "categoria", "rubro"),
    SUPPLIER("Proveedor", "proveedor"), PURCHASE_INVOICE("Factura de compra",
      "factura de compra", "numero de factura de compra"), INVOICE("Factura", "factura",
        "n° factura", "nº factura", "numero de factura", "n factura"), DATE("Fecha",
          "fecha registrada", "fecha factura", "fecha"),
    QUANTITY("Cantidad", "cantidad", "unidades"), INCLUDE("Contabilizar", "contabilizar");
    final String label;
    final List<String> aliases;
    Field(String label, String... aliases) {
      this.label = label;
      this.aliases = Arrays.asList(aliases);
    }
  }

  /**
   * record is null exactly when error is non-empty; payload skips entries by checking record.
   */
  static final class Entry {
    final int row;
    final String name;
    final String caption;
    final String error;
    final JSONObject record;
    Entry(int row, String name, String caption, String error, JSONObject record) {
      this.row = row;
      this.name = name;
      this.caption = caption;
      this.error = error;
      this.record = record;
    }
  }

  final Role role;
  final List<Entry> entries = new ArrayList<>();
  /**
   * Counts only entries that got a record; payload refuses to build when it is zero.
   */
  int valid;

  private ImportPlan(Role role) {
    this.role = role;
  }

  /**
   * Scores each row numbered up to 100 by how many cells exactly match any alias, and keeps the
   * first row with the strictly highest score. If nothing matches, the first row's number is
   * returned, or 1 for an empty sheet.
   */
  static int guessHeader(ImportFile.Sheet sheet) {
    int best = sheet.rows.isEmpty()? 1 : sheet.rows.get(0).number;
    int score = 0;
    for (ImportFile.Row row : sheet.rows) {
      // Stops at the first row numbered above 100, so no later row is scored.
      if (row.number > 100) break;
      int matches = 0;
      for (Object cell : row.cells)
        for (Field field : Field.values())
          if (field.aliases.contains(normal(text(cell)))) {
            matches++;
            break;
          }
      if (matches > score) {
        score = matches;
        best = row.number;
      }
    }
    return best;
  }

  /**
   * Throws when no stored row carries that number.
   */
  static ImportFile.Row header(ImportFile.Sheet sheet, int number) {
    for (ImportFile.Row row : sheet.rows) if (row.number == number) return row;
    throw new IllegalArgumentException("La fila de encabezados está vacía.");
  }

  /**
   * For each field, tries its aliases in order and takes the leftmost matching cell. Every field
   * gets a key, -1 when absent, so later get calls never unbox null. Two fields may share a
   * column; review checks this only for the mandatory ones.
   */
  static EnumMap<Field, Integer> columns(ImportFile.Row row) {
    EnumMap<Field, Integer> out = new EnumMap<>(Field.class);
    for (Field field : Field.values()) {
      int col = -1;
      for (String alias : field.aliases) {
        for (int i = 0; i < row.cells.size(); i++)
          if (alias.equals(normal(text(row.get(i))))) {
            col = i;
            break;
          }
        if (col >= 0) break;
      }
      out.put(field, col);
    }
    return out;
  }

  /**
   * A historical role needs both DATE and INVOICE columns plus a hint in the sheet name. "compra"
   * or "ingreso" is checked first, so a name with both words gives PURCHASE.
   */
  static Role guessRole(ImportFile.Sheet sheet, Map<Field, Integer> columns) {
    String name = normal(sheet.name);
    if (columns.get(Field.DATE) >= 0 && columns.get(Field.INVOICE) >= 0) {
      if (name.contains("compra") || name.contains("ingreso")) return Role.PURCHASE;
      if (name.contains("venta")) return Role.SALE;
    }
    return Role.INVENTORY;
  }

  /**
   * Same review with no reconciliation, so stock and prices come only from the sheet.
   */
  static ImportPlan review(ImportFile.Sheet sheet, int headerRow, Role role,
      Map<Field, Integer> columns,
      JSONObject workbook, String fileName, LocalDate localToday) throws Exception {
    return review(sheet, headerRow, role, columns, workbook, fileName, localToday,
      null);
  }

  static ImportPlan review(ImportFile.Sheet sheet, int headerRow, Role role,
      Map<Field, Integer> columns,
      JSONObject workbook, String fileName, LocalDate localToday,
      ImportReconciliation reconciliation)
      throws Exception {
    // The first three INVENTORY fields (name, stock, price) or the first four HISTORY fields
    // (name, invoice, date, quantity) must each map to a distinct existing column.
    boolean inventory = role == Role.INVENTORY;
    Field[] required = inventory ? INVENTORY : HISTORY;
    int mandatory = inventory ? 3 : 4;
    Set<Integer> used = new HashSet<>();
    for (int i = 0; i < mandatory; i++) {
      Field field = required[i];
      // Prices come from the reconciliation, so the price column is optional.
      if (inventory && reconciliation != null && (field == Field.PRICE)
          && reconciliation.hasPrices()) continue;
      // With movements, stock is computed from an initial-stock column, so INITIAL takes STOCK's
      // place in the distinctness check.
      if (inventory && reconciliation != null && field == Field.STOCK
          && reconciliation.hasMovements()) {
        if (columns.get(Field.INITIAL) < 0)
          throw new IllegalArgumentException("Elige la columna de stock inicial para calcular el saldo.");
        field = Field.INITIAL;
      }
      // A false result from used.add means two mandatory fields point at the same column.
      if (columns.get(field) < 0 || !used.add(columns.get(field)))
        throw new IllegalArgumentException(
            "Relaciona columnas distintas para los campos obligatorios."
            );
    }
    // When sheet prices are used, a cost column equal to a mandatory one would read the same
    // cells, so it is refused.
    if (inventory && (reconciliation == null || !reconciliation.hasPrices())
        && columns.get(Field.COST) >= 0 && used.contains(columns.get(Field.COST)))
      throw new IllegalArgumentException("El costo necesita una columna distinta a las obligatorias.");
    ImportPlan plan = new ImportPlan(role);
    // seen starts with the keys of stored rows, so a row repeating stored data is rejected as well
    // as one repeated within the file.
    JSONArray existingRows = RentalWorkbook.rows(workbook,
        inventory ? "products" : "historical");
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < existingRows.length(); i++) {
      JSONObject row = existingRows.optJSONObject(i);
      if (row != null) {
        seen.add(inventory ? normalName(row.optString("name")) : historyKey(row));
      }
    }
    for (ImportFile.Row row : sheet.rows) {
      // Skips the header and everything above it.
      if (row.number <= headerRow) continue;
      if (row.cells.stream().allMatch(cell -> text(cell).isEmpty()))
        continue; // omite filas vacías
      // Error entries keep this raw name so the user can see which row failed.
      String name = text(row.get(columns.get(Field.NAME)));
      Entry entry;
      try {
        if (name.isEmpty()) throw invalid("Escribe un producto de hasta 160 caracteres.");
        if (name.length() > 160)
          throw invalid("Escribe un producto de hasta 160 caracteres.");
        // A blank unit becomes "unidad"; an unknown one throws and turns the row into an error
        // entry.
        String unit = unit(text(row.get(columns.get(Field.UNIT))));
        JSONObject record = new JSONObject().put("name", name).put("unit", unit);
        String caption;
        if (inventory) {
          // Passing false to amount rejects quantities written with more than three decimals.
          double confirmed = reconciliation != null && reconciliation.hasMovements()
              ? amount(
                  row.get(columns.get(Field.INITIAL)), false)
              : amount(row.get(columns.get(Field.STOCK)), false);
          ImportReconciliation.Saldo saldo = reconciliation == null
              || !reconciliation.hasMovements() ? null
              : reconciliation
                  .balance(name, unit, confirmed);
          // With movements, the stored stock is the computed balance, and the caption shows
          // initial plus purchases minus sales.
          double stock = saldo == null ? confirmed : saldo.finalStock;
          if (!NativeInventory.validQuantity(stock, unit))
            throw invalid("Revisa la cantidad y la unidad.");
          ImportReconciliation.Price sourcePrice = reconciliation == null
              || !reconciliation
                  .hasPrices()
              ? null
              : reconciliation
                  .price(name);
          // A reconciliation price is used only when one exists for this name; otherwise the sheet
          // column is read. Both paths round to whole pesos.
          long price = pesos(
              sourcePrice == null
              ? row.get(columns.get(Field.PRICE))
                  : sourcePrice.price,
              "Indica un precio de venta válido.");
          // Cost is optional: an empty value is stored as JSON null, anything else must parse like
          // a price.
          Object cost = text(sourcePrice == null
              ? row.get(columns.get(Field.COST))
                  : sourcePrice.cost).isEmpty()
              ? JSONObject.NULL
                  : pesos(sourcePrice == null
                      ? row.get(columns.get(Field.COST))
                          : sourcePrice.cost,
                      "Revisa el costo de compra.");
          record.put("stock", stock).put("price", price).put("cost", cost)
              .put("category", bounded(row, columns.get(Field.CATEGORY), 120))
              .put("supplier", bounded(row, columns.get(Field.SUPPLIER), 200))
              .put("purchaseInvoice",
                  bounded(row, columns.get(Field.PURCHASE_INVOICE), 200));
          caption = NativeSales.quantity(stock) + ' ' + unit + " · Precio CLP "
              + price;
          if (saldo != null)
            caption += "\nStock inicial " + NativeSales.quantity(confirmed)
                + " + compras " + NativeSales.quantity(saldo.purchased) + " − ventas "
                + NativeSales.quantity(saldo.sold);
          if (sourcePrice != null) caption += "\nPrecio de " + sourcePrice.source;
        } else {
          // The invoice is required and limited to 200 characters.
          String invoice = bounded(row, columns.get(Field.INVOICE), 200);
          if (invoice.isEmpty()) throw invalid("Falta la factura.");
          LocalDate date = date(row.get(columns.get(Field.DATE)), sheet.date1904);
          // Rejects unparseable dates and dates after localToday, which the caller supplies in
          // local time.
          if (date == null || date.isAfter(localToday))
            throw invalid("Revisa la fecha. Debe ser válida y no futura.");
          double qty = amount(row.get(columns.get(Field.QUANTITY)), false);
          if (qty <= 0 || !NativeInventory.validQuantity(qty, unit))
            throw invalid("Revisa la cantidad y la unidad.");
          // When the column exists, only values normalizing to "si" (so "Sí" and "SI" too) are
          // imported.
          if (columns.get(Field.INCLUDE) >= 0 && !"si"
              .equals(normal(text(row.get(columns.get(Field.INCLUDE))))))
            throw invalid("Marcado como pendiente en el archivo.");
          // source keeps at most the first 250 characters of fileName.
          record.put("type", role.key).put("invoice", invoice)
              .put("date", date.toString()).put("qty", qty).put("source",
                  fileName.substring(0, Math.min(fileName.length(), 250)))
              .put("sheet", sheet.name).put("row", row.number);
          caption = invoice + " · " + NativeStyle.date(date.toString()) + " · "
              + NativeSales.quantity(qty) + ' ' + unit;
        }
        // Products are unique by normalized name; history rows by historyKey over the finished
        // record, which matches how stored rows were keyed above.
        String key = inventory ? normalName(name) : historyKey(record);
        // Duplicates become errors and are not counted in valid.
        if (!seen.add(key)) throw invalid(inventory
            ? "Producto ya existente o repetido."
                : "Registro histórico repetido.");
        plan.valid++;
        entry = new Entry(row.number, name, caption, "", record);
      } catch (IllegalArgumentException exception) {
        entry = new Entry(row.number, name, "", exception.getMessage(), null);
      }
      plan.entries.add(entry);
    }
    // Stored plus newly valid rows must stay within 5000 products or 20000 historical records, or
    // the whole plan is refused.
    int projected = existingRows.length() + plan.valid;
    if (projected > (inventory? 5000 : 20000))
      throw new IllegalArgumentException(
        inventory ? "La empresa supera el límite de 5.000 productos."
          : "La empresa supera el límite de 20.000 registros históricos.");
    return plan;
  }

  /**
   * Reparses the state from its string so the caller's workbook is not changed. Each record is
   * copied and given a random UUID. Products also add an "imports" entry with the file name, the
   * new ids and the rows; history rows get an importedAt timestamp.
   */
  JSONObject payload(JSONObject workbook, String fileName) throws Exception {
    if (valid == 0)
      throw new IllegalArgumentException("No hay filas válidas para guardar.");
    JSONObject state = new JSONObject(workbook.getJSONObject("state").toString());
    boolean inventory = role == Role.INVENTORY;
    String field = inventory ? "products" : "historical";
    JSONArray rows = RentalWorkbook.rows(state, field);
    JSONArray productIds = new JSONArray();
    JSONArray snapshot = new JSONArray();
    for (Entry entry : entries) {
      if (entry.record == null) continue;
      JSONObject row = new JSONObject(entry.record.toString()).put("id",
        UUID.randomUUID().toString());
      if (inventory) {
        productIds.put(row.getString("id"));
        snapshot.put(row);
      } else row.put("importedAt", Instant.now().toString());
      rows.put(row);
    }
    // Puts the array back under the field so the additions are kept whether or not rows returned
    // the stored array.
    state.put(field, rows);
    if (inventory)
      state.put("imports", RentalWorkbook.rows(state, "imports")
        .put(new JSONObject().put("name", fileName).put("ids", productIds)
          .put("snapshot", snapshot)));
    return new JSONObject().put("profile", workbook.getJSONObject("profile"))
      .put("state", state);
  }

  /**
   * Builds a JSON array string of type, normalized name, invoice, date, qty and unit (defaulting
   * to "unidad"), for example ["sale","tornillo","F-1",…,2.5,"caja"]. Stored rows and new records
   * must use the same fields to compare equal.
   */
  static String historyKey(JSONObject row) throws JSONException {
    return new JSONArray().put(row.optString("type")).put(normalName(row.optString("name")))
      .put(row.optString("invoice")).put(row.optString("date"))
      .put(row.optDouble("qty", 0)).put(row.optString("unit", "unidad")).toString();
  }

  /**
   * The error names the limit, so the user sees which size was exceeded.
   */
  private static String bounded(ImportFile.Row row, int column, int max) {
    String value = text(row.get(column));
    if (value.length() > max)
      throw invalid("Uno de los campos supera " + max + " caracteres.");
    return value;
  }

  /**
   * Finite whole numbers up to 2^53−1 print without a decimal part, so 12.0 gives "12" and 12.5
   * gives "12.5". null gives "", and anything else is trimmed.
   */
  static String text(Object value) {
    if (value instanceof Number) {
      double n = ((Number) value).doubleValue();
      if (Double.isFinite(n) && Math.abs(n) <= MAX_SAFE_INTEGER && n == Math.rint(n))
        return Long.toString((long) n);
    }
    return value == null ? "" : value.toString().trim();
  }

  /**
   * NFD splits accented letters so the mark can be removed: " Categoría" gives "categoria". Inner
   * spaces are kept.
   */
  static String normal(String value) {
    return Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
      .toLowerCase(Locale.ROOT);
  }

  /**
   * Also collapses runs of whitespace and drops spaces around commas: "Tornillo ,  3mm" gives
   * "tornillo,3mm".
   */
  static String normalName(String value) {
    return normal(value).replaceAll("\\s+", " ").replaceAll("\\s*,\\s*", ",");
  }

  /**
   * Empty or unparseable text (NaN), negatives and values above 2^53−1 are rejected. Math.round
   * rounds halves up, so 1990.5 gives 1991.
   */
  private static long pesos(Object value, String message) {
    double amount = amount(value, true);
    if (!Double.isFinite(amount) || amount < 0 || amount > MAX_SAFE_INTEGER)
      throw invalid(message);
    return Math.round(amount);
  }

  /**
   * Numeric cells pass through unchanged, skipping the decimal limit. Text loses spaces, "$" and
   * non-breaking spaces.
   */
  static double amount(Object value, boolean money) {
    if (value instanceof Number) return ((Number) value).doubleValue();
    String text = text(value).replaceAll("[\\s$\\u00a0]", "");
    if (text.isEmpty()) return Double.NaN;
    // Dots used as thousands separators are removed: "1.234.567,5" becomes 1234567.5, and "1.234"
    // is read as 1234, not as a decimal. Text mixing both separators any other way, such as
    // "1,234.5", gives NaN.
    if (text.matches("[+-]?\\d{1,3}(\\.\\d{3})+(,\\d+)?")) text = text.replace(".", "");
    else if (text.contains(",") && text.contains(".")) return Double.NaN;
    // A lone comma is a decimal mark: "3,5" gives 3.5.
    text = text.replace(',', '.');
    if (!text.matches("[+-]?\\d+(\\.\\d+)?")) return Double.NaN;
    // For quantities, text with more than three decimals is refused: "0.123" passes and "0.1234"
    // gives NaN.
    if (!money && text.contains(".") && text.length() - text.indexOf('.') > 4)
      return Double.NaN;
    return Double.parseDouble(text);
  }

  /**
   * Numeric cells are whole-day spreadsheet serials counted from the workbook's 1900 or 1904 base.
   * In the 1900 system, serial 60 is the fictitious leap day, so it is rejected and the base moves
   * by one day from there on. Text is either an ISO yyyy-mm-dd prefix, with any time part ignored,
   * or day, month and four-digit year separated by "/" or "-". Parse errors and years outside
   * 1900–2100 give null.
   */
  static LocalDate date(Object value, boolean date1904) {
    try {
      LocalDate date;
      if (value instanceof Number) {
        long serial = (long) Math.floor(((Number) value).doubleValue());
        if (serial < 0 || serial > 100000 || (!date1904 && serial == 60))
          return null;
        date = (date1904 ? LocalDate.of(1904, 1, 1)
          : LocalDate.of(1899, 12, serial < 60 ? 31 : 30))
          .plusDays(serial);
      } else {
        String text = text(value);
        if (text.matches("\\d{4}-\\d{2}-\\d{2}(T.*)?"))
          date = LocalDate.parse(text.substring(0, 10));
        else {
          String[] parts = text.split("[/-]");
          if (parts.length != 3 || !parts[2].matches("\\d{4}"))
            return null;
          date = LocalDate.of(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]),
            Integer.parseInt(parts[0]));
        }
      }
      return date.getYear() >= 1900 && date.getYear() <= 2100 ? date : null;
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Canonical singular names pass as they are; listed plurals and abbreviations map to them.
   * normal() keeps the dot in "un.", so that spelling is matched literally.
   */
  static String unit(String value) {
    String unit = normal(value);
    if (UNITS.contains(unit)) return unit;
    switch (unit) {
    case "":
    case "unidades":
    case "un":
    case "un.": return "unidad";
    case "litros":
    case "l":
    case "lt": return "litro";
    case "mililitros":
    case "ml": return "mililitro";
    case "kilogramos":
    case "kilos":
    case "kilo":
    case "kg": return "kilogramo";
    case "gramos":
    case "g": return "gramo";
    case "metros":
    case "m": return "metro";
    case "cajas": return "caja";
    case "tambores": return "tambor";
    case "paquetes": return "paquete";
    case "botellas": return "botella";
    default: throw invalid("Unidad no reconocida.");
    }
  }

  private static final long MAX_SAFE_INTEGER = 9007199254740991L;
  /**
   * Order matters: review treats the first three entries as mandatory.
   */
  static final Field[] INVENTORY = {
      Field.NAME, Field.STOCK, Field.PRICE, Field.COST, Field.UNIT, Field.CATEGORY,
      Field.SUPPLIER, Field.PURCHASE_INVOICE};
  /**
   * review treats the first four entries as mandatory.
   */
  static final Field[] HISTORY = {
      Field.NAME, Field.INVOICE, Field.DATE, Field.QUANTITY, Field.UNIT, Field.INCLUDE};
  /**
   * The canonical unit names that unit() returns unchanged.
   */
  private static final Set<String> UNITS = new HashSet<>(
      Arrays.asList("unidad", "litro", "mililitro", "kilogramo", "gramo", "metro",
        "caja", "tambor", "paquete", "botella"));

  /**
   * Returns rather than throws, so call sites write "throw invalid(...)" and the compiler still
   * sees the branch end.
   */
  private static IllegalArgumentException invalid(String message) {
    return new IllegalArgumentException(message);
  }
}
