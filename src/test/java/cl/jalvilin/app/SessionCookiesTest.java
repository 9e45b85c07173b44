/*
 * Checks SessionCookies against Box, a Vault that just holds the saved string. restore loads the
 * saved JSON list, receive takes Set-Cookie lines, header builds the Cookie value for a given
 * time, and clear empties the vault. Expiries are in milliseconds, and each call is given the
 * clock value explicitly.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SessionCookiesTest extends AppCase {
  static final long NOW = 1_000_000L;

  static class Box implements SessionCookies.Vault {
    String value;
    public String read() { return value; }
    public void write(String next) { value = next; }
  }

  static JSONObject entry(String name, String value, long expires) throws Exception {
    return new JSONObject().put("name", name).put("value", value).put("expires", expires);
  }

  @Test public void restoreKeepsOnlyLiveSafeCookies() throws Exception {
    Box box = new Box();
    // Only sid and a.b-c_9 survive: old expires exactly at NOW, and the others have a space in the
    // name, CR LF or a semicolon in the value, or a 201-character name.
    box.value = new JSONArray().put(entry("sid", "abc", NOW + 1)).put(entry("old", "1", NOW)).put(entry("bad name", "1", NOW + 1))
        .put(entry("evil", "1\r\nX: y", NOW + 1)).put(entry("semi", "a;b", NOW + 1)).put(entry("x".repeat(201), "1", NOW + 1))
        .put(entry("a.b-c_9", "2", NOW + 5)).toString();
    SessionCookies cookies = new SessionCookies(box);
    cookies.restore(NOW);
    assertEquals("sid=abc; a.b-c_9=2", cookies.header(NOW));
    // At NOW + 1, sid reaches its expiry and drops out.
    assertEquals("a.b-c_9=2", cookies.header(NOW + 1));
    box.value = "";
    cookies.restore(NOW);
    assertEquals("", cookies.header(NOW));
    box.value = new JSONArray().put(entry("sid", "abc", NOW + 1)).toString();
    cookies.restore(NOW);
    box.value = "{no json";
    // The failed restore also leaves no cookie from the earlier good one.
    assertThrows(Exception.class, () -> cookies.restore(NOW));
    assertEquals("", cookies.header(NOW));
  }

  @Test public void receiveStoresOnlySecureRootCookiesOfTheSite() throws Exception {
    Box box = new Box();
    SessionCookies cookies = new SessionCookies(box);
    cookies.receive(List.of("sid=abc; Secure; Path=/; Max-Age=3600", "tmp=1; Secure", "dom=1; Secure; Domain=.jalvilin.cl; Max-Age=60",
        "plain=1; Path=/; Max-Age=60", "far=1; Secure; Domain=otro.cl", "deep=1; Secure; Path=/api", "a!b=1; Secure",
        "x".repeat(201) + "=1; Secure", "long=1; Secure; Max-Age=999999999999"), NOW);
    // Secure is required, and only the site's own domain and the root path pass; tmp, without
    // Max-Age, is sent but never saved.
    assertEquals("sid=abc; tmp=1; dom=1; long=1", cookies.header(NOW));
    assertEquals(new JSONArray().put(entry("sid", "abc", NOW + 3_600_000)).put(entry("dom", "1", NOW + 60_000))
        .put(entry("long", "1", NOW + 31_622_400_000L)).toString(), box.value);
    cookies.receive(List.of("sid=; Secure; Path=/; Max-Age=0"), NOW + 60_000);
    // A Max-Age of 0 or below deletes the cookie, both in memory and in the vault.
    assertEquals("tmp=1; long=1", cookies.header(NOW + 60_000));
    assertEquals(new JSONArray().put(entry("long", "1", NOW + 31_622_400_000L)).toString(), box.value);
    cookies.receive(List.of("tmp=; Secure; Max-Age=-100"), NOW + 60_000);
    assertEquals("long=1", cookies.header(NOW + 60_000));
    cookies.clear();
    assertEquals("", box.value);
    cookies.receive(List.of(), NOW);
    // clear writes an empty string; any later receive, even of nothing, writes the list back.
    assertEquals("[]", box.value);
  }
}
