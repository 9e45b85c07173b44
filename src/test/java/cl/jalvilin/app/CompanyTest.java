/*
 * Covers choosing, creating and editing companies from the header switcher and the settings
 * screens, along with the figures on the home dashboard. Tests seed data either through the API or
 * through the company() fixture. They then check the header label ending in "  ▾", which names the
 * current company, and the first-steps prompt, which shows how far setup has gone.
 */
package cl.jalvilin.app;

import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CompanyTest extends AppCase {
  @Test public void switchCompany() throws Exception {
    company();
    // The second company is created directly on the server. The header stays on the first company
    // even after a refresh, so a new company does not become current by itself.
    api.request("POST", "/api/companies", new JSONObject().put("requestId", UUID.randomUUID().toString()).put("profile", new JSONObject().put("name", "Bodega Norte")), null);
    see("Ferretería Sur  ▾");
    tap("Actualizar datos");
    see("Ferretería Sur  ▾");
    tap("Ferretería Sur  ▾");
    see("Cambiar empresa");
    CheckedTextView item = find(CheckedTextView.class, t -> t.getText().toString().equals("Bodega Norte"), t -> false);
    ListView list = (ListView) item.getParent();
    // The switcher is a list of checked rows, and clicking a row at its own position selects it
    // the way a tap would.
    list.performItemClick(item, list.getPositionForView(item), 0);
    see("Bodega Norte  ▾");
    // The new company has a name but no products, so the first-steps prompt points at step 2.
    see("Por hacer · 2. Agrega tus productos");
    relaunch();
    see("Bodega Norte  ▾");
  }

  @Test public void prepareAndEditProfile() throws Exception {
    // An account without a prepared company shows the placeholder name "Mi empresa" in the header.
    account();
    launch();
    see("Mi empresa  ▾");
    touch("Configuración y cuenta");
    touch("Mi empresa.");
    see("Prepara tu primera empresa");
    tap("Preparar mi empresa");
    // Saving with an empty name is refused with a message before the form is accepted.
    press("Guardar");
    see("Escribe el nombre de tu negocio.");
    type("Nombre del negocio", "Bazar Austral");
    tap("＋ Dirección y contacto · opcional");
    type("Comuna", "Natales");
    press("Guardar");
    see("Identificación");
    // No RUT was entered, so the summary marks that field as not completed.
    see("Bazar Austral\nRUT\nSin completar");
    see("Comuna\nNatales");
    tap("Modificar datos de la empresa");
    type("Nombre del negocio", "Bazar Austral Ltda.");
    press("Guardar");
    see("Bazar Austral Ltda.  ▾");
    see("Comuna\nNatales");
  }

  @Test public void addCompany() throws Exception {
    company();
    see("Ferretería Sur  ▾");
    touch("Configuración y cuenta");
    tap("Agregar empresa");
    press("Crear empresa");
    see("Escribe el nombre de la nueva empresa.");
    type("Nombre de la nueva empresa", "Sucursal Natales");
    press("Crear empresa");
    see("Sucursal Natales  ▾");
    see("Sucursal Natales\nRUT\nSin completar");
    tap("Sucursal Natales  ▾");
    see("Ferretería Sur");
  }

  @Test public void companyData() throws Exception {
    company();
    see("Ferretería Sur  ▾");
    touch("Configuración y cuenta");
    tap("Mi empresa");
    see("Nombre del negocio\nFerretería Sur\nRUT\n76.123.456-7\nGiro\nFerretería");
    see("Dirección\nBories 100\nComuna\nPunta Arenas\nCiudad\nPunta Arenas\nTeléfono\n+56 9 1234 5678");
  }

  @Test public void homeDashboard() throws Exception {
    company();
    see("Listo · 1. Dale nombre a tu negocio");
    see("Prepara tu empresa y agrega un producto para registrar una venta.");
    // Clavos starts at 3 units with a minimum of 4, and one is sold, so it ends below its minimum
    // and counts as the one product to restock. The day's total is 2 × 8900 + 1500 = 19300.
    String hammer = product("Martillo", 8900, 20), nails = product("Clavos", 1500, 3, "unit", "caja", "minStock", 4);
    post("/api/sales", new JSONObject().put("action", "create").put("saleId", UUID.randomUUID().toString())
        .put("items", new JSONArray().put(new JSONObject().put("productId", hammer).put("quantity", 2))
            .put(new JSONObject().put("productId", nails).put("quantity", 1))));
    // The sale is posted straight to the API, so the dashboard shows it only after a data refresh.
    tap("Actualizar datos");
    see("Tu negocio ya está en marcha");
    see("Ventas de hoy\n$19.300\n1 venta registrada");
    see("Productos en inventario\n2\n");
    see("Por reponer\n1\n");
    tap("＋ Primeros pasos");
    see("Listo · 3. Registra tu primera venta");
  }
}
