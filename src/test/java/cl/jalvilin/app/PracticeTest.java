/*
 * Walks through the practice tutorial for inventory and restocking. It checks the validation on
 * the sample product form, carries the sample product's stock from step 1 into step 2, and checks
 * that a finished practice can be restarted from step 1.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PracticeTest extends AppCase {
  @Test public void tutorial() throws Exception {
    company();
    tap("Tutorial práctico");
    see("Inventario y reposición");
    touch("Practicar · Inventario y reposición");
    see("Modo práctica · Paso 1 de 3");
    type("Producto", "");
    tap("Guardar producto de ejemplo");
    assertEquals("Escribe el nombre del producto.", String.valueOf(field("Producto").getError()));
    type("Producto", "Cascos");
    // 10000 is outside the accepted range of 0 to 9999.
    type("Cantidad inicial", "10000");
    tap("Guardar producto de ejemplo");
    assertEquals("Ingresa un entero entre 0 y 9999.", String.valueOf(field("Cantidad inicial").getError()));
    see("Paso 1 de 3");
    type("Cantidad inicial", "4");
    tap("Guardar producto de ejemplo");
    see("Cascos · 4 unidades disponibles");
    tap("Volver a las prácticas");
    touch("Continuar práctica · Inventario y reposición");
    see("Modo práctica · Paso 2 de 3");
    // The 3 incoming units add to the 4 from step 1, giving the 7 shown at completion.
    type("Cantidad que llegó", "3");
    tap("Registrar ingreso de ejemplo");
    see("Existencias actualizadas");
    tap("Terminar práctica");
    see("Práctica completada");
    see("Cascos · 7 unidades");
    tap("Volver a las prácticas");
    touch("Repetir práctica · Inventario y reposición");
    see("Paso 1 de 3");
  }
}
