/*
 * Checks the expenses screen. It covers listing with period, category, status and text filters,
 * and registering an expense with its validation and the draft kept on the phone. It also covers
 * cancelling an expense with a reason. Expenses are seeded by appending JSON records to the
 * company state and reloading. The list header reads as the total of active expenses, followed by
 * how many are shown out of how many.
 */
package cl.jalvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class ExpenseTest extends AppCase {
  /**
   * Builds a stored expense record that is active, with a blank document and reference and a fixed
   * creation instant.
   */
  static JSONObject expense(String id, LocalDate date, String description, long amount, String category, String supplier) throws Exception {
    return new JSONObject().put("id", id).put("date", date.toString()).put("description", description).put("amount", amount).put("category", category)
        .put("supplier", supplier).put("document", "").put("reference", "").put("createdAt", "2026-01-01T12:00:00Z").put("cancelled", false);
  }

  @Test public void browseExpenses() throws Exception {
    company();
    LocalDate before = TODAY.minusMonths(1);
    append("expenses", expense("e1", TODAY, "Flete a Puerto Natales", 25000, "transporte", "Transportes Sur"),
        expense("e2", before, "Arriendo bodega", 300000, "arriendo", "Inmobiliaria Magallanes"),
        expense("e3", TODAY, "Luz del local", 42000, "servicios", "").put("cancelled", true).put("cancelReason", "Duplicado"));
    reload();
    menu("Gastos");
    // The total is 25000 + 300000. The cancelled 42000 is listed but not added.
    see("$325.000 en gastos vigentes\nMostrando 3 de 3 gastos");
    see("Luz del local\n$42.000\n" + NativeStyle.date(TODAY.toString()) + " · Servicios\nAnulado");
    // The period option is labelled by month and year in Chilean Spanish, matching the format the
    // screen uses.
    choose("Período", before.format(DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "CL"))));
    see("$300.000 en gastos vigentes\nMostrando 1 de 1 gastos\nArriendo bodega");
    tap("Limpiar filtros");
    choose("Categoría", "Transporte");
    see("$25.000 en gastos vigentes\nMostrando 1 de 1 gastos\nFlete a Puerto Natales");
    tap("Limpiar filtros");
    choose("Estado", "Anulados");
    // Only cancelled expenses are shown, so the active total is zero.
    see("$0 en gastos vigentes\nMostrando 1 de 1 gastos\nLuz del local");
    tap("Limpiar filtros");
    // The search ignores case and also matches the supplier.
    type("Buscar gastos", "magallanes");
    see("Mostrando 1 de 1 gastos\nArriendo bodega");
    // Text found in no expense gives the message for filters that match nothing.
    type("Buscar gastos", "gas");
    see("No hay gastos que coincidan con estos filtros.");
  }

  @Test public void registerGeneralExpense() throws Exception {
    company();
    menu("Gastos");
    see("Todavía no hay gastos registrados.");
    tap("Registrar gasto");
    // Checks run in this order: description, then an amount that is a whole number above zero,
    // then a category. Each save stops at the first failure.
    tap("Guardar gasto");
    see("Escribe la descripción del gasto.");
    type("Descripción", "Flete a Puerto Natales");
    type("Monto en pesos (CLP)", "0");
    tap("Guardar gasto");
    see("Ingresa un monto entero mayor que cero.");
    type("Monto en pesos (CLP)", "25000");
    tap("Guardar gasto");
    see("Elige una categoría para el gasto.");
    // Cancelling the form keeps the typed fields as a draft on the phone.
    tap("Cancelar");
    tap("Registrar gasto");
    see("Hay un borrador guardado en este teléfono.");
    tap("Recuperar borrador");
    assertEquals("Flete a Puerto Natales", field("Descripción").getText().toString());
    assertEquals("25000", field("Monto en pesos (CLP)").getText().toString());
    choose("Categoría", "Transporte");
    tap("Proveedor, documento y referencia");
    type("Proveedor", "Transportes Sur");
    type("Factura o documento", "F-881");
    tap("Guardar gasto");
    see("$25.000 en gastos vigentes\nMostrando 1 de 1 gastos\nFlete a Puerto Natales\n$25.000\n" + NativeStyle.date(TODAY.toString()) + " · Transporte\nVigente");
    tap("Registrar gasto");
    // Saving an expense clears the draft.
    assertFalse(screen().contains("Hay un borrador"));
    type("Descripción", "Arriendo bodega");
    type("Monto en pesos (CLP)", "300000");
    choose("Categoría", "Arriendo");
    tap("Guardar gasto");
    see("$325.000 en gastos vigentes\nMostrando 2 de 2 gastos");
    // The document number can be searched as well.
    type("Buscar gastos", "F-881");
    tap("Ver gasto");
    see("Proveedor\nTransportes Sur\nFactura o documento\nF-881");
  }

  @Test public void viewOrCancelExpense() throws Exception {
    company();
    append("expenses", expense("e1", TODAY, "Flete a Puerto Natales", 25000, "transporte", "Transportes Sur"),
        expense("e2", TODAY, "Arriendo bodega", 300000, "arriendo", ""));
    reload();
    menu("Gastos");
    see("$325.000 en gastos vigentes");
    type("Buscar gastos", "flete");
    tap("Ver gasto");
    see("Flete a Puerto Natales\n$25.000\n" + NativeStyle.date(TODAY.toString()) + " · Transporte\nVigente\nProveedor\nTransportes Sur");
    tap("Anular gasto");
    tap("Confirmar anulación");
    // Cancelling an expense requires a reason.
    see("Escribe el motivo de la anulación.");
    type("Motivo de anulación", "Se pagó dos veces");
    tap("Confirmar anulación");
    // The search filter is still active, so only the freight expense shows, now cancelled and
    // excluded from the total.
    see("$0 en gastos vigentes\nMostrando 1 de 1 gastos\nFlete a Puerto Natales\n$25.000");
    see("Anulado");
    tap("Limpiar filtros");
    see("$300.000 en gastos vigentes\nMostrando 2 de 2 gastos");
    choose("Estado", "Anulados");
    tap("Ver gasto");
    see("Anulado\nProveedor\nTransportes Sur\nMotivo de anulación\nSe pagó dos veces");
    // A cancelled expense no longer offers the cancel action.
    assertFalse(screen().contains("Anular gasto"));
  }
}
