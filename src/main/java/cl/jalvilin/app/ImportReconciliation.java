/*
 * Reads an optional price sheet and optional purchase and sale sheets once, in the constructor,
 * and indexes their rows by normalized product name so later per-product lookups are simple map
 * reads. price returns the single price and cost row matched to a product. balance starts from a
 * caller-given initial stock, adds purchases and subtracts sales using BigDecimal. Missing
 * required columns, or a movement row with no product, make the constructor throw. Any other bad
 * movement row is only recorded, first problem per product, and is raised when that product's
 * balance is requested.
 */
package cl.jalvilin.app;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ImportReconciliation {
    /**
     * Keyed by normalized name; when a name repeats, the first row's value stays here and the name
     * is also added to repeatedPrices.
     */
    private final Map<String, Price> prices = new HashMap<>();
    private final Set<String> repeatedPrices = new HashSet<>();
    private final Map<String, List<Movement>> purchases = new HashMap<>();
    private final Map<String, List<Movement>> sales = new HashMap<>();
    /**
     * Maps a normalized product name to the first row-level error found for it, already prefixed
     * with sheet name and row number.
     */
    private final Map<String, String> invalidMovements = new HashMap<>();
    private final ImportFile.Sheet priceSheet;
    /**
     * True whenever a purchase or sale sheet was given, even if none of its rows turned out valid.
     */
    private final boolean movements;

    /**
     * price and cost are column indexes chosen by the caller, while the product column is found
     * from the guessed header. Sheets are read in the order prices, purchases, sales, and any
     * exception from a movement sheet aborts construction.
     */
    ImportReconciliation(ImportFile.Sheet prices, int price, int cost,
                         ImportFile.Sheet purchases, ImportFile.Sheet sales,
                         LocalDate today) throws Exception {
        priceSheet = prices;
        movements = purchases != null || sales != null;
        if (prices != null) readPrices(prices, price, cost);
        if (purchases != null) readMovements(purchases, "purchase", today, this.purchases);
        if (sales != null) readMovements(sales, "sale", today, this.sales);
    }

    boolean hasPrices() { return priceSheet != null; }
    boolean hasMovements() { return movements; }

    Price price(String name) {
        String key = ImportPlan.normalName(name);
        // Checked before the map lookup because prices still holds the first of the repeated rows,
        // which must not be returned.
        if (repeatedPrices.contains(key))
            throw new IllegalArgumentException("Hay más de un precio para este producto en " + priceSheet.name + '.');
        Price value = prices.get(key);
        if (value == null) throw new IllegalArgumentException("Sin coincidencia en " + priceSheet.name + '.');
        return value;
    }
    /**
     * Example: initial 10, purchases 3 and 2.5, sales 4 gives 10 + 5.5 - 4 = 11.5.
     * BigDecimal.valueOf uses each double's shortest decimal form, so sums such as 0.1 + 0.2 stay
     * exactly 0.3. A product with no movements simply gets its initial stock back.
     */
    Saldo balance(String name, String unit, double initial) {
        if (!NativeInventory.validQuantity(initial, unit))
            throw new IllegalArgumentException("Revisa el stock inicial y su unidad.");
        String key = ImportPlan.normalName(name);
        // One bad row blocks the whole product's balance, even when its other rows were accepted.
        if (invalidMovements.containsKey(key)) throw new IllegalArgumentException(invalidMovements.get(key));
        BigDecimal in = total(purchases.get(key), unit);
        BigDecimal out = total(sales.get(key), unit);
        BigDecimal balance = BigDecimal.valueOf(initial).add(in).subtract(out);
        double saldo = balance.doubleValue();
        if (balance.signum() < 0) throw new IllegalArgumentException("El saldo calculado es negativo.");
        if (!NativeInventory.validQuantity(saldo, unit))
            throw new IllegalArgumentException("El saldo calculado supera el límite o la precisión de la unidad.");
        return new Saldo(saldo, in.doubleValue(), out.doubleValue());
    }

    /**
     * A null list means no movements and yields zero. Units must match the product's unit exactly,
     * with no conversion between units.
     */
    private static BigDecimal total(List<Movement> values, String unit) {
        BigDecimal total = BigDecimal.ZERO;
        if (values == null) return total;
        for (Movement value : values) {
            if (!unit.equals(value.unit))
                throw new IllegalArgumentException("Hay movimientos con una unidad distinta a la del producto.");
            total = total.add(value.quantity);
        }
        return total;
    }

    private void readPrices(ImportFile.Sheet sheet, int price, int cost) {
        int header = ImportPlan.guessHeader(sheet);
        Map<ImportPlan.Field, Integer> columns = ImportPlan.columns(ImportPlan.header(sheet, header));
        int product = columns.get(ImportPlan.Field.NAME);
        // Cost is only checked for being distinct from the other two columns; it is not required
        // to be present.
        if (product < 0 || price < 0 || price == product || cost == price || cost == product)
            throw new IllegalArgumentException("En " + sheet.name + ", elige columnas distintas para Producto, Precio y Costo.");
        for (ImportFile.Row row : sheet.rows) {
            // Rows up to and including the header row are skipped.
            if (row.number <= header) continue;
            String key = ImportPlan.normalName(ImportPlan.text(row.get(product)));
            // Rows without a product name are skipped silently, unlike in movement sheets.
            if (key.isEmpty()) continue;
            if (prices.putIfAbsent(key, new Price(row.get(price), row.get(cost), sheet.name)) != null)
                repeatedPrices.add(key);
        }
    }

    /**
     * Product, invoice, date and quantity must be four distinct, present columns. UNIT and INCLUDE
     * are looked up per row without that check.
     */
    private void readMovements(ImportFile.Sheet sheet, String kind, LocalDate today,
                               Map<String, List<Movement>> target) throws Exception {
        int header = ImportPlan.guessHeader(sheet);
        Map<ImportPlan.Field, Integer> columns = ImportPlan.columns(ImportPlan.header(sheet, header));
        int product = columns.get(ImportPlan.Field.NAME);
        int invoice = columns.get(ImportPlan.Field.INVOICE);
        int date = columns.get(ImportPlan.Field.DATE);
        int quantity = columns.get(ImportPlan.Field.QUANTITY);
        if (product < 0 || invoice < 0 || date < 0 || quantity < 0 || new HashSet<>(Arrays.asList(
                product, invoice, date, quantity)).size() != 4)
            throw new IllegalArgumentException("En " + sheet.name + ", necesitamos Producto, Factura, Fecha y Cantidad.");
        // Duplicate detection is per sheet; each call gets its own set.
        Set<String> seen = new HashSet<>();
        for (ImportFile.Row row : sheet.rows) {
            if (row.number <= header) continue;
            String name = ImportPlan.text(row.get(product));
            String document = ImportPlan.text(row.get(invoice));
            // A row whose invoice, date and quantity are all blank counts as empty and is skipped,
            // even if it names a product.
            if (document.isEmpty() && ImportPlan.text(row.get(date)).isEmpty()
                    && ImportPlan.text(row.get(quantity)).isEmpty()) continue;
            // A row without a product cannot be tied to any product, so the whole import fails.
            if (name.isEmpty())
                throw new IllegalArgumentException(sheet.name + " · Fila " + row.number + ": falta el producto.");
            String key = ImportPlan.normalName(name);
            try {
                LocalDate movementDate = ImportPlan.date(row.get(date), sheet.date1904);
                String unit = ImportPlan.unit(ImportPlan.text(row.get(columns.get(ImportPlan.Field.UNIT))));
                double value = ImportPlan.amount(row.get(quantity), false);
                // Accepts only a parsed date not after today, an invoice of 1 to 200 characters,
                // and a positive quantity the unit allows.
                if (movementDate == null || movementDate.isAfter(today) || document.isEmpty() ||
                        document.length() > 200 || value <= 0 || !NativeInventory.validQuantity(value, unit))
                    throw new IllegalArgumentException("Revisa factura, fecha, cantidad y unidad.");
                // When an include column exists, only rows whose normalized value equals "si" are
                // counted; others block the product's balance.
                if (columns.get(ImportPlan.Field.INCLUDE) >= 0 &&
                        !"si".equals(ImportPlan.normal(ImportPlan.text(row.get(columns.get(ImportPlan.Field.INCLUDE))))))
                    throw new IllegalArgumentException("Movimiento pendiente de confirmación.");
                // The key uses the product name as typed, not normalized. A second identical row
                // is rejected, which records an error for the product even though the first copy
                // was stored.
                if (!seen.add(ImportPlan.historyKey(new JSONObject().put("type", kind).put("name", name)
                        .put("invoice", document).put("date", movementDate.toString())
                        .put("qty", value).put("unit", unit))))
                    throw new IllegalArgumentException("Movimiento repetido.");
                target.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new Movement(unit, value));
            } catch (IllegalArgumentException cause) {
                // Only the first problem per product is kept; it is reported when that product's balance is asked for.
                invalidMovements.putIfAbsent(key, sheet.name + " · Fila " + row.number + ": " + cause.getMessage());
            }
        }
    }

    /**
     * Holds the raw, unparsed price and cost cells plus the sheet name they came from.
     */
    static final class Price {
        final Object price;
        final Object cost;
        final String source;
        Price(Object price, Object cost, String source) {
            this.price = price; this.cost = cost; this.source = source;
        }
    }

    /**
     * Final stock with the purchase and sale totals that produced it, converted back from
     * BigDecimal.
     */
    static final class Saldo {
        final double finalStock;
        final double purchased;
        final double sold;
        Saldo(double finalStock, double purchased, double sold) {
            this.finalStock = finalStock; this.purchased = purchased; this.sold = sold;
        }
    }

    private static final class Movement {
        final String unit;
        final BigDecimal quantity;
        Movement(String unit, double quantity) {
            this.unit = unit; this.quantity = BigDecimal.valueOf(quantity);
        }
    }
}
