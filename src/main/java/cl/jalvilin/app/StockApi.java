/*
 * Sends a single JSON request to a fixed HTTPS origin, attaching the stored cookies and an
 * optional company header. Response cookies are fed back into SessionCookies before the body is
 * read. A 2xx response returns its parsed JSON object. Any other status throws Failure, which
 * carries the HTTP status and a Spanish message for the user. ConnectionFactory lets the caller
 * supply how connections are opened, and each call opens and disconnects its own connection.
 */
package cl.jalvilin.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class StockApi {
    static final String ORIGIN = "https://jalvilin.cl";
    final SessionCookies cookies;
    private final ConnectionFactory connections;

    /**
     * The cast holds because ORIGIN uses the https scheme.
     */
    StockApi(SessionCookies storedCookies) { this(storedCookies, url -> (HttpsURLConnection) url.openConnection()); }
    StockApi(SessionCookies storedCookies, ConnectionFactory factory) { cookies = storedCookies; connections = factory; }

    /**
     * The path must start with "/api/" and contain no "..". Only two queries are allowed: the
     * exact export path, or the annual path with a lowercase UUID id. For example, an id written
     * in uppercase hex is rejected.
     */
    JSONObject request(String method, String path, JSONObject body, String company) throws Exception {
        // Query strings are only allowed on these two GET endpoints.
        boolean allowedExport = "GET".equals(method) && "/api/orders?export=all".equals(path);
        boolean allowedAnnual = "GET".equals(method) && path.matches("/api/annual\\?id=[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
        if (!path.startsWith("/api/") || path.contains("..") || (path.contains("?") && !allowedExport && !allowedAnnual))
            throw new IllegalArgumentException("Ruta no permitida");
        // The path is appended to ORIGIN, so the host never changes.
        HttpsURLConnection connection = connections.open(new URL(ORIGIN + path));
        // Redirects are not followed. A 3xx response is read from the input stream and then fails
        // the 2xx check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
        connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("User-Agent", "JalviLin-Android/1.0.0-beta.83");
        // The Cookie header is set even when the string is empty.
        connection.setRequestProperty("Cookie", cookies.header(System.currentTimeMillis()));
        if (company != null && !company.isEmpty()) {
            connection.setRequestProperty("X-Jalvilin-Company", company);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request. Cookies are stored for every status, and before
            // the body is read, so a later read failure still keeps them.
            int status = connection.getResponseCode();
            List<String> responseCookies = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                if ("set-cookie".equalsIgnoreCase(header.getKey())) responseCookies.addAll(header.getValue());
            cookies.receive(responseCookies, System.currentTimeMillis());
            // getErrorStream can return null. In that case text stays empty and parses to an empty
            // object.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (stream != null) try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is 16,777,216 bytes. It is checked before writing, so the buffer
                    // never grows past it.
                    if (output.size() + read > 16 * 1024 * 1024) throw new IOException("La respuesta supera el límite de esta beta.");
                    output.write(buffer, 0, read);
                }
                text = output.toString("UTF-8");
            }
            JSONObject json;
            // An empty body or the literal null becomes an empty object. Anything that is not a
            // JSON object, even on a 2xx response, throws Failure with the real status.
            try { json = text.trim().isEmpty() || text.trim().equals("null") ? new JSONObject() : new JSONObject(text); }
            catch (JSONException error) {
                throw new Failure(status, "El servidor devolvió una respuesta inesperada. Intenta nuevamente.");
            }
            if (status < 200 || status >= 300) {
                String code = json.optString("code");
                // The message comes from the server's "error" field, then "message", then a
                // default. Known codes replace it, and the 429 text applies only when no code
                // matched.
                String message = json.optString("error", json.optString("message", "No se pudo completar la solicitud."));
                if (code.equals("EMAIL_NOT_VERIFIED"))
                    message = "Confirma primero tu correo. Revisa el mensaje de JalviLin y vuelve a iniciar sesión.";
                else if (code.equals("USER_ALREADY_EXISTS") || code.equals("USER_ALREADY_EXISTS_USE_ANOTHER_EMAIL"))
                    message = "Si ya tienes cuenta, inicia sesión o recupera tu contraseña.";
                else if (code.equals("PASSWORD_TOO_SHORT"))
                    message = "Usa una contraseña de al menos 10 caracteres.";
                else if (status == 429)
                    message = "Se realizaron varios intentos. Espera un momento e intenta nuevamente.";
                throw new Failure(status, message);
            }
            return json;
        } finally { connection.disconnect(); }
    }

    /**
     * The status lets callers react to specific HTTP errors without parsing the message.
     */
    static class Failure extends Exception { final int status; Failure(int status, String message) { super(message); this.status = status; } }
    interface ConnectionFactory { HttpsURLConnection open(URL url) throws Exception; }
}
