/*
 * Tests StockApi without a network. The api helper builds a StockApi on the shared SessionCookies
 * and on a factory that hands out one Fake connection per request and records it in opened.
 * message runs a GET that must fail, checks the failure's status and returns its text. The tests
 * cover how error bodies become Spanish messages, what a request sends (cookie, company header,
 * body) and which paths are refused before any connection opens.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;

public class StockApiTest extends AppCase {
  /** A connection that answers with a fixed status, body (null: no stream) and cookie. */
  static class Fake extends HttpsURLConnection {
    /**
     * sent collects the request body, so tests can read back what StockApi wrote.
     */
    final int status; final String body; final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    Fake(URL url, int status, String body) { super(url); this.status = status; this.body = body; }
    @Override public int getResponseCode() { return status; }
    @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
    /**
     * A null body means no error stream is returned.
     */
    @Override public InputStream getErrorStream() { return body == null ? null : getInputStream(); }
    /**
     * Each response sets sid to "s" plus its status, so the stored cookie shows which response
     * came last.
     */
    @Override public Map<String, List<String>> getHeaderFields() { return Map.of("Set-Cookie", List.of("sid=s" + status + "; Secure; Path=/; Max-Age=60")); }
    @Override public OutputStream getOutputStream() { return sent; }
    @Override public String getCipherSuite() { return null; }
    @Override public Certificate[] getLocalCertificates() { return null; }
    @Override public Certificate[] getServerCertificates() { return null; }
    @Override public void disconnect() { }
    @Override public boolean usingProxy() { return false; }
    @Override public void connect() { }
  }

  /**
   * One store is shared by every StockApi built in a test, so a cookie from one request is sent by
   * the next.
   */
  final SessionCookies cookies = new SessionCookies(new SessionCookiesTest.Box());
  final List<Fake> opened = new ArrayList<>();

  StockApi api(int status, String body) {
    return new StockApi(cookies, url -> { Fake fake = new Fake(url, status, body); opened.add(fake); return fake; });
  }

  String message(int status, String body) {
    StockApi.Failure failure = assertThrows(StockApi.Failure.class, () -> api(status, body).request("GET", "/api/business", null, null));
    assertEquals(status, failure.status);
    return failure.getMessage();
  }

  @Test public void failuresCarryStatusAndSpanishMessage() {
    assertEquals("Confirma primero tu correo. Revisa el mensaje de JalviLin y vuelve a iniciar sesión.",
        message(403, "{\"code\":\"EMAIL_NOT_VERIFIED\",\"error\":\"Email not verified\"}"));
    String exists = "Si ya tienes cuenta, inicia sesión o recupera tu contraseña.";
    assertEquals(exists, message(422, "{\"code\":\"USER_ALREADY_EXISTS\"}"));
    assertEquals(exists, message(422, "{\"code\":\"USER_ALREADY_EXISTS_USE_ANOTHER_EMAIL\"}"));
    assertEquals("Usa una contraseña de al menos 10 caracteres.", message(429, "{\"code\":\"PASSWORD_TOO_SHORT\"}"));
    assertEquals("Se realizaron varios intentos. Espera un momento e intenta nuevamente.", message(429, "{\"error\":\"Too many\"}"));
    // An error field wins over message, and message is used when error is absent; with no body or
    // a JSON null, the text is generic.
    assertEquals("Sin stock", message(409, "{\"error\":\"Sin stock\",\"message\":\"Otro\"}"));
    assertEquals("Otro", message(500, "{\"message\":\"Otro\"}"));
    assertEquals("No se pudo completar la solicitud.", message(404, null));
    assertEquals("No se pudo completar la solicitud.", message(302, "null"));
    String unexpected = "El servidor devolvió una respuesta inesperada. Intenta nuevamente.";
    // A non-JSON body or a JSON array counts as unexpected, even with status 200.
    assertEquals(unexpected, message(502, "<html>Bad gateway</html>"));
    assertEquals(unexpected, message(200, "[1, 2]"));
    // The last call, with status 200, set sid=s200, and the store keeps it even though its body
    // was refused.
    assertEquals("sid=s200", cookies.header(System.currentTimeMillis()));
  }

  @Test public void sendsJsonWithSessionAndCompany() throws Exception {
    api(200, "{\"ok\":true}").request("GET", "/api/business", null, null);
    // A blank 201 body gives an empty object.
    assertEquals(0, api(201, " ").request("POST", "/api/sales", new JSONObject().put("total", 5), "c1").length());
    Fake first = opened.get(0), second = opened.get(1);
    assertEquals("https://jalvilin.cl/api/sales", second.getURL().toString());
    assertEquals("POST", second.getRequestMethod());
    // The session cookie from the first call's reply goes out on the second.
    assertEquals("sid=s200", second.getRequestProperty("Cookie"));
    assertEquals("c1", second.getRequestProperty("X-Jalvilin-Company"));
    // The company header is set only when a company id is passed.
    assertEquals(null, first.getRequestProperty("X-Jalvilin-Company"));
    assertEquals("{\"total\":5}", second.sent.toString());
    assertEquals(false, second.getInstanceFollowRedirects());
  }

  @Test public void refusesOtherPathsAndQueries() throws Exception {
    String uuid = "0f8e2c1a-1b2c-4d3e-8f9a-0123456789ab";
    // Refused are other prefixes, dot segments, full URLs, queries on POST, exports other than
    // all, queries on sales, and annual ids that are uppercase or followed by more parameters.
    for (String[] refused : new String[][] {{"GET", "/auth/x"}, {"GET", "/api/../admin"}, {"GET", "https://otro.cl/api/x"},
        {"POST", "/api/orders?export=all"}, {"GET", "/api/orders?export=some"}, {"GET", "/api/sales?id=1"},
        {"GET", "/api/annual?id=" + uuid.toUpperCase()}, {"GET", "/api/annual?id=" + uuid + "&x=1"}})
      assertEquals("Ruta no permitida", assertThrows(IllegalArgumentException.class, () -> api(200, "{}").request(refused[0], refused[1], null, null)).getMessage());
    // Every refusal happens before a connection is opened.
    assertEquals(0, opened.size());
    api(200, "{}").request("GET", "/api/orders?export=all", null, null);
    // Only these exact query forms pass, and they are kept in the URL.
    api(200, "{}").request("GET", "/api/annual?id=" + uuid, null, null);
    assertEquals("https://jalvilin.cl/api/annual?id=" + uuid, opened.get(1).getURL().toString());
  }
}
