/*
 * Turns the bytes of an uploaded spreadsheet into a list of sheets of numbered, non-blank rows,
 * reading either an .xlsx zip package or delimited CSV text. read picks the path from the leading
 * bytes and the file name. The CSV path decodes the text, guesses the delimiter and runs a
 * quote-aware scanner. The workbook path unzips only the needed XML parts, maps relationship ids
 * to worksheet paths, loads the shared strings once and streams each sheet with a pull parser.
 * Every path enforces caps on size, entries, sheets, rows, columns and cells, throwing an
 * IOException with a Spanish user message; cell values end up as Strings or finite Doubles.
 */
package cl.jalvilin.app;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

final class ImportFile {
    static final int MAX_FILE = 5 * 1024 * 1024;
    private static final int MAX_ROWS = 20_050;
    private static final int MAX_COLUMNS = 500;
    private static final int MAX_CELLS = 250_000;
    /**
     * Caps the total decompressed bytes across every zip entry, not just the kept ones.
     */
    private static final int MAX_EXPANDED = 32 * 1024 * 1024;

    static final class Row {
        final int number; final List<Object> cells;
        Row(int n, List<Object> c) { number = n; cells = c; }
        /**
         * Out-of-range indexes yield "" so callers can read columns past the end of a short row
         * without checking its size.
         */
        Object get(int index) { return index >= 0 && index < cells.size() ? cells.get(index) : ""; }
    }

    static final class Sheet {
        /**
         * CSV sheets always carry false; workbook sheets carry the flag as last seen before that
         * sheet element.
         */
        final String name; final boolean date1904; final List<Row> rows;
        Sheet(String n, boolean d, List<Row> r) { name = n; date1904 = d; rows = r; }
    }

    static List<Sheet> read(byte[] data, String filename) throws Exception {
        if (data.length > MAX_FILE) throw new IOException("El archivo supera 5 MB.");
        // A zip signature wins over the file name, so an .xlsx renamed to .csv is still read as a
        // workbook.
        if (data.length >= 4 && data[0] == 'P' && data[1] == 'K') return workbook(data);
        String lower = filename.toLowerCase(Locale.ROOT);
        // The D0 CF bytes start a legacy compound file, which is refused whatever the extension
        // says.
        if (lower.endsWith(".xls") || data.length > 1 && (data[0] & 255) == 0xD0 && (data[1] & 255) == 0xCF)
            throw new IOException("Guarda el archivo .xls como .xlsx o CSV para cargarlo en Android.");
        if (lower.endsWith(".csv")) return Collections.singletonList(csv(data));
        throw new IOException("Elige un archivo Excel .xlsx o CSV.");
    }

    private static Sheet csv(byte[] data) throws IOException {
        String text;
        try {
            // The strict decoder throws on malformed UTF-8, unlike new String, which is what
            // triggers the windows-1252 fallback.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException ignored) {
            text = new String(data, Charset.forName("windows-1252"));
        }
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // A NUL character is taken as a sign of binary content rather than text.
        if (text.indexOf(0) >= 0) throw new IOException("El CSV no contiene texto válido.");
        char delimiter = delimiter(text);
        List<Row> rows = new ArrayList<>();
        List<Object> cells = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false, quotedValue = false;
        int number = 1, count = 0;
        // The loop runs one step past the end with a synthetic newline so the last cell and row
        // are flushed even without a trailing line break.
        for (int i = 0; i <= text.length(); i++) {
            boolean end = i == text.length();
            char c = end ? '\n' : text.charAt(i);
            if (quoted) {
                if (end) throw new IOException("Hay un campo entre comillas sin cerrar en el CSV.");
                if (c == '"') {
                    // A doubled quote inside a quoted field becomes one quote, so "a""b" yields
                    // a"b.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') { value.append('"'); i++; }
                    else { quoted = false; quotedValue = true; }
                } else value.append(c);
                continue;
            }
            if (c == delimiter || c == '\n' || c == '\r') {
                cells.add(value.toString()); value.setLength(0); quotedValue = false;
                // count includes cells of blank rows, so padding with empty lines still consumes
                // the MAX_CELLS budget.
                if (++count > MAX_CELLS || cells.size() > MAX_COLUMNS) throw tooLarge();
                if (c == delimiter) continue;
                // Treats \r\n as one line ending so Windows files don't produce an extra empty
                // record.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                // number counts records, blank ones included; a newline inside quotes does not
                // advance it, so Row.number is the record index, not the physical line.
                if (number++ > MAX_ROWS) throw tooLarge();
                // Rows whose cells are all blank after trimming are dropped but keep their place
                // in the numbering.
                if (cells.stream().anyMatch(v -> !v.toString().trim().isEmpty())) rows.add(new Row(number - 1, cells));
                cells = new ArrayList<>();
            } else if (c == '"' && value.length() == 0 && !quotedValue) quoted = true;
            else if (quotedValue) { if (!Character.isWhitespace(c)) throw new IOException("Hay texto después de un campo entre comillas."); }
            else value.append(c);
        }
        return new Sheet("CSV", false, rows);
    }

