/*
 * Keeps session cookies in memory as a name-to-value map, each with an absolute expiry in
 * milliseconds, and mirrors the persistent ones into a Vault as a JSON array. Call restore once to
 * load the map from the vault. Each receive call applies Set-Cookie headers and rewrites the
 * vault, and header builds the request Cookie value. Every public method is synchronized on the
 * instance, so the shared map is never touched by two threads at once. Cookies with no Max-Age are
 * stored with a Long.MAX_VALUE expiry and live only in memory.
 */
package cl.jalvilin.app;

import java.net.HttpCookie;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionCookies {
    /**
     * Insertion order is kept, so header emits cookies in the order they were first stored.
     * Replacing a value with put keeps its original position.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Vault vault;

    public SessionCookies(Vault storage) { vault = storage; }

    /**
     * Clears the map before reading, so a null or empty vault leaves no cookies. Entries that have
     * already expired, or that fail safe, are skipped. Malformed JSON or a missing key throws
     * after the map has already been emptied.
     */
    public synchronized void restore(long currentTime) throws Exception {
        entries.clear();
        String raw = vault.read();
        if (raw == null || raw.isEmpty()) return;
        JSONArray values = new JSONArray(raw);
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.getJSONObject(i);
            long expiresAt = item.getLong("expires");
            String name = item.getString("name");
            if (expiresAt > currentTime && safe(name, item.getString("value")))
                entries.put(name, new Entry(item.getString("value"), expiresAt));
        }
    }

    /**
     * The name must be 1 to 200 letters, digits, underscores, dots or hyphens. The value must not
     * contain CR, LF or a semicolon, because header joins entries with "; " into one line.
     */
    private static boolean safe(String name, String value) {
        return name.matches("[A-Za-z0-9_._-]{1,200}")
                && !value.contains("\r") && !value.contains("\n") && !value.contains(";");
    }

    public synchronized void receive(List<String> headers, long currentTime) throws Exception {
        for (String header : headers) {
            for (HttpCookie cookie : HttpCookie.parse(header)) {
                String domain = cookie.getDomain();
                String path = cookie.getPath();
                // Only secure, root-path cookies for the JalviLin domain are kept.
                if (((domain == null || domain.equalsIgnoreCase("jalvilin.cl")
                        || domain.equalsIgnoreCase(".jalvilin.cl")) && (path == null || path.equals("/"))
                        && cookie.getSecure() && safe(cookie.getName(), cookie.getValue()))) {
                    // A Max-Age of zero, or a negative one such as an Expires date in the past
                    // gives (-1 alone means neither was sent), deletes the stored cookie.
                    if (cookie.getMaxAge() == 0L || cookie.getMaxAge() < -1L) {
                        entries.remove(cookie.getName());
                    } else {
                        // Example: maxAge 3600 at currentTime 1,000,000 gives 1,000,000 +
                        // 3,600,000 = 4,600,000. Capping maxAge before multiplying by 1000 keeps
                        // the product from overflowing a long.
                        long maxAge = cookie.getMaxAge();
                        // Session cookies never expire in memory and are not persisted.
                        long expiresAt = maxAge < 0 ? Long.MAX_VALUE
                                : currentTime + Math.min(maxAge, 31_622_400L) * 1000L;
                        entries.put(cookie.getName(), new Entry(cookie.getValue(), expiresAt));
                    }
                }
            }
        }
        // Runs even when no header changed anything, so every call prunes expired entries and
        // rewrites the vault.
        persist(currentTime);
    }

    /**
     * Drops expired entries from memory first, then writes only entries with a finite expiry. An
     * empty map writes "[]".
     */
    private void persist(long currentTime) throws Exception {
        JSONArray values = new JSONArray();
        entries.entrySet().removeIf(item -> item.getValue().expires <= currentTime);
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            if (item.getValue().expires == Long.MAX_VALUE) continue;
            values.put(new JSONObject().put("name", item.getKey()).put("value", item.getValue().value)
                    .put("expires", item.getValue().expires));
        }
        vault.write(values.toString());
    }

    /**
     * Prunes expired entries without persisting and returns, for example, "a=1; b=2". Returns an
     * empty string when nothing remains.
     */
    public synchronized String header(long currentTime) {
        entries.entrySet().removeIf(item -> item.getValue().expires <= currentTime);
        StringJoiner cookie = new StringJoiner("; ");
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            cookie.add(item.getKey() + "=" + item.getValue().value);
        }
        return cookie.toString();
    }

    /**
     * Writes an empty string, which restore treats as having no cookies.
     */
    public synchronized void clear() throws Exception { entries.clear(); vault.write(""); }

    public interface Vault { String read() throws Exception; void write(String value) throws Exception; }
    private static class Entry { final String value; final long expires; Entry(String value, long expires) { this.value = value; this.expires = expires; } }
}
