/*
 * Tracks confirmed saves per account, company and page for the current session, and shows a
 * one-time feedback invitation on a page after its second save. confirmed counts saves and marks a
 * waiting location, and render promotes it to active the next time that exact page is drawn.
 * Per-account deadlines in shared preferences suppress the invite for 30 days after it appears or
 * is dismissed, and for 90 days after feedback is sent.
 */
package cl.jalvilin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Counts confirmed saves per page and invites feedback once a page has been saved twice. */
final class NativeFeedbackInvite {
  private final SharedPreferences preferences;
  /**
   * Keys use the record's value equality, so the same three strings always reach the same count.
   */
  private final Map<Location, Integer> saves = new HashMap<>();
  private Location waiting;
  private Location active;
  private boolean shown;

  private record Location(String account, String company, String page) {}

  NativeFeedbackInvite(Context context) {
    preferences = context.getSharedPreferences("native-feedback-invite", Context.MODE_PRIVATE);
  }

  /**
   * An empty label marks pages that never get an invite.
   */
  static String label(String page) {
    return switch (page) {
      case "Ventas" -> "Mis ventas";
      case "Inventario", "Abastecimientos", "Arriendos", "Cotizaciones", "Gastos" -> page;
      default -> "";
    };
  }

  void confirmed(String account, String company, String page) {
    Location pageLocation = new Location(account, company, page);
    if (account.isEmpty()
        || company.isEmpty()
        || label(page).isEmpty()
        || shown
        || deferred(account)) {
      return;
    }
    // merge returns the new count: the first save stores 1, and the second returns 2 and marks the
    // page as waiting.
    if (saves.merge(pageLocation, 1, Integer::sum) >= 2) waiting = pageLocation;
  }

  void render(
      LinearLayout parent, NativeSales ui, String account, String company,
      String page, Consumer<String> share) {
    Location pageLocation = new Location(account, company, page);
    if (pageLocation.equals(waiting) && !shown && !deferred(account)) {
      active = pageLocation;
      waiting = null;
      shown = true;
      // Deferring as soon as the card appears keeps it from coming back in a later session, even
      // if the user never answers.
      defer(account, 30);
    }
    if (!pageLocation.equals(active)) return;
    LinearLayout card = NativeStyle.panel(parent);
    card.setBackground(
        NativeStyle.shape(parent.getContext(), Color.rgb(237, 243, 252), 16, true));
    TextView title = ui.text(card, "¿Cómo te fue con " + label(page) + "?", 19);
    title.setTypeface(null, Typeface.BOLD);
    ui.text(card, "Cuéntanos qué te sirvió o qué te costó.", 14);
    ui.button(
        card,
        "Compartir mi experiencia",
        false,
        () -> {
          // Both buttons check active again, so a card left on screen after clear does nothing.
          if (pageLocation.equals(active)) share.accept(page);
        });
    ui.button(
        card,
        "Ahora no",
        false,
        () -> {
          if (!pageLocation.equals(active)) return;
          opened(account);
          parent.removeView(card);
        });
  }

  void opened(String account) {
    defer(account, 30);
    clear();
  }

  void sent(String account) {
    defer(account, 90);
    clear();
  }

  void clear() {
    waiting = active = null;
  }

  void resetSession() {
    clear();
    saves.clear();
    shown = false;
  }

  private boolean deferred(String account) {
    // The stored value is a deadline in epoch milliseconds; the default of 0 means the account was
    // never deferred.
    return preferences.getLong(account, 0) > System.currentTimeMillis();
  }

  private void defer(String account, int days) {
    if (account.isEmpty()) return;
    long until = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
    // Keeping the later deadline means a 30-day defer cannot shorten a 90-day one that is still
    // running.
    preferences
        .edit()
        .putLong(account, Math.max(preferences.getLong(account, 0), until))
        .apply();
  }
}