    /**
     * Counts commas, semicolons and tabs outside quotes per line over at most 20 lines, keeps the
     * highest per-line count of each, and picks the largest; ties favour comma, then semicolon.
     * For a;b;c,d semicolon scores 2 against comma's 1, giving ';'. With no delimiters at all, ','
     * is returned.
     */
    private static char delimiter(String text) {
        int comma = 0, semicolon = 0, tab = 0, bestTab = 0, bestComma = 0, bestSemicolon = 0, lines = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length() && lines < 20; i++) {
            char c = text.charAt(i);
            if (c == '"') quoted = !quoted;
            if (quoted) continue;
            if (c == ',') comma++; else if (c == ';') semicolon++; else if (c == '\t') tab++;
            // The last character also closes a line, so a single line without a newline is still
            // scored.
            if (c == '\n' || i == text.length() - 1) {
                bestComma = Math.max(bestComma, comma); bestSemicolon = Math.max(bestSemicolon, semicolon);
                bestTab = Math.max(bestTab, tab); comma = semicolon = tab = 0; lines++;
            }
        }
        int best = bestSemicolon > bestComma ? 1 : 0;
        if (bestTab > (best == 0 ? bestComma : bestSemicolon)) best = 2;
        return best == 0 ? ',' : best == 1 ? ';' : '\t';
    }

    private static List<Sheet> workbook(byte[] data) throws Exception {
        Map<String, byte[]> parts = new HashMap<>(); byte[] buffer = new byte[8192]; int entries = 0, total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // getSize is -1 when the entry header doesn't state it, so the running total below
                // is the limit that always applies.
                if (++entries > 600 || entry.getSize() > MAX_EXPANDED) throw tooLarge();
                String name = entry.getName();
                // Only the workbook, its relationships, shared strings and top-level worksheets
                // are kept; other entries are still read through so their bytes count toward the
                // total.
                ByteArrayOutputStream out = name.equals("xl/workbook.xml") || name.equals("xl/_rels/workbook.xml.rels")
                        || name.equals("xl/sharedStrings.xml") || name.matches("xl/worksheets/[^/]+\\.xml")
                        ? new ByteArrayOutputStream() : null;
                for (int read; (read = zip.read(buffer)) != -1;) {
                    total += read; if (total > MAX_EXPANDED) throw tooLarge();
                    if (out != null) out.write(buffer, 0, read);
                }
                if (out != null && parts.put(name, out.toByteArray()) != null) throw new IOException("El Excel tiene componentes duplicados.");
            }
        }
        // The workbook and its relationships are required; parser throws if either part is absent,
        // while shared strings may be missing.
        XmlPullParser workbook = parser(parts.get("xl/workbook.xml"));
        XmlPullParser rels = parser(parts.get("xl/_rels/workbook.xml.rels")); Map<String, String> targets = new HashMap<>();
        for (int e = next(rels); e != XmlPullParser.END_DOCUMENT; e = next(rels)) if (e == XmlPullParser.START_TAG && "Relationship".equals(rels.getName())) {
            String target = attr(rels, "Target");
            // Only internal worksheet relationships count. Relative targets resolve under xl/, so
            // worksheets/sheet1.xml becomes xl/worksheets/sheet1.xml, and a leading slash is
            // stripped; anything not matching a single-level worksheet path is ignored.
            if (attr(rels, "Type").endsWith("/worksheet") && !"External".equals(attr(rels, "TargetMode"))) {
                String path = target.startsWith("/") ? target.substring(1) : "xl/" + target;
                if (path.matches("xl/worksheets/[^/]+\\.xml")) targets.put(attr(rels, "Id"), path);
            }
        }
        List<String> shared = strings(parts.get("xl/sharedStrings.xml")); List<Sheet> sheets = new ArrayList<>();
        // cellCount is a one-element array shared by every readSheet call, so MAX_CELLS bounds
        // cells across the whole workbook rather than per sheet.
        int[] cellCount = {0}; boolean date1904 = false;
        for (int e = next(workbook); e != XmlPullParser.END_DOCUMENT; e = next(workbook)) if (e == XmlPullParser.START_TAG) {
            if ("workbookPr".equals(workbook.getName())) date1904 = Arrays.asList("1", "true").contains(attr(workbook, "date1904"));
            if ("sheet".equals(workbook.getName())) {
                // Namespace processing makes the r:id attribute match the local name id; a sheet
                // whose id has no kept worksheet is skipped silently.
                byte[] xml = parts.get(targets.get(attr(workbook, "id")));
                if (xml != null) {
                    if (sheets.size() >= 60) throw tooLarge();
                    sheets.add(new Sheet(attr(workbook, "name"), date1904, readSheet(xml, shared, cellCount)));
                }
            }
        }
        if (sheets.isEmpty()) throw new IOException("No encontramos hojas de datos en el archivo.");
        return sheets;
    }

    private static List<Row> readSheet(byte[] xml, List<String> shared, int[] cellCount) throws Exception {
        XmlPullParser parser = parser(xml); List<Row> rows = new ArrayList<>(); int rowNumber = 0; List<Object> current = null;
        for (int e = next(parser); e != XmlPullParser.END_DOCUMENT; e = next(parser)) {
            if (e == XmlPullParser.START_TAG && "row".equals(parser.getName())) {
                // A row without an r attribute takes the previous row number plus one.
                String r = attr(parser, "r"); rowNumber = r.isEmpty() ? rowNumber + 1 : Integer.parseInt(r);
                if (rowNumber < 1 || rowNumber > MAX_ROWS || rows.size() >= MAX_ROWS) throw tooLarge();
                current = new ArrayList<>();
            } else if (e == XmlPullParser.END_TAG && "row".equals(parser.getName()) && current != null) {
                if (current.stream().anyMatch(v -> !v.toString().trim().isEmpty())) rows.add(new Row(rowNumber, current));
                current = null;
            } else if (e == XmlPullParser.START_TAG && "c".equals(parser.getName()) && current != null) {
                // The cell reference's letters give the column; without one the cell goes in the
                // next free position.
                int column = column(attr(parser, "r"), current.size());
                if (column >= MAX_COLUMNS || ++cellCount[0] > MAX_CELLS) throw tooLarge();
                // Inline strings keep their text in t elements, other cells in v; cellText
                // consumes everything up to the closing c tag, so this loop never sees it.
                String type = attr(parser, "t"), text = cellText(parser, "c", "inlineStr".equals(type) ? "t" : "v"); Object value = text;
                // An s cell holds an index into the shared strings; an empty index leaves the
                // column unset.
                if ("s".equals(type)) { if (text.isEmpty()) continue; value = shared.get(Integer.parseInt(text)); }
                else if ("e".equals(type) || "b".equals(type)) value = text.isEmpty() ? "" : "Valor inválido";
                else if (type.isEmpty() || "n".equals(type)) { if (!text.isEmpty()) { double n = Double.parseDouble(text); value = Double.isFinite(n) ? n : "Valor inválido"; } }
                while (current.size() <= column) current.add("");
                current.set(column, value);
            }
        }
        return rows;
    }

    private static List<String> strings(byte[] xml) throws Exception {
        List<String> out = new ArrayList<>(); if (xml == null) return out; XmlPullParser parser = parser(xml);
        // Each si becomes one entry, concatenating all its t runs, so rich text with several runs
        // reads as one string.
        for (int e = next(parser); e != XmlPullParser.END_DOCUMENT; e = next(parser)) if (e == XmlPullParser.START_TAG && "si".equals(parser.getName())) {
            if (out.size() >= MAX_CELLS) throw tooLarge(); out.add(cellText(parser, "si", "t"));
        }
        return out;
    }

    /**
     * Collects text only while inside a textName element and returns when the end element closes;
     * reaching the document end first means the XML was cut short.
     */
    private static String cellText(XmlPullParser parser, String end, String textName) throws Exception {
        StringBuilder value = new StringBuilder(); boolean text = false;
        for (int e = next(parser); e != XmlPullParser.END_DOCUMENT; e = next(parser)) {
            if (e == XmlPullParser.START_TAG && textName.equals(parser.getName())) text = true;
            else if (e == XmlPullParser.END_TAG) { if (end.equals(parser.getName())) return value.toString(); if (textName.equals(parser.getName())) text = false; }
            else if (text && (e == XmlPullParser.TEXT || e == XmlPullParser.CDSECT || e == XmlPullParser.ENTITY_REF)) {
                String part = parser.getText(); if (part != null) value.append(part);
            }
        }
        throw new IOException("El XML de una hoja está incompleto.");
    }

    /**
     * Reads the leading uppercase letters as base 26 with A=1: AB12 gives 1*26+2 = 28, returned as
     * index 27. Checking the bound at each step keeps the value from overflowing, and a reference
     * starting with anything but A-Z is rejected.
     */
    private static int column(String reference, int fallback) throws IOException {
        if (reference.isEmpty()) return fallback; int value = 0, i = 0;
        while (i < reference.length() && reference.charAt(i) >= 'A' && reference.charAt(i) <= 'Z') {
            if ((value = value * 26 + reference.charAt(i++) - 'A' + 1) > MAX_COLUMNS) throw tooLarge();
        }
        if (i == 0) throw new IOException("Columna inválida en el Excel.");
        return value - 1;
    }

    private static XmlPullParser parser(byte[] xml) throws Exception {
        if (xml == null) throw new IOException("El Excel está incompleto."); XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names such as sheet regardless of prefix,
        // which all the name checks rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(new ByteArrayInputStream(xml), null); return parser;
    }

    // Rejects documents that carry a DOCTYPE declaration.
    private static int next(XmlPullParser parser) throws Exception {
        // nextToken rather than next, so the DOCDECL token is actually reported; callers skip
        // every token except tags and text.
        int type = parser.nextToken(); if (type == XmlPullParser.DOCDECL) throw new IOException("La hoja contiene una declaración XML incompatible.");
        return type;
    }

    private static String attr(XmlPullParser parser, String name) {
        // Returns "" instead of null for a missing attribute, which callers rely on, for example
        // with type.isEmpty().
        for (int i = 0; i < parser.getAttributeCount(); i++) if (name.equals(parser.getAttributeName(i)))
            return parser.getAttributeValue(i);
        return "";
    }

    /**
     * Returned rather than thrown so call sites write throw tooLarge() and the compiler sees the
     * exit.
     */
    private static IOException tooLarge() {
        return new IOException("La hoja es demasiado grande. Divide el archivo antes de cargarlo.");
    }
}
