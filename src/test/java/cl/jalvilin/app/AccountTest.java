/*
 * These tests cover the account screens: the welcome slides, sign-in messages, keeping a session
 * across launches, creating an account, password recovery and sign-out. signUp creates an
 * unverified account through the same API factory and cookie vault the app uses, and marks the
 * welcome slides as completed. The tests then drive the UI with AppCase's tap, type and see. A
 * sign-up is confirmed by visiting the server's last emailed link.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppCase {
  /** An account signed up through the API (not verified yet), welcome slides seen. */
  String signUp() throws Exception {
    server();
    // The nanoTime prefix gives each call a new address, so repeated runs never reuse an existing
    // account.
    String address = "n" + System.nanoTime() + "@tienda.cl";
    // The response is ignored; only the account's creation on the server matters here.
    MainActivity.apiFactory.apply(new SessionCookies(new SecureSession(context())))
        .request("POST", "/api/auth/sign-up/email", new JSONObject().put("name", "Kiosco").put("email", address).put("password", "clave-segura-1"), null);
    // With the intro flag set, launch opens on the sign-in screen instead of the slides.
    context().getSharedPreferences("native-intro", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit();
    return address;
  }

  /**
   * Only the password is typed, so the email field must already hold the address, either typed
   * earlier or prefilled by the app.
   */
  void signIn(String password) { type("Contraseña", password); tap("Iniciar sesión"); }

  @Test public void welcomeSlides() {
    launch();
    see("Tu negocio, en orden.");
    tap("Siguiente");
    see("2 / 4");
    // Recreating the activity checks that the slide position survives recreation.
    controller.recreate();
    // controller.get returns the new activity after recreate, so app must be fetched again or
    // screen() reads the old window.
    app = controller.get();
    see("Menos vueltas.\nMás control.");
    tap("Anterior");
    see("1 / 4");
    // From slide 1, three taps reach slide 4 of 4.
    tap("Siguiente"); tap("Siguiente"); tap("Siguiente");
    see("Tu cuenta,\ntu negocio.");
    tap("Iniciar sesión");
    see("Tu negocio, más simple.");
    // Leaving the slides through sign-in must store the completed flag that signUp otherwise sets
    // by hand.
    assertTrue(context().getSharedPreferences("native-intro", Context.MODE_PRIVATE).getBoolean("completed", false));
    tap("Ver bienvenida");
    see("1 / 4");
    tap("Ya tengo cuenta");
    see("Olvidé mi contraseña");
  }

  @Test public void startsOnLoginWithoutServer() throws Exception {
    server();
    context().getSharedPreferences("native-intro", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit();
    // apiFactory is static and shared by every test, so it is saved here and restored in finally.
    java.util.function.Function<SessionCookies, StockApi> reachable = MainActivity.apiFactory;
    // Port 1 on localhost refuses connections, so every request fails while url.getFile keeps the
    // requested path.
    MainActivity.apiFactory = cookies -> new StockApi(cookies, url -> (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://localhost:1" + url.getFile()).openConnection());
    try {
      launch();
      see("No pudimos conectar. Revisa tu conexión e intenta nuevamente.");
      see("Olvidé mi contraseña");
      described("Logo de JalviLin");
    } finally { MainActivity.apiFactory = reachable; }
  }

  @Test public void signInWithMessages() throws Exception {
    String address = signUp();
    launch();
    type("Correo electrónico", address);
    // The password is still empty here, which triggers the missing-fields message.
    tap("Iniciar sesión");
    see("Ingresa tu correo y contraseña.");
    signIn("otra-clave-123");
    see("Revisa tu acceso e inicia sesión nuevamente.");
    signIn("clave-segura-1");
    // Before verification the right password still gets the confirm-your-email message.
    see("Confirma primero tu correo. Revisa el mensaje de JalviLin y vuelve a iniciar sesión.");
    server.visit(server.lastLink());
    signIn("clave-segura-1");
    see("Todo bajo control.");
    see("Mi empresa  ▾");
  }

  @Test public void staysSignedInAcrossLaunches() throws Exception {
    company();
    see("Ferretería Sur  ▾");
    // The session cookies live in SecureSession's preferences, so a fresh launch opens the
    // signed-in company.
    relaunch();
    see("Ferretería Sur  ▾");
    see("Ventas de hoy");
  }

  @Test public void createAccount() throws Exception {
    context().getSharedPreferences("native-intro", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit();
    launch();
    tap("Crear una cuenta");
    String address = "r" + System.nanoTime() + "@tienda.cl";
    type("Nombre del negocio", "Librería Austral");
    type("Correo electrónico", address);
    // "corta" has 5 characters, below the 10 the error message asks for.
    type("Contraseña", "corta");
    type("Repite la contraseña", "corta");
    tap("Crear mi cuenta");
    see("Usa una contraseña de al menos 10 caracteres.");
    type("Contraseña", "clave-nueva-22");
    type("Repite la contraseña", "clave-nueva-22");
    tap("Crear mi cuenta");
    see("Revisa el correo de " + address + " antes de iniciar sesión.");
    tap("Reenviar confirmación");
    see("Si corresponde, recibirás un correo de confirmación. Revisa también spam.");
    tap("Volver a iniciar sesión");
    see("Confirma tu correo antes de iniciar sesión.");
    // After returning to sign-in, the email field is prefilled with the new address.
    assertEquals(address, field("Correo electrónico").getText().toString());
    assertEquals(200, server.visit(server.lastLink()));
    signIn("clave-nueva-22");
    see("Todo bajo control.");
  }

  @Test public void recoverPassword() throws Exception {
    String address = signUp();
    server.visit(server.lastLink());
    launch();
    tap("Olvidé mi contraseña");
    type("Correo de recuperación", "sin-arroba");
    tap("Enviar enlace de recuperación");
    see("Revisa tu correo electrónico.");
    type("Correo de recuperación", address);
    tap("Enviar enlace de recuperación");
    see(NativeRecovery.SENT);
    // The token is everything after "token=", which is 6 characters long, in the last link.
    String token = server.lastLink().substring(server.lastLink().indexOf("token=") + 6);
    MainActivity.apiFactory.apply(new SessionCookies(new SecureSession(context())))
        .request("POST", "/api/auth/reset-password", new JSONObject().put("token", token).put("newPassword", "clave-renovada-9"), null);
    tap("Volver a iniciar sesión");
    assertEquals(address, field("Correo electrónico").getText().toString());
    signIn("clave-renovada-9");
    see("Todo bajo control.");
  }

  @Test public void signOut() throws Exception {
    company();
    see("Ferretería Sur  ▾");
    touch("Configuración y cuenta");
    tap("Cerrar sesión");
    see("¿Quieres salir de JalviLin en este teléfono?");
    // press targets the dialog's own Button, while the screen also shows a menu entry with the
    // same text.
    press("Cerrar sesión");
    see("Tu negocio, más simple.");
    // api shares the app's cookie vault, so after sign-out the session has no user.
    assertEquals(null, api.request("GET", "/api/auth/get-session", null, null).optJSONObject("user"));
    relaunch();
    see("Olvidé mi contraseña");
  }
}
