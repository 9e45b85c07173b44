/*
 * Checks the per-company choice of three navigation functions. The choice is read with
 * `NativeNavigation.selected` and written with `save`, and it is kept as a JSON array in the
 * "navigation" SharedPreferences under the company id. Invalid input to `save` is refused, and
 * invalid stored data falls back to `DEFAULT`.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class NavigationTest extends AppCase {
  static final String[] CHOSEN = {"Pedidos", "Gastos", "Inicio"};

  @Test public void defaultsAndChoicesPerCompany() {
    Context context = context();
    String[] first = NativeNavigation.selected(context, "c1");
    assertArrayEquals(new String[] {"Inicio", "Inventario", "Ventas"}, first);
    // Changing the returned array must not change what a later `selected` call returns.
    first[0] = "Gastos";
    assertEquals("Inicio", NativeNavigation.selected(context, "c1")[0]);
    NativeNavigation.save(context, "c1", CHOSEN);
    assertArrayEquals(CHOSEN, NativeNavigation.selected(context, "c1"));
    // A choice saved for "c1" does not leak to company "c2".
    assertArrayEquals(NativeNavigation.DEFAULT, NativeNavigation.selected(context, "c2"));
    // The four cases are a duplicate, too few names, an unknown name and too many names. Each is
    // refused with the same message.
    for (String[] wrong : new String[][] {{"Inicio", "Ventas", "Ventas"}, {"Inicio", "Ventas"}, {"Inicio", "Ventas", "Bodega"}, {"Inicio", "Ventas", "Pedidos", "Gastos"}}) {
      try {
        NativeNavigation.save(context, "c1", wrong);
        fail("saved " + String.join(",", wrong));
      } catch (IllegalArgumentException refused) {
        assertEquals("Elige tres funciones distintas.", refused.getMessage());
      }
    }
    // Every refused save left the earlier choice untouched.
    assertArrayEquals(CHOSEN, NativeNavigation.selected(context, "c1"));
  }

  @Test public void invalidSavedDataFallsBack() {
    SharedPreferences prefs = context().getSharedPreferences("navigation", Context.MODE_PRIVATE);
    for (String saved : new String[] {"no es json", "[\"Inicio\",\"Ventas\",\"Ventas\"]", "[\"Inicio\",\"Ventas\"]", "[\"Inicio\",\"Ventas\",\"Bodega\"]"}) {
      prefs.edit().putString("c1", saved).commit();
      assertArrayEquals(saved, NativeNavigation.DEFAULT, NativeNavigation.selected(context(), "c1"));
    }
    // Names outside the default set, such as "Resumen", "Catálogo" and "Arriendos", are accepted
    // when stored.
    prefs.edit().putString("c1", "[\"Resumen\",\"Catálogo\",\"Arriendos\"]").commit();
    assertArrayEquals(new String[] {"Resumen", "Catálogo", "Arriendos"}, NativeNavigation.selected(context(), "c1"));
  }

  /**
   * In the edit dialog, "Restaurar" only resets what is on screen. The default is stored, and the
   * callback runs once, only after "Aplicar".
   */
  @Test public void restoreResetsTheChoiceOnlyOnApply() {
    launch();
    NativeNavigation.save(app, "c1", CHOSEN);
    int[] saved = {0};
    NativeNavigation.edit(app, "c1", () -> saved[0]++);
    settle();
    tap("Restaurar");
    assertArrayEquals(CHOSEN, NativeNavigation.selected(app, "c1"));
    tap("Aplicar");
    assertEquals(1, saved[0]);
    assertArrayEquals(NativeNavigation.DEFAULT, NativeNavigation.selected(app, "c1"));
  }
}
