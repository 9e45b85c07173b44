/*
 * Stand-in for the app's web API (https://jalvilin.cl), for running and testing the app on this
 * machine. It is an HTTPS server on 127.0.0.1 (a certificate for localhost made with keytool at
 * start) that keeps everything in memory and answers every path StockApi calls, in the shapes the
 * app reads: accounts and sessions, companies, the business (profile, state and version) with the
 * sales, inventory and rental actions applied to the state, orders, resets, annual closings and
 * feedback. Amounts use SalesMath like the app.
 * What it does not do: send mail (verification and password-reset links are printed on standard
 * output and kept in lastLink()), hash passwords, rate-limit, persist anything, or serve the
 * public catalogue: a customer's order comes in through order(...). install() points the app at it.
 */
package cl.jalvilin.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
  static final String COOKIE = "jalvilin_session";
  private static final Set<String> UNITS = new HashSet<>(Arrays.asList(NativeInventory.UNITS));
  private final Map<String, JSONObject> accounts = new HashMap<>();   // email -> account
  private final Map<String, String> sessions = new HashMap<>();       // token -> email
  private final Map<String, String> links = new HashMap<>();          // "verify:"/"reset:" token -> email
  private final Map<String, JSONObject> businesses = new LinkedHashMap<>();
  private final Map<String, String> owners = new HashMap<>();         // company -> email
  private final Map<String, JSONArray> orders = new HashMap<>(), closings = new HashMap<>(), feedback = new HashMap<>();
  private volatile String lastLink = "";
  private HttpsServer server;
  private SSLContext tls;
  public int port;

  /** Starts the server and points MainActivity at it: every app request goes to https://localhost:port. */
  public static StubServer install() throws Exception {
    StubServer stub = start();
    MainActivity.apiFactory = cookies -> new StockApi(cookies, stub::open);
    return stub;
  }

  public static StubServer start() throws Exception {
    StubServer stub = new StubServer();
    File folder = Files.createTempDirectory("stub-tls").toFile(), store = new File(folder, "localhost.p12");
    folder.deleteOnExit(); store.deleteOnExit();
    String pass = UUID.randomUUID().toString();
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
    String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
    // Default providers on purpose: under Robolectric Conscrypt comes first, and the JDK's own TLS
    // then fails (its EC setup asks Conscrypt for curves it does not handle).
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) { keys.load(in, pass.toCharArray()); }
    KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); km.init(keys, pass.toCharArray());
    TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tm.init(keys);
    stub.tls = SSLContext.getInstance("TLS");
    stub.tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
    stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    stub.server.setHttpsConfigurator(new HttpsConfigurator(stub.tls));
    stub.server.createContext("/", stub::handle);
    stub.server.setExecutor(Executors.newCachedThreadPool(job -> { Thread t = new Thread(job, "stub-server"); t.setDaemon(true); return t; }));
    stub.server.start();
    stub.port = stub.server.getAddress().getPort();
    return stub;
  }

  public void stop() { server.stop(0); }

  /** Opens the same path and query on this server, trusting its certificate (the app's ConnectionFactory). */
  public HttpsURLConnection open(URL url) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + url.getFile()).openConnection();
    connection.setSSLSocketFactory(tls.getSocketFactory());
    return connection;
  }

  /** The last verification or password-reset link printed. */
  public String lastLink() { return lastLink; }

  /** Opens a printed link over HTTPS, as a person clicking it would; returns the HTTP status. */
  public int visit(String link) throws Exception {
    HttpsURLConnection connection = open(new URL(link));
    try { return connection.getResponseCode(); } finally { connection.disconnect(); }
  }

  /**
   * A customer's order from the public catalogue: items are [{"id":productId,"qty":n}], priced from
   * the company's products. Returns the stored order (pending).
   */
  public synchronized JSONObject order(String company, String customer, String contact, String notes, JSONArray items) throws Exception {
    JSONObject business = businesses.get(company);
    if (business == null) throw new IllegalArgumentException("No existe la empresa " + company);
    JSONArray lines = new JSONArray(), products = business.getJSONObject("state").optJSONArray("products");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i), product = find(products, item.getString("id"));
      String unit = product == null ? "" : product.optString("unit", "unidad");
      double qty = item.getDouble("qty");
      if (product == null || !product.optBoolean("catalogVisible", true)) throw new IllegalArgumentException("Producto no publicado: " + item.getString("id"));
      if (!(qty > 0) || !NativeInventory.validQuantity(qty, unit)) throw new IllegalArgumentException("Cantidad no válida: " + qty);
      lines.put(new JSONObject().put("id", product.getString("id")).put("name", product.optString("name")).put("qty", qty).put("unit", unit).put("price", product.optLong("price")));
    }
    if (lines.length() == 0) throw new IllegalArgumentException("El pedido no tiene productos.");
    JSONArray list = orders.computeIfAbsent(company, key -> new JSONArray());
    JSONObject order = new JSONObject().put("id", uuid()).put("reference", String.format("P-%04d", list.length() + 1))
        .put("created_at", Instant.now().toString()).put("customer", customer).put("contact", contact).put("notes", notes)
        .put("status", "pending").put("items", lines).put("total", SalesMath.totals(lines, 0)[2]);
    list.put(order);
    return new JSONObject(order.toString());
  }

  // ---- HTTP --------------------------------------------------------------------------------

  static final class Refusal extends RuntimeException {
    final int status; final String code;
    Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }

  static Refusal no(int status, String message) { return new Refusal(status, "", message); }

  private interface Action { void apply(JSONObject business, JSONObject body) throws Exception; }

  private void handle(HttpExchange ex) {
    int status = 200; Object reply;
    try {
      String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      synchronized (this) { reply = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), body); }
    } catch (Refusal refusal) {
      status = refusal.status; reply = error(refusal.code, refusal.getMessage());
    } catch (IllegalArgumentException | JSONException invalid) {
      status = 400; reply = error("", invalid.getMessage() == null ? "Revisa los datos enviados." : invalid.getMessage());
    } catch (Exception failure) {
      failure.printStackTrace(); status = 500; reply = error("", "Error interno del servidor de prueba.");
    }
    try {
      byte[] bytes = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      ex.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    } catch (Exception ignored) { } finally { ex.close(); }
  }

  private static JSONObject error(String code, String message) {
    JSONObject error = new JSONObject();
    try { error.put("error", message); if (!code.isEmpty()) error.put("code", code); } catch (JSONException ignored) { }
    return error;
  }

  private Object route(HttpExchange ex, String method, String path, JSONObject body) throws Exception {
    boolean get = method.equals("GET");
    String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
    switch (path) {
      case "/api/auth/sign-up/email": return signUp(body);
      case "/api/auth/sign-in/email": return signIn(ex, body);
      case "/api/auth/get-session": return session(ex);
      case "/api/auth/sign-out": return signOut(ex);
      case "/api/auth/send-verification-email": {
        JSONObject account = accounts.get(email(body));
        if (account != null && !account.optBoolean("emailVerified")) link("verify", account);
        return new JSONObject().put("status", true);
      }
      case "/api/auth/request-password-reset": {
        JSONObject account = accounts.get(email(body));
        if (account != null) link("reset", account);
        return new JSONObject().put("status", true);
      }
      case "/api/auth/verify-email": {
        String email = links.remove("verify:" + param(query, "token"));
        if (email == null) throw no(400, "El enlace no es válido o ya se usó.");
        accounts.get(email).put("emailVerified", true);
        return new JSONObject().put("status", true);
      }
      case "/api/auth/reset-password": {
        String password = body.optString("newPassword"), token = "reset:" + body.optString("token", param(query, "token"));
        String email = links.get(token);
        if (email == null) throw no(400, "El enlace no es válido o ya se usó.");
        if (password.length() < 10) throw new Refusal(400, "PASSWORD_TOO_SHORT", "La contraseña es demasiado corta.");
        links.remove(token);
        accounts.get(email).put("password", password);
        sessions.values().removeIf(email::equals);
        return new JSONObject().put("status", true);
      }
      case "/api/companies": return get ? companies(ex) : createCompany(ex, body);
      case "/api/business":
        if (get) return business(ex);
        return write(ex, body, (b, in) -> {
          if (in.optJSONObject("profile") != null) b.put("profile", in.getJSONObject("profile"));
          b.put("state", in.optJSONObject("state") == null ? new JSONObject() : in.getJSONObject("state"));
        });
      case "/api/company-profile": return write(ex, body, this::profile);
      case "/api/sales": return write(ex, body, this::sales);
      case "/api/inventory": return write(ex, body, this::inventory);
      case "/api/rentals": return write(ex, body, this::rentals);
      case "/api/reset": return reset(ex, body);
      case "/api/orders":
        if (get) {
          JSONArray all = orders.getOrDefault(business(ex).getString("companyId"), new JSONArray()), list = new JSONArray();
          int limit = query.equals("export=all") ? all.length() : 500;
          for (int i = all.length() - 1; i >= 0 && list.length() < limit; i--) list.put(all.get(i));
          return new JSONObject().put("orders", list);
        }
        return orderAction(ex, body);
      case "/api/annual": return annual(ex, get, param(query, "id"), body);
      case "/api/feedback": return feedback(ex, get, body);
      default: throw no(404, "Ruta desconocida: " + path);
    }
  }

  private static String param(String query, String name) {
    for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
    return "";
  }

  // ---- Accounts and sessions -----------------------------------------------------------------

  private static String email(JSONObject body) { return body.optString("email").trim().toLowerCase(); }

  private void link(String kind, JSONObject account) throws JSONException {
    String token = uuid();
    links.put(kind + ":" + token, account.getString("email"));
    lastLink = "https://localhost:" + port + (kind.equals("verify") ? "/api/auth/verify-email?token=" : "/api/auth/reset-password?token=") + token;
    System.out.println((kind.equals("verify") ? "Enlace de verificación para " : "Enlace para restablecer la contraseña de ")
        + account.getString("email") + ": " + lastLink);
  }

  private static JSONObject user(JSONObject account) throws JSONException {
    return new JSONObject().put("id", account.getString("id")).put("email", account.getString("email"))
        .put("name", account.optString("name")).put("emailVerified", account.optBoolean("emailVerified"));
  }

  private Object signUp(JSONObject body) throws Exception {
    String email = email(body), password = body.optString("password");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw no(400, "Revisa el correo.");
    if (password.length() < 10) throw new Refusal(400, "PASSWORD_TOO_SHORT", "La contraseña es demasiado corta.");
    if (accounts.containsKey(email)) throw new Refusal(422, "USER_ALREADY_EXISTS", "Ya existe una cuenta con este correo.");
    String company = uuid();
    JSONObject account = new JSONObject().put("id", uuid()).put("email", email).put("name", body.optString("name").trim())
        .put("password", password).put("emailVerified", false).put("defaultCompanyId", company);
    accounts.put(email, account);
    businesses.put(company, new JSONObject().put("companyId", company).put("version", 1).put("profile", JSONObject.NULL).put("state", new JSONObject()));
    owners.put(company, email);
    link("verify", account);
    return new JSONObject().put("token", JSONObject.NULL).put("user", user(account));
  }

  private Object signIn(HttpExchange ex, JSONObject body) throws Exception {
    JSONObject account = accounts.get(email(body));
    if (account == null || !account.getString("password").equals(body.optString("password")))
      throw new Refusal(401, "INVALID_EMAIL_OR_PASSWORD", "Correo o contraseña incorrectos.");
    if (!account.optBoolean("emailVerified")) throw new Refusal(403, "EMAIL_NOT_VERIFIED", "Confirma primero tu correo.");
    String token = uuid();
    sessions.put(token, account.getString("email"));
    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Secure; HttpOnly; SameSite=Lax; Path=/; Max-Age=2592000");
    return new JSONObject().put("redirect", false).put("token", token).put("url", JSONObject.NULL).put("user", user(account));
  }

  /** The signed-in account, or null. */
  private JSONObject signedIn(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Cookie");
    if (header != null) for (String pair : header.split(";\\s*"))
      if (pair.startsWith(COOKIE + "=") && sessions.containsKey(pair.substring(COOKIE.length() + 1)))
        return accounts.get(sessions.get(pair.substring(COOKIE.length() + 1)));
    return null;
  }

  private JSONObject account(HttpExchange ex) {
    JSONObject account = signedIn(ex);
    if (account == null) throw no(401, "Inicia sesión nuevamente.");
    return account;
  }

  private Object session(HttpExchange ex) throws JSONException {
    JSONObject account = signedIn(ex);
    if (account == null) return JSONObject.NULL;
    return new JSONObject().put("session", new JSONObject().put("userId", account.getString("id"))).put("user", user(account));
  }

  private Object signOut(HttpExchange ex) throws JSONException {
    String header = ex.getRequestHeaders().getFirst("Cookie");
    if (header != null) for (String pair : header.split(";\\s*"))
      if (pair.startsWith(COOKIE + "=")) sessions.remove(pair.substring(COOKIE.length() + 1));
    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Secure; Path=/; Max-Age=0");
    return new JSONObject().put("success", true);
  }

  // ---- Companies and business ----------------------------------------------------------------

  private Object companies(HttpExchange ex) throws JSONException {
    JSONObject account = account(ex);
    JSONArray list = new JSONArray();
    for (JSONObject business : businesses.values())
      if (account.getString("email").equals(owners.get(business.getString("companyId"))) && business.optJSONObject("profile") != null)
        list.put(new JSONObject().put("id", business.getString("companyId")).put("name", business.getJSONObject("profile").optString("name")));
    return new JSONObject().put("companies", list).put("defaultCompanyId", account.getString("defaultCompanyId"));
  }

  private Object createCompany(HttpExchange ex, JSONObject body) throws Exception {
    JSONObject account = account(ex);
    String id = body.optString("requestId"), name = body.optJSONObject("profile") == null ? "" : body.getJSONObject("profile").optString("name").trim();
    if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw no(400, "Solicitud sin identificador válido.");
    if (owners.containsKey(id) && !owners.get(id).equals(account.getString("email"))) throw no(409, "Este identificador ya está en uso.");
    if (!owners.containsKey(id)) {
      if (name.isEmpty()) throw no(400, "Indica el nombre de la empresa.");
      businesses.put(id, new JSONObject().put("companyId", id).put("version", 1).put("profile", new JSONObject().put("name", name)).put("state", new JSONObject()));
      owners.put(id, account.getString("email"));
    }
    return new JSONObject().put("id", id).put("name", businesses.get(id).getJSONObject("profile").optString("name"));
  }

  /** The caller's business for the company header (or the account's default company). */
  private JSONObject business(HttpExchange ex) throws JSONException {
    JSONObject account = account(ex);
    String company = ex.getRequestHeaders().getFirst("X-Jalvilin-Company");
    if (company == null || company.isEmpty()) company = account.getString("defaultCompanyId");
    if (!businesses.containsKey(company)) throw no(404, "No encontramos esta empresa.");
    if (!account.getString("email").equals(owners.get(company))) throw no(403, "No tienes acceso a esta empresa.");
    return businesses.get(company);
  }

  /** Applies one write to a copy of the business after the version check; stores it with version + 1. */
  private JSONObject write(HttpExchange ex, JSONObject body, Action action) throws Exception {
    JSONObject current = business(ex);
    if (body.optLong("version", -1) != current.getLong("version")) throw no(409, "Los datos cambiaron. Actualiza antes de continuar.");
    JSONObject next = new JSONObject(current.toString());
    if (next.optJSONObject("state") == null) next.put("state", new JSONObject());
    action.apply(next, body);
    next.put("companyId", current.getString("companyId")).put("version", current.getLong("version") + 1);
    businesses.put(current.getString("companyId"), next);
    return next;
  }

  private void profile(JSONObject business, JSONObject body) throws Exception {
    JSONObject in = body.getJSONObject("profile"), profile = new JSONObject();
    for (String key : new String[] {"name", "rut", "giro", "address", "commune", "city", "phone", "email"}) profile.put(key, in.optString(key).trim());
    if (profile.getString("name").isEmpty() || profile.getString("name").length() > 160) throw no(400, "Indica el nombre de la empresa (hasta 160 caracteres).");
    if (!profile.getString("email").isEmpty() && !profile.getString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw no(400, "Revisa el correo de la empresa.");
    business.put("profile", profile);
  }

  // ---- State helpers -------------------------------------------------------------------------

  static JSONArray rows(JSONObject state, String key) throws JSONException {
    JSONArray rows = state.optJSONArray(key);
    if (rows == null) state.put(key, rows = new JSONArray());
    return rows;
  }

  static JSONObject find(JSONArray rows, String id) {
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row != null && id.equals(row.optString("id"))) return row;
    }
    return null;
  }

  private static void drop(JSONArray rows, JSONObject row) {
    for (int i = 0; i < rows.length(); i++) if (rows.opt(i) == row) { rows.remove(i); return; }
  }

  static String uuid() { return UUID.randomUUID().toString(); }
  static String now() { return Instant.now().toString(); }
  static LocalDate today() { return LocalDate.now(SalesMath.ZONE); }
  static double round3(double value) { return Math.round(value * 1000d) / 1000d; }

  /** A plain YYYY-MM-DD date between from (if any) and today, else 400 with the message. */
  private static LocalDate date(String value, LocalDate from, String message) {
    LocalDate day = value.length() == 10 ? SalesMath.day(value) : null;
    if (day == null || day.isAfter(today()) || from != null && day.isBefore(from)) throw no(400, message);
    return day;
  }

  /** Sets the product's stock and records the movement. */
  private static void move(JSONObject state, JSONObject product, double after, String type, String saleId, String date, String reference, String notes) throws JSONException {
    double before = product.optDouble("stock", 0);
    after = round3(after);
    product.put("stock", after);
    JSONObject movement = new JSONObject().put("id", uuid()).put("type", type).put("productId", product.getString("id"));
    if (saleId != null) movement.put("saleId", saleId);
    rows(state, "movements").put(movement.put("date", date).put("recordedAt", now()).put("before", before).put("after", after)
        .put("delta", round3(after - before)).put("unit", product.optString("unit", "unidad")).put("reference", reference).put("notes", notes));
  }

  private static boolean activePayments(JSONObject state, String saleId) {
    JSONArray payments = state.optJSONArray("payments");
    for (int i = 0; payments != null && i < payments.length(); i++) {
      JSONObject payment = payments.optJSONObject(i);
      if (payment != null && saleId.equals(payment.optString("saleId")) && !payment.optBoolean("cancelled")) return true;
    }
    return false;
  }

  // ---- Sales ---------------------------------------------------------------------------------

  /** Checks and takes the stock of priced lines [{id,name,qty,unit,price,unitCost}] and appends the sale. */
  private static JSONObject sell(JSONObject state, String id, JSONArray lines, double percent) throws Exception {
    if (lines.length() == 0 || lines.length() > 100) throw no(400, "Agrega entre 1 y 100 productos.");
    Set<String> seen = new HashSet<>();
    JSONArray products = rows(state, "products");
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.getJSONObject(i), product = find(products, line.getString("id"));
      double qty = line.getDouble("qty");
      if (product == null) throw no(409, "Un producto de la venta ya no está en Inventario.");
      if (!product.optString("unit", "unidad").equals(line.optString("unit"))) throw no(409, "Cambió la unidad de " + product.optString("name") + " en Inventario.");
      if (!seen.add(line.getString("id"))) throw no(400, "Cada producto va una sola vez en la venta.");
      if (!(qty > 0) || !NativeInventory.validQuantity(qty, line.optString("unit"))) throw no(400, "La cantidad de " + product.optString("name") + " no es válida.");
      if (qty > NativeSharedStock.available(state, product) + 1e-9) throw no(409, "Existencias insuficientes de " + product.optString("name") + ".");
    }
    long[] totals = SalesMath.totals(lines, percent);
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.getJSONObject(i), product = find(products, line.getString("id"));
      move(state, product, product.optDouble("stock") - line.getDouble("qty"), "sale", id, today().toString(), "", "");
    }
    JSONObject sale = new JSONObject().put("id", id).put("date", now()).put("items", lines).put("subtotal", totals[0])
        .put("discountPercent", percent).put("discountAmount", totals[1]).put("total", totals[2]).put("undone", false).put("credit", JSONObject.NULL);
    rows(state, "sales").put(sale);
    return sale;
  }

  /** Sets sale.credit from {days, issuedOn} (adding dueOn), or clears it for anything else. */
  private static void credit(JSONObject sale, Object value) throws JSONException {
    if (!(value instanceof JSONObject)) { sale.put("credit", JSONObject.NULL); return; }
    JSONObject in = (JSONObject) value;
    int days = in.optInt("days");
    LocalDate issued = date(in.optString("issuedOn"), null, "Revisa la fecha de emisión: no puede ser futura.");
    if (days <= 0 || days > 365) throw no(400, "Revisa el plazo del crédito.");
    sale.put("credit", new JSONObject().put("days", days).put("issuedOn", issued.toString()).put("dueOn", issued.plusDays(days).toString()));
  }

  /** Marks a retail sale undone and returns its units (restoring a deleted product from the archive). */
  private static void undoSale(JSONObject state, JSONObject sale, String reason) throws Exception {
    if (!"supply".equals(sale.optString("kind"))) {
      JSONArray items = sale.optJSONArray("items"), products = rows(state, "products"), archived = rows(state, "archivedProducts");
      for (int i = 0; items != null && i < items.length(); i++) {
        JSONObject line = items.getJSONObject(i), product = find(products, line.optString("id"));
        if (product == null && (product = find(archived, line.optString("id"))) != null) {
          drop(archived, product);
          product.remove("deletedAt");
          products.put(product.put("stock", 0));
        }
        if (product == null || !product.optString("unit", "unidad").equals(line.optString("unit", "unidad")))
          throw no(409, "Un producto no está disponible o cambió su unidad. Revisa Inventario antes de anular.");
        move(state, product, product.optDouble("stock") + line.optDouble("qty"), "return", sale.getString("id"), today().toString(), "", reason);
      }
    }
    sale.put("undone", true).put("cancelReason", reason).put("cancelledAt", now());
  }

  private void sales(JSONObject business, JSONObject body) throws Exception {
    JSONObject state = business.getJSONObject("state");
    String action = body.optString("action"), id = body.getString("saleId");
    JSONObject sale = find(rows(state, "sales"), id);
    boolean creating = action.equals("create") || action.equals("createSupply");
    if (creating && sale != null) throw no(409, "Esta venta ya fue registrada.");
    if (!creating && sale == null) throw no(409, "No encontramos la venta. Actualiza e intenta nuevamente.");
    if (!creating && sale.optBoolean("undone")) throw no(409, "Esta venta ya está anulada.");
    switch (action) {
      case "create": {
        JSONArray items = body.getJSONArray("items"), lines = new JSONArray(), products = rows(state, "products");
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i), product = find(products, item.getString("productId"));
          if (product == null) throw no(409, "Un producto de la venta ya no está en Inventario.");
          lines.put(new JSONObject().put("id", product.getString("id")).put("name", product.optString("name")).put("qty", item.getDouble("quantity"))
              .put("unit", product.optString("unit", "unidad")).put("price", product.optLong("price")).put("unitCost", product.isNull("cost") ? JSONObject.NULL : product.get("cost")));
        }
        sale = sell(state, id, lines, body.optDouble("discountPercent", 0));
        sale.put("customer", body.optString("customer")).put("invoiceNumber", body.optString("invoiceNumber")).put("paymentMethod", body.optString("paymentMethod"));
        credit(sale, body.opt("credit"));
        return;
      }
      case "edit": case "credit": {
        if (action.equals("credit")) {
          if (!(body.opt("credit") instanceof JSONObject) && activePayments(state, id)) throw no(409, "Anula primero los abonos registrados desde Factura y cobros.");
          credit(sale, body.opt("credit"));
        }
        sale.put("customer", body.optString("customer").trim()).put("invoiceNumber", body.optString("invoiceNumber").trim()).put("paymentMethod", body.optString("paymentMethod"));
        if (sale.optJSONObject("credit") != null && (sale.optString("customer").isEmpty() || sale.optString("invoiceNumber").isEmpty()))
          throw no(400, "Una venta a crédito necesita cliente y factura.");
        return;
      }
      case "payment": {
        JSONObject credit = sale.optJSONObject("credit");
        if (credit == null) throw no(409, "Esta venta no tiene seguimiento de cobro.");
        if (find(rows(state, "payments"), body.getString("paymentId")) != null) throw no(409, "Este abono ya fue registrado.");
        LocalDate day = date(body.optString("date"), SalesMath.day(credit.optString("issuedOn")), "La fecha del abono debe estar entre la emisión y hoy.");
        long amount = body.getLong("amount");
        if (amount <= 0 || amount > sale.optLong("total") - SalesMath.paid(state, id, LocalDate.MAX)) throw no(400, "El abono debe ser mayor que cero y no superar el saldo.");
        rows(state, "payments").put(new JSONObject().put("id", body.getString("paymentId")).put("saleId", id).put("amount", amount).put("date", day.toString())
            .put("method", body.optString("method")).put("reference", body.optString("reference")).put("cancelled", false));
        return;
      }
      case "cancelPayment": {
        JSONObject payment = find(rows(state, "payments"), body.getString("paymentId"));
        if (payment == null || !id.equals(payment.optString("saleId")) || payment.optBoolean("cancelled")) throw no(409, "Este abono ya fue anulado o no existe.");
        payment.put("cancelled", true).put("cancelReason", body.optString("reason")).put("cancelledAt", now());
        return;
      }
      case "undo":
        if (!sale.optString("orderId").isEmpty()) throw no(409, "Esta venta pertenece a un pedido. Gestiona su anulación desde Pedidos.");
        if (activePayments(state, id)) throw no(409, "Anula primero los abonos registrados desde Factura y cobros.");
        undoSale(state, sale, body.optString("reason"));
        return;
      case "createSupply": {
        date(body.optString("date"), null, "La entrega no puede tener una fecha futura.");
        if (body.optLong("total") <= 0) throw no(400, "Indica el monto de la venta.");
        JSONArray items = body.getJSONArray("items");
        sale = new JSONObject().put("id", id).put("kind", "supply").put("date", body.getString("date")).put("customer", body.optString("customer"))
            .put("invoiceNumber", body.optString("invoiceNumber")).put("paymentMethod", body.optString("paymentMethod")).put("total", body.getLong("total"))
            .put("items", items).put("supplyItems", body.optJSONArray("supplyItems") != null ? body.getJSONArray("supplyItems") : new JSONArray(items.toString()))
            .put("purchaseMode", body.optString("purchaseMode")).put("purchaseSupplier", body.optString("purchaseSupplier"))
            .put("purchaseDescription", body.optString("purchaseDescription")).put("purchaseReceipt", body.isNull("purchaseReceipt") ? JSONObject.NULL : body.get("purchaseReceipt"))
            .put("undone", false);
        credit(sale, body.opt("credit"));
        rows(state, "sales").put(sale);
        JSONObject initial = body.optJSONObject("initialExpense");
        if (initial != null) expense(state, id, initial.getString("id"), initial.optString("description"), initial.optLong("amount"), body.getString("date"), "transporte");
        return;
      }
      case "expense":
        if (!"supply".equals(sale.optString("kind"))) throw no(409, "Solo los abastecimientos tienen gastos asociados.");
        expense(state, id, body.getString("expenseId"), body.optString("description"),
            body.optLong("amount"), date(body.optString("date"), null, "La fecha del gasto no puede ser futura.").toString(), body.optString("category"));
        return;
      default: throw no(400, "Acción desconocida.");
    }
  }

  private static void expense(JSONObject state, String saleId, String id, String description, long amount, String date, String category) throws JSONException {
    if (find(rows(state, "expenses"), id) != null) throw no(409, "Este gasto ya fue registrado.");
    if (amount <= 0 || description.trim().isEmpty()) throw no(400, "Describe el gasto e indica un monto mayor que cero.");
    rows(state, "expenses").put(new JSONObject().put("id", id).put("date", date).put("description", description.trim()).put("amount", amount)
        .put("category", category).put("supplier", "").put("document", "").put("reference", "").put("createdAt", now())
        .put("cancelled", false).put("supplySaleId", saleId));
  }

  // ---- Inventory -----------------------------------------------------------------------------

  private void inventory(JSONObject business, JSONObject body) throws Exception {
    JSONObject state = business.getJSONObject("state");
    String action = body.optString("action");
    JSONArray products = rows(state, "products");
    if (action.equals("undoImport")) { undoImport(state, products, orders.getOrDefault(business.getString("companyId"), new JSONArray())); return; }
    String id = body.getString("productId");
    JSONObject product = find(products, id);
    if (product == null && !(action.equals("upsert") && body.optBoolean("create"))) throw no(409, "El producto ya no está en Inventario. Actualiza e intenta nuevamente.");
    String unit = product == null ? "" : product.optString("unit", "unidad");
    double held = product == null ? 0 : NativeSharedStock.held(state, id);
    switch (action) {
      case "upsert": {
        JSONObject in = body.getJSONObject("product"), next = new JSONObject(in.toString()).put("id", id);
        String name = in.optString("name").trim(), newUnit = in.optString("unit", "unidad");
        if (name.isEmpty() || name.length() > 160) throw no(400, "Indica el nombre del producto (hasta 160 caracteres).");
        if (!UNITS.contains(newUnit)) throw no(400, "Elige una unidad válida.");
        if (in.optLong("price", -1) < 0) throw no(400, "Indica un precio válido.");
        for (int i = 0; i < products.length(); i++) {
          JSONObject other = products.getJSONObject(i);
          if (!other.optString("id").equals(id) && other.optString("name").trim().equalsIgnoreCase(name)) throw no(409, "Ya existe un producto con ese nombre.");
        }
        next.put("name", name);
        if (product == null) {
          if (products.length() >= 5000) throw no(409, "Alcanzaste el máximo de 5.000 productos.");
          double stock = in.optDouble("stock", 0);
          if (!NativeInventory.validQuantity(stock, newUnit)) throw no(400, "Revisa las existencias para la unidad elegida.");
          products.put(next.put("stock", 0));
          if (stock > 0) move(state, next, stock, "initial", null, today().toString(), "", "");
          return;
        }
        double stock = product.optDouble("stock", 0);
        if (!newUnit.equals(unit) && (held > 0 || !NativeInventory.validQuantity(stock, newUnit))) throw no(409, "Las existencias actuales no admiten el cambio de unidad.");
        next.put("stock", stock);
        products.put(index(products, product), next);
        if (!newUnit.equals(unit)) move(state, next, stock, "unitChange", null, today().toString(), "", unit + " → " + newUnit);
        return;
      }
      case "receipt": {
        String request = body.getString("requestId");
        double qty = body.getDouble("quantity");
        if (find(rows(state, "receipts"), request) != null) throw no(409, "Este ingreso ya fue registrado.");
        if (!(qty > 0) || !NativeInventory.validQuantity(qty, unit) || !NativeInventory.validQuantity(product.optDouble("stock") + qty, unit)) throw no(400, "Revisa la cantidad para la unidad del producto.");
        String day = date(body.optString("date"), null, "La fecha del ingreso no puede ser futura.").toString();
        rows(state, "receipts").put(new JSONObject().put("id", request).put("date", day).put("supplier", body.optString("supplier"))
            .put("reference", body.optString("reference")).put("notes", body.optString("notes"))
            .put("items", new JSONArray().put(new JSONObject().put("id", id).put("qty", qty).put("unit", unit))));
        move(state, product, product.optDouble("stock") + qty, "receipt", null, day, body.optString("reference"), body.optString("notes"));
        return;
      }
      case "adjust": {
        double qty = body.getDouble("quantity");
        if (!NativeInventory.validQuantity(qty, unit) || qty == product.optDouble("stock")) throw no(400, "Indica un conteo válido y distinto de las existencias actuales.");
        if (qty < held) throw no(409, "El conteo no puede ser menor que las unidades arrendadas o en revisión.");
        if (body.optString("reason").trim().isEmpty()) throw no(400, "Indica el motivo del ajuste.");
        move(state, product, qty, "adjustment", null, today().toString(), "", body.optString("reason").trim());
        return;
      }
      case "reverseReceipt": {
        JSONArray receipts = rows(state, "receipts");
        JSONObject receipt = find(receipts, body.getString("receiptId"));
        String request = body.getString("requestId");
        if (receipt == null || receipt.has("reversalOf")) throw no(409, "No encontramos el ingreso. Actualiza e intenta nuevamente.");
        if (find(receipts, request) != null) throw no(409, "Esta anulación ya fue registrada.");
        for (int i = 0; i < receipts.length(); i++)
          if (receipt.getString("id").equals(receipts.getJSONObject(i).optString("reversalOf"))) throw no(409, "Este ingreso ya fue anulado.");
        JSONArray items = receipt.optJSONArray("items") == null ? new JSONArray() : receipt.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i), target = find(products, item.optString("id"));
          double after = target == null ? -1 : round3(target.optDouble("stock") - item.optDouble("qty"));
          if (target == null || !target.optString("unit", "unidad").equals(item.optString("unit", "unidad")) || after < 0 || after < NativeSharedStock.held(state, target.getString("id")))
            throw no(409, "No se puede anular: el producto cambió o no quedan existencias suficientes.");
          move(state, target, after, "receiptReversal", null, today().toString(), receipt.optString("reference"), body.optString("notes"));
        }
        receipts.put(new JSONObject().put("id", request).put("reversalOf", receipt.getString("id")).put("date", today().toString())
            .put("supplier", receipt.optString("supplier")).put("reference", receipt.optString("reference")).put("notes", body.optString("notes")).put("items", items));
        return;
      }
      case "delete":
        if (product.optDouble("stock") != 0 || held > 0) throw no(409, "Solo se eliminan productos sin existencias ni unidades arrendadas.");
        drop(products, product);
        rows(state, "archivedProducts").put(product.put("deletedAt", now()));
        return;
      default: throw no(400, "Acción desconocida.");
    }
  }

  private static int index(JSONArray rows, JSONObject row) {
    for (int i = 0; i < rows.length(); i++) if (rows.opt(i) == row) return i;
    return rows.length();
  }

  /** Removes the products of the last load if nothing changed or uses them since. */
  private static void undoImport(JSONObject state, JSONArray products, JSONArray placed) throws Exception {
    JSONArray imports = rows(state, "imports");
    JSONObject last = imports.length() == 0 ? null : imports.optJSONObject(imports.length() - 1);
    JSONArray ids = last == null ? null : last.optJSONArray("ids");
    if (ids == null || ids.length() == 0) throw no(409, "No hay una carga de inventario para deshacer.");
    Set<String> used = new HashSet<>();
    for (String key : new String[] {"sales", "quotes", "rentals", "movements"}) {
      JSONArray list = rows(state, key);
      for (int i = 0; i < list.length(); i++) {
        JSONObject row = list.optJSONObject(i);
        if (row == null) continue;
        used.add(row.optString("productId"));
        JSONArray items = row.optJSONArray("items");
        for (int j = 0; items != null && j < items.length(); j++) {
          JSONObject item = items.optJSONObject(j);
          if (item != null) { used.add(item.optString("id")); used.add(item.optString("productId")); used.add(item.optString("itemId").replaceFirst("^inv:", "")); }
        }
      }
    }
    for (int i = 0; i < placed.length(); i++) {
      JSONArray items = placed.getJSONObject(i).getJSONArray("items");
      for (int j = 0; j < items.length(); j++) used.add(items.getJSONObject(j).optString("id"));
    }
    for (int i = 0; i < ids.length(); i++) {
      JSONObject product = find(products, ids.getString(i)), original = find(last.optJSONArray("snapshot"), ids.getString(i));
      if (product != null && (used.contains(ids.getString(i)) || original == null || !original.toString().equals(product.toString())))
        throw no(409, "No se puede deshacer la carga: " + product.optString("name") + " cambió o ya se usó.");
    }
    for (int i = 0; i < ids.length(); i++) { JSONObject product = find(products, ids.getString(i)); if (product != null) drop(products, product); }
    imports.remove(imports.length() - 1);
  }

  // ---- Rentals -------------------------------------------------------------------------------

  /** Units of a rentable item out of the shelf: rented and not returned good, minus releases. */
  private static long out(JSONObject state, String itemId) {
    if (itemId.startsWith("inv:")) return NativeSharedStock.held(state, itemId.substring(4));
    long out = 0;
    JSONArray rentals = state.optJSONArray("rentals"), releases = state.optJSONArray("rentalReleases");
    for (int i = 0; rentals != null && i < rentals.length(); i++) {
      JSONObject rental = rentals.optJSONObject(i);
      if (rental.optBoolean("cancelled")) continue;
      JSONArray items = rental.optJSONArray("items");
      for (int j = 0; j < items.length(); j++)
        if (itemId.equals(items.optJSONObject(j).optString("itemId")))
          out += items.optJSONObject(j).optLong("qty") - NativeRentals.returned(rental, itemId, false) + NativeRentals.returned(rental, itemId, true);
    }
    for (int i = 0; releases != null && i < releases.length(); i++)
      if (itemId.equals(releases.optJSONObject(i).optString("itemId"))) out -= releases.optJSONObject(i).optLong("qty");
    return out;
  }

  /** Units of the item returned for repair and not yet released. */
  private static long review(JSONObject state, String itemId) {
    long review = 0;
    JSONArray rentals = state.optJSONArray("rentals"), releases = state.optJSONArray("rentalReleases");
    for (int i = 0; rentals != null && i < rentals.length(); i++)
      if (!rentals.optJSONObject(i).optBoolean("cancelled")) review += NativeRentals.returned(rentals.optJSONObject(i), itemId, true);
    for (int i = 0; releases != null && i < releases.length(); i++)
      if (itemId.equals(releases.optJSONObject(i).optString("itemId"))) review -= releases.optJSONObject(i).optLong("qty");
    return review;
  }

  private void rentals(JSONObject business, JSONObject body) throws Exception {
    JSONObject state = business.getJSONObject("state");
    String action = body.optString("action");
    if (action.equals("item")) {
      String id = body.getString("itemId");
      JSONObject in = body.getJSONObject("item"), item = find(rows(state, "rentalItems"), id);
      if (id.startsWith("inv:")) throw no(400, "Los productos del inventario se editan en Inventario.");
      if (body.optBoolean("create") == (item != null)) throw no(409, body.optBoolean("create") ? "Este artículo ya existe." : "El artículo ya no existe. Actualiza e intenta nuevamente.");
      if (in.optString("name").trim().isEmpty()) throw no(400, "Escribe el nombre del artículo.");
      if (in.optLong("total", -1) < out(state, id)) throw no(409, "El total no puede ser menor que las unidades entregadas o en revisión.");
      JSONObject next = new JSONObject().put("id", id).put("name", in.optString("name").trim()).put("total", in.optLong("total")).put("code", in.optString("code"))
          .put("rate", in.optLong("rate")).put("period", in.optString("period", "day")).put("image", in.optString("image"));
      if (item == null) rows(state, "rentalItems").put(next); else rows(state, "rentalItems").put(index(rows(state, "rentalItems"), item), next);
      return;
    }
    if (action.equals("release")) {
      String itemId = body.getString("itemId");
      long qty = body.getLong("qty");
      if (find(rows(state, "rentalReleases"), body.getString("eventId")) != null) throw no(409, "Esta liberación ya fue registrada.");
      if (qty <= 0 || qty > review(state, itemId)) throw no(400, "La cantidad supera las unidades en revisión.");
      rows(state, "rentalReleases").put(new JSONObject().put("id", body.getString("eventId")).put("itemId", itemId).put("qty", qty)
          .put("date", date(body.optString("date"), null, "Revisa la fecha.").toString()).put("notes", body.optString("notes")));
      return;
    }
    String id = body.getString("rentalId");
    JSONObject rental = find(rows(state, "rentals"), id);
    if (action.equals("create")) {
      if (rental != null) throw no(409, "Este arriendo ya fue registrado.");
      LocalDate start = date(body.optString("start"), null, "La entrega no puede tener una fecha futura.");
      LocalDate due = SalesMath.day(body.optString("due"));
      long total = body.optLong("total", -1), paid = body.optLong("paid"), deposit = body.optLong("deposit");
      if (due == null || due.isBefore(start)) throw no(400, "La devolución no puede ser anterior a la entrega.");
      if (total < 0 || paid < 0 || paid > total || deposit < 0) throw no(400, "Revisa el total, el cobro y la garantía.");
      JSONArray in = body.getJSONArray("items"), items = new JSONArray();
      if (in.length() == 0 || in.length() > 100) throw no(400, "Elige entre 1 y 100 artículos.");
      Set<String> seen = new HashSet<>();
      for (int i = 0; i < in.length(); i++) {
        String itemId = in.getJSONObject(i).getString("itemId");
        long qty = in.getJSONObject(i).getLong("qty");
        JSONObject product = itemId.startsWith("inv:") ? find(rows(state, "products"), itemId.substring(4)) : null;
        JSONObject item = product != null ? null : find(rows(state, "rentalItems"), itemId);
        if (product == null && item == null || product != null && !product.optString("unit", "unidad").equals("unidad")) throw no(409, "Un artículo ya no está disponible.");
        long available = product != null ? (long) NativeSharedStock.available(state, product) : item.optLong("total") - out(state, itemId);
        if (!seen.add(itemId) || qty <= 0 || qty > available) throw no(409, "No hay unidades suficientes de " + (product != null ? product : item).optString("name") + ".");
        items.put(new JSONObject().put("itemId", itemId).put("qty", qty).put("name", (product != null ? product : item).optString("name"))
            .put("code", product != null ? "Inventario" : item.optString("code")));
      }
      JSONArray payments = new JSONArray();
      if (paid > 0) payments.put(new JSONObject().put("id", uuid()).put("amount", paid).put("date", start.toString()).put("notes", "").put("cancelled", false));
      rows(state, "rentals").put(new JSONObject().put("id", id).put("customer", body.optString("customer")).put("contact", body.optString("contact"))
          .put("notes", body.optString("notes")).put("start", start.toString()).put("due", due.toString()).put("total", total).put("deposit", deposit)
          .put("items", items).put("payments", payments).put("refunds", new JSONArray()).put("returns", new JSONArray()).put("cancelled", false));
      return;
    }
    if (rental == null || rental.optBoolean("cancelled")) throw no(409, "El arriendo no existe o está anulado. Actualiza e intenta nuevamente.");
    LocalDate start = SalesMath.day(rental.optString("start"));
    switch (action) {
      case "return": {
        JSONArray in = body.getJSONArray("items"), returns = rows(rental, "returns");
        if (find(returns, body.getString("eventId")) != null) throw no(409, "Esta devolución ya fue registrada.");
        long units = 0;
        for (int i = 0; i < in.length(); i++) {
          JSONObject row = in.getJSONObject(i);
          String itemId = row.getString("itemId");
          long good = row.optLong("good"), repair = row.optLong("repair"), pending = -1;
          JSONArray items = rental.getJSONArray("items");
          for (int j = 0; j < items.length(); j++)
            if (itemId.equals(items.getJSONObject(j).optString("itemId"))) pending = items.getJSONObject(j).optLong("qty") - NativeRentals.returned(rental, itemId, false);
          if (good < 0 || repair < 0 || good + repair > pending) throw no(400, "La devolución supera las unidades pendientes.");
          units += good + repair;
        }
        if (units == 0) throw no(400, "Indica al menos una unidad devuelta.");
        returns.put(new JSONObject().put("id", body.getString("eventId")).put("date", date(body.optString("date"), start, "La fecha debe estar entre la entrega y hoy.").toString())
            .put("notes", body.optString("notes")).put("items", in));
        return;
      }
      case "payment": case "refund": {
        boolean refund = action.equals("refund");
        JSONArray ledger = rows(rental, refund ? "refunds" : "payments");
        long amount = body.getLong("amount"), limit = rental.optLong(refund ? "deposit" : "total") - NativeRentals.sum(ledger);
        if (find(ledger, body.getString("eventId")) != null) throw no(409, "Este movimiento ya fue registrado.");
        if (amount <= 0 || amount > limit) throw no(400, "Ingresa un monto entero mayor que cero y dentro del saldo.");
        ledger.put(new JSONObject().put("id", body.getString("eventId")).put("amount", amount)
            .put("date", date(body.optString("date"), start, "La fecha debe estar entre la entrega y hoy.").toString()).put("notes", body.optString("notes")).put("cancelled", false));
        return;
      }
      case "cancel":
        if (!NativeRentalMoney.canCancelDelivery(rental)) throw no(409, "Solo puedes anular una entrega sin devoluciones, cobros ni garantía.");
        rental.put("cancelled", true).put("cancelReason", body.optString("reason"));
        return;
      case "annul": {
        String ledger = body.optString("ledger");
        JSONObject event = ledger.equals("payments") || ledger.equals("refunds") ? find(rental.optJSONArray(ledger), body.optString("eventId")) : null;
        if (event == null || event.optBoolean("cancelled")) throw no(409, "El movimiento ya fue anulado o no existe.");
        event.put("cancelled", true).put("cancelReason", body.optString("reason")).put("cancelledAt", now());
        return;
      }
      default: throw no(400, "Acción desconocida.");
    }
  }

  // ---- Orders, reset, annual closings, feedback ------------------------------------------------

  private Object orderAction(HttpExchange ex, JSONObject body) throws Exception {
    JSONObject current = business(ex);
    String company = current.getString("companyId"), action = body.optString("action");
    JSONObject order = find(orders.get(company), body.optString("id"));
    if (order == null) throw no(404, "No encontramos el pedido.");
    String status = order.optString("status");
    JSONObject next = new JSONObject(current.toString()), state = next.optJSONObject("state") == null ? new JSONObject() : next.getJSONObject("state");
    next.put("state", state);
    String saleId = "pedido:" + order.getString("id");
    if (action.equals("confirm") && status.equals("pending")) {
      JSONArray lines = new JSONArray(order.getJSONArray("items").toString());
      for (int i = 0; i < lines.length(); i++) {
        JSONObject product = find(rows(state, "products"), lines.getJSONObject(i).getString("id"));
        lines.getJSONObject(i).put("unitCost", product == null || product.isNull("cost") ? JSONObject.NULL : product.get("cost"));
      }
      if (find(rows(state, "sales"), saleId) != null) throw no(409, "El pedido ya tiene una venta.");
      sell(state, saleId, lines, 0).put("orderId", order.getString("id")).put("customer", order.optString("customer"))
          .put("invoiceNumber", "").put("paymentMethod", "");
      order.put("status", "confirmed");
    } else if (action.equals("deliver") && status.equals("confirmed")) {
      order.put("status", "delivered");
      return new JSONObject().put("ok", true);
    } else if (action.equals("cancel") && (status.equals("pending") || status.equals("confirmed"))) {
      JSONObject sale = find(rows(state, "sales"), saleId);
      if (status.equals("confirmed") && sale != null) {
        if (activePayments(state, saleId)) throw no(409, "Revisa y anula primero los abonos activos desde Factura y cobros.");
        if (!sale.optBoolean("undone")) undoSale(state, sale, "Pedido cancelado");
      }
      order.put("status", "cancelled");
      if (!status.equals("confirmed")) return new JSONObject().put("ok", true);
    } else throw no(409, "El pedido cambió de estado. Actualiza los pedidos.");
    next.put("version", current.getLong("version") + 1);
    businesses.put(company, next);
    return new JSONObject().put("ok", true);
  }

  private Object reset(HttpExchange ex, JSONObject body) throws Exception {
    String mode = body.optString("mode");
    if (!body.optString("confirmation").equals("BORRAR") || !mode.equals("inventory") && !mode.equals("all")) throw no(400, "Confirma el reinicio escribiendo BORRAR.");
    String company = business(ex).getString("companyId");
    JSONArray list = orders.getOrDefault(company, new JSONArray());
    return write(ex, body, (business, in) -> {
      JSONObject state = business.getJSONObject("state");
      JSONArray products = rows(state, "products");
      for (int i = 0; i < products.length(); i++)
        if (NativeSharedStock.held(state, products.getJSONObject(i).optString("id")) > 0) throw no(409, "Hay productos con unidades arrendadas.");
      if (mode.equals("inventory")) {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("status").equals("confirmed")) throw no(409, "Hay pedidos confirmados sin entregar.");
        for (String key : new String[] {"products", "imports", "receipts"}) state.put(key, new JSONArray());
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("status").equals("pending")) list.getJSONObject(i).put("status", "cancelled");
      } else {
        for (String key : new String[] {"products", "archivedProducts", "sales", "payments", "expenses", "movements", "receipts", "historical", "imports"}) state.put(key, new JSONArray());
        orders.remove(company);
      }
    });
  }

  private Object annual(HttpExchange ex, boolean get, String id, JSONObject body) throws Exception {
    JSONObject current = business(ex);
    JSONArray list = closings.computeIfAbsent(current.getString("companyId"), key -> new JSONArray());
    int year = Year.now(SalesMath.ZONE).getValue();
    if (get && !id.isEmpty()) {
      JSONObject closing = find(list, id);
      if (closing == null) throw no(404, "No encontramos el cierre.");
      return closing;
    }
    if (get) {
      JSONArray rows = new JSONArray();
      for (int i = list.length() - 1; i >= 0; i--) {
        JSONObject closing = list.getJSONObject(i);
        rows.put(new JSONObject().put("id", closing.getString("id")).put("year", closing.getInt("year")).put("version", closing.getLong("version")).put("cutoff", closing.getString("cutoff")));
      }
      return new JSONObject().put("currentYear", year).put("closures", rows);
    }
    if (!body.optString("confirmation").equals("GUARDAR") || body.optInt("year") != year) throw no(400, "Revisa el año y la confirmación del cierre.");
    if (body.optLong("version", -1) != current.getLong("version")) throw no(409, "Hubo cambios en tu empresa. Vuelve a revisar el cierre.");
    JSONObject closing = new JSONObject().put("id", uuid()).put("year", year).put("version", current.getLong("version")).put("cutoff", now())
        .put("profile", current.optJSONObject("profile") == null ? new JSONObject() : new JSONObject(current.getJSONObject("profile").toString()))
        .put("state", current.optJSONObject("state") == null ? new JSONObject() : new JSONObject(current.getJSONObject("state").toString()));
    list.put(closing);
    return new JSONObject().put("id", closing.getString("id"));
  }

  private Object feedback(HttpExchange ex, boolean get, JSONObject body) throws Exception {
    JSONArray list = feedback.computeIfAbsent(business(ex).getString("companyId"), key -> new JSONArray());
    if (get) {
      JSONArray rows = new JSONArray();
      for (int i = list.length() - 1; i >= 0; i--) rows.put(list.get(i));
      return new JSONObject().put("messages", rows);
    }
    String id = body.getString("id");
    JSONObject message = find(list, id);
    if (message == null) {
      if (body.optString("message").trim().length() < 10) throw no(400, "Escribe al menos 10 caracteres.");
      if (!body.optString("kind").equals("problem") && !body.optString("kind").equals("suggestion")) throw no(400, "Elige el tipo de comentario.");
      message = new JSONObject().put("id", id).put("reference", "SE-" + (id + "00000000").substring(0, 8).toUpperCase())
          .put("kind", body.getString("kind")).put("status", "received").put("created_at", now()).put("message", body.getString("message")).put("section", body.optString("section"));
      list.put(message);
    }
    return new JSONObject().put("reference", message.getString("reference"));
  }
}
