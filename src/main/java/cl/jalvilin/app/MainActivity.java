/*
 * Builds the whole signed-in and signed-out interface in code on one screen and coordinates the
 * feature objects that draw each page. Every network call goes through request(), which runs the
 * job on a single background thread, blocks taps with busy and applies only the newest answer,
 * using the generation counter. Startup restores the session cookies, asks for the session, then
 * either shows welcome, login, recovery or registration, or loads the company list, then the
 * business of the chosen company, then calls render(). render() rebuilds the header, scroll area
 * and bottom bar and hands the content column to the module for the current tab. The modules share
 * the business JSON and the active company through Host callbacks that read these fields live, and
 * screen state survives recreation through the saved Bundle.
 */
package cl.jalvilin.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Actividad principal de la vista nativa de JalviLin. */
public final class MainActivity extends Activity {

  /**
   * Work run on the background thread; any exception it throws is passed to handle() on the UI
   * thread instead of reaching the Done callback.
   */
  interface Job {
    JSONObject run() throws Exception;
  }

  /**
   * Runs on the UI thread with the job's response; an exception thrown here also goes to handle(),
   * which is how switchCompany turns a mismatched answer into an error dialog.
   */
  interface Done {
    void accept(JSONObject response) throws Exception;
  }

  /**
   * Static and non-final so another StockApi can be supplied before the activity is created;
   * onCreate applies it once to the session cookies and every module shares the resulting
   * instance.
   */
  static Function<SessionCookies, StockApi> apiFactory = StockApi::new;

  private static final int BLUE = Color.rgb(36, 87, 167);
  private static final int INK = Color.rgb(26, 45, 72);
  private static final int MUTED = Color.rgb(84, 103, 128);
  private static final int BG = Color.rgb(244, 247, 252);

  /**
   * One thread means queued jobs run strictly one after another in submission order; onDestroy
   * shuts it down and interrupts the job in progress.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private ScrollView scroll;

  private LinearLayout root;

  private LinearLayout content;

  private SessionCookies cookies;

  private StockApi api;

  private NativeSales sales;

  private NativeRentals rentals;

  private NativeCatalog catalog;

  private NativeOrders orders;

  private NativeQuotes quotes;

  private NativeExpenses expenses;

  private NativeReports reports;

  private NativeDocumentExport businessExport;

  private NativeDocumentExport backupExport;

  private NativeAnnual annual;

  private NativeImport spreadsheetImport;

  private NativeContinuity continuity;

  private NativeCompanyCreation companyCreation;

  /**
   * True while the Resumen tab shows the monthly report instead of the summary; cleared by back,
   * by the return button and by navigate when moving to another ordinary tab.
   */
  private boolean monthlyReport;

  /**
   * Tab drawn by the previous render; render animates the content only when the new tab differs,
   * and the empty start value means the first page appears without animation.
   */
  private String motionPage = "";

  private NativePractice practice;

  private NativeFeedbackHistory feedbackHistory;

  private NativeFeedbackInvite feedbackInvite;
  /**
   * Tab that was open when Configuración was entered; back from Configuración returns there.
   */
  private String settingsOrigin = "Inicio";

  private String feedbackSection = "";

  private NativeWelcome welcome;

  /**
   * Page of the welcome flow to reopen after recreation; onCreate reads it from the Bundle, 0 on a
   * fresh start.
   */
  private int welcomePage;

  /**
   * Column that fillRecords clears and refills on every search keystroke or Mostrar más.
   */
  private LinearLayout list;

  private NativeInventory inventory;

  private NativeRecovery recovery;

  private NativeRegistration registration;

  /**
   * Set from the Bundle so that, when no session exists after recreation, the recovery screen is
   * reopened instead of the normal entry.
   */
  private boolean restoreRecovery;

  private boolean restoreRegistration;

  /**
   * Message line of the login form; it only exists after login() runs, which is why the
   * registration callback writes its notice after calling login().
   */
  private TextView status;

  /**
   * Companies of the account as last returned by the server; syncCompanyProfile also edits and
   * appends to it so the chooser shows current names.
   */
  private JSONArray companies = new JSONArray();

  /**
   * Full business response for the active company; null means nothing is shown, and render() then
   * falls back to the empty shell instead of stale data.
   */
  private JSONObject business;

  /**
   * Tab from which feedback was opened; back from Comentarios returns there once and then clears
   * it.
   */
  private String feedbackReturn = "";

  private String accountId = "";

  private String company = "";

  private String tab = "Inicio";

  private String query = "";

  private String email = "";

  /**
   * True only when the activity starts without saved state; the first successful business load
   * uses it once to open the first bottom-bar page.
   */
  private boolean initialLanding;

  /**
   * Feedback text being written, kept across recreation and between visits to the Comentarios tab.
   */
  private String draft = "";

  /**
   * Identifier sent with the feedback; it is regenerated whenever the text or the kind changes, so
   * a retry after a failed send of unchanged text reuses the same id.
   */
  private String feedbackId = UUID.randomUUID().toString();

  private boolean signedIn = false;

  private boolean busy = false;

  private boolean problem = false;

  /**
   * Incremented by every request() and by onDestroy; a response is applied only if the value it
   * captured is still current.
   */
  private int generation = 0;

  /**
   * Maximum rows fillRecords builds; navigation and searches reset it to 30 and Mostrar más adds
   * 30.
   */
  private int limit = 30;

  /**
   * Integer formatter with Chilean grouping, so money(1234567) yields "$1.234.567".
   */
  private final NumberFormat cash = NumberFormat.getIntegerInstance(new Locale("es", "CL"));

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // A null Bundle means a fresh launch rather than recreation after rotation or process death.
    initialLanding = saved == null;
    restoreRecovery = saved != null && saved.getBoolean("recoveryOpen", false);
    restoreRegistration = saved != null && saved.getBoolean("registrationOpen", false);
    // When the key is absent (welcome was not open when state was saved) the default 0 applies.
    welcomePage = saved == null ? 0 : saved.getInt("welcomePage", 0);
    getWindow().setStatusBarColor(BLUE);
    getWindow().setNavigationBarColor(Color.WHITE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // Android 15+ dibuja bajo las barras del sistema; el contenido conserva
      // el padding necesario para barras y teclado.
      getWindow()
          .getDecorView()
          .setOnApplyWindowInsetsListener(
              (view, insets) -> {
                // The insets cover both system bars and the keyboard, so the padding grows while
                // the keyboard is open and shrinks when it closes; the insets are returned
                // unconsumed for child views.
                Insets safe =
                    insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return insets;
              });
    }
    // Only the values written by onSaveInstanceState are restored; business data is never kept in
    // the Bundle and is always fetched again.
    if (saved != null) {
      settingsOrigin = saved.getString("settingsOrigin", "Inicio");
      company = saved.getString("company", "");
      tab = saved.getString("tab", "Inicio");
      email = saved.getString("email", "");
      draft = saved.getString("draft", "");
      feedbackId = saved.getString("feedbackId", feedbackId);
      problem = saved.getBoolean("problem");
      feedbackSection = saved.getString("feedbackSection", "");
      feedbackReturn = saved.getString("feedbackReturn", "");
    }
    feedbackInvite = new NativeFeedbackInvite(this);
    // Cookies are kept through SecureSession and the same cookie holder is handed to the API, so
    // every request made by any module carries the current session.
    cookies = new SessionCookies(new SecureSession(this));
    api = apiFactory.apply(cookies);
    // The Host methods read the fields at call time rather than capturing them, so the inventory
    // always sees the current company and business even after a switch.
    inventory =
        new NativeInventory(
            this,
            api,
            new NativeInventory.Host() {
              @Override
              public JSONObject business() {
                return business;
              }

              @Override
              public String company() {
                return company;
              }

              @Override
              public String account() {
                return accountId;
              }

              @Override
              public void changed(JSONObject next) {
                // A module that changes business data replaces the whole business object and
                // redraws the current tab from it.
                business = next;
                render();
              }

              @Override
              public void saved(JSONObject saved) {
                confirmedBusinessSave(saved);
              }

              @Override
              public void reload() {
                loadBusiness();
              }

              @Override
              public void expired() {
                // A module noticing an expired session is routed through the same 401 path as a
                // failed request, which wipes the session state and shows login.
                handle(new StockApi.Failure(401, "Inicia sesión nuevamente."));
              }
            });

    // Same Host wiring as inventory; most later modules are built from this sales object and reach
    // the API and business data through it.
    sales =
        new NativeSales(
            this,
            api,
            new NativeSales.Host() {
              @Override
              public JSONObject business() {
                return business;
              }

              @Override
              public String company() {
                return company;
              }

              @Override
              public String account() {
                return accountId;
              }

              @Override
              public void changed(JSONObject next) {
                business = next;
                render();
              }

              @Override
              public void saved(JSONObject saved) {
                confirmedBusinessSave(saved);
              }

              @Override
              public void reload() {
                loadBusiness();
              }

              @Override
              public void expired() {
                handle(new StockApi.Failure(401, "Inicia sesión nuevamente."));
              }
            });
    rentals = new NativeRentals(this, sales);
    rentals.editProduct = product -> inventory.edit(product);
    // navigate switches to and draws the rentals tab first, then create starts a rental for the
    // chosen product.
    inventory.rent =
        product -> {
          navigate("Arriendos");
          rentals.create(product);
        };
    catalog = new NativeCatalog(this, sales, inventory);
    orders = new NativeOrders(this, sales);
    quotes = new NativeQuotes(this, sales, this::loadBusiness);
    expenses = new NativeExpenses(this, sales, this::loadBusiness);
    reports = new NativeReports(this, sales);
    businessExport =
        new NativeDocumentExport(this, sales, NativeDocumentExport.Kind.BUSINESS);
    backupExport =
        new NativeDocumentExport(this, sales, NativeDocumentExport.Kind.BACKUP);
    annual = new NativeAnnual(this, sales);
    spreadsheetImport = new NativeImport(this, sales);
    continuity = new NativeContinuity(this, sales, this::loadBusiness);
    practice = new NativePractice(this);
    feedbackHistory = new NativeFeedbackHistory(this, sales);
    // Shown while the stored session is checked; the request below replaces it with either the
    // entry screens or the company loading screen.
    loading("Abriendo JalviLin…");
    request(
        () -> {
          try {
            // Restoring uses the current time; any failure, such as an expired stored session,
            // clears the cookies so the session query goes out without them and simply reports no
            // user.
            cookies.restore(System.currentTimeMillis());
          } catch (Exception expired) {
            cookies.clear();
          }
          return api.request("GET", "/api/auth/get-session", null, null);
        },
        session -> {
          // A response without a user object means not signed in; the screen that was open before
          // recreation is reopened, otherwise the welcome or login entry is shown.
          if (session.optJSONObject("user") == null) {
            if (restoreRecovery) {
              recover();
            } else if (restoreRegistration) {
              register();
            } else {
              entry();
            }
          } else {
            accountId = session.optJSONObject("user").optString("id", "");
            signedIn = true;
            loadCompanies();
          }
        });
    // From API 33 the back gesture is delivered through this callback; older versions reach back()
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Results are routed by request code to the module that started the picker or save dialog;
    // each receiver is checked for null and gets the result code and data even when the user
    // cancelled.
    super.onActivityResult(request, result, data);
    if (request == NativeContinuity.OPEN && continuity != null) {
      continuity.picked(result, data);
    }
    if (request == NativeDocumentExport.Kind.RESET_BACKUP.request && continuity != null) {
      continuity.saveBackupResult(result, data);
    }
    if (request == NativeImport.OPEN && spreadsheetImport != null) {
      spreadsheetImport.picked(result, data);
    }
    if (request == NativeDocumentExport.Kind.IMPORT_TEMPLATE.request && spreadsheetImport != null) {
      spreadsheetImport.saveTemplate(result, data);
    }
    if (request == NativeDocumentExport.Kind.BUSINESS.request && businessExport != null) {
      businessExport.result(result, data);
    }
    if (request == NativeDocumentExport.Kind.BACKUP.request && backupExport != null) {
      backupExport.result(result, data);
    }
    if (request == NativeDocumentExport.Kind.ANNUAL.request && annual != null) {
      annual.saveExport(result, data);
    }
    if (request == NativeDocumentExport.Kind.REPORT.request && reports != null) {
      reports.saveExport(result, data);
    }
    // Codes 307 and 308 both go to sales, which receives the code to tell the two requests apart.
    if ((request == 307 || request == 308) && sales != null) {
      sales.supplyFile(request, result, data);
    }
    // Everything except a successful 301 with data ends here; a cancelled 301 is simply ignored,
    // while 302 to 306 are passed on whatever their result.
    if (request != 301 || result != RESULT_OK || data == null) {
      if (request == 302 && inventory != null) {
        inventory.saveExport(result, data);
      }
      if (request == 303 && rentals != null) {
        rentals.photoResult(result, data);
      }
      if (request == 304 && rentals != null) {
        rentals.saveExport(result, data);
      }
      if ((request == 305 || request == 306) && catalog != null) {
        catalog.photoResult(request, result, data);
      }
      return;
    }
    if (inventory == null) return;
    // A multi-selection arrives as clip data and is cut to its first seven items, so picking ten
    // photos passes seven; a single pick comes in getData, and if neither is present an empty list
    // is passed.
    ArrayList<Uri> selected = new ArrayList<>();
    if (data.getClipData() != null) {
      for (int index = 0;
          index < data.getClipData().getItemCount() && index < 7;
          index++) {
        selected.add(data.getClipData().getItemAt(index).getUri());
      }
    } else if (data.getData() != null) {
      selected.add(data.getData());
    }
    inventory.photos(selected);
  }

  @Override
  protected void onSaveInstanceState(Bundle saved) {
    // Only whether the recovery or registration screen is open is stored; onCreate rebuilds it
    // after the session check.
    saved.putBoolean("recoveryOpen", recovery != null);
    saved.putBoolean("registrationOpen", registration != null);
    // The welcome page is written only while welcome is showing, otherwise the key is absent and
    // onCreate falls back to page 0.
    if (welcome != null) saved.putInt("welcomePage", welcome.page());
    saved.putString("settingsOrigin", settingsOrigin);
    saved.putString("company", company);
    saved.putString("tab", tab);
    // While recovery is open the address typed there is kept instead of the login email.
    saved.putString("email", recovery == null ? email : recovery.address());
    saved.putString("draft", draft);
    saved.putString("feedbackId", feedbackId);
    saved.putBoolean("problem", problem);
    saved.putString("feedbackSection", feedbackSection);
    saved.putString("feedbackReturn", feedbackReturn);
    super.onSaveInstanceState(saved);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refresca los datos al volver, salvo que haya un formulario o tutorial abierto.
    if (signedIn
        && !busy
        && (companyCreation == null || !companyCreation.editing())
        && (inventory == null || !inventory.editing())
        && (sales == null || !sales.editing())
        && (continuity == null || !continuity.editing())
        && (practice == null || !practice.showing())) loadCompanies();
  }

  @Override
  protected void onPause() {
    // Guarda los borradores antes de que la actividad pase a segundo plano.
    if (inventory != null) inventory.flushDraft();
    // Both drafts are flushed before super.onPause so they are written while the modules still
    // hold them.
    if (sales != null) sales.flushDraft();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Bumping the generation makes any response still in flight fail the check in request() and be
    // dropped.
    generation++;
    if (companyCreation != null) companyCreation.destroy();
    if (recovery != null) recovery.destroy();
    if (registration != null) registration.destroy();
    if (inventory != null) inventory.destroy();
    if (sales != null) sales.destroy();
    if (rentals != null) rentals.destroy();
    if (catalog != null) catalog.destroy();
    if (orders != null) orders.destroy();
    if (reports != null) reports.destroy();
    if (businessExport != null) businessExport.destroy();
    if (backupExport != null) backupExport.destroy();
    if (annual != null) annual.destroy();
    if (spreadsheetImport != null) spreadsheetImport.destroy();
    if (continuity != null) continuity.destroy();
    if (feedbackHistory != null) feedbackHistory.destroy();
    // shutdownNow interrupts the running job and discards queued ones; their results would be
    // dropped anyway by the isDestroyed check.
    worker.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    back();
  }

  /**
   * Checks run in a fixed priority: open company creation, recovery, registration, welcome, then
   * the settings chain, the monthly report, the first bottom-bar page, and only then finish. Back
   * is ignored while a request runs.
   */
  private void back() {
    if (busy) return;
    if (companyCreation != null && companyCreation.editing()) {
      companyCreation.back();
      return;
    }
    if (recovery != null) {
      recovery.leave();
      return;
    }
    if (registration != null) {
      registration.leave();
      return;
    }
    if (welcome != null) {
      // previous() returning false means the welcome is already on its first page, so back leaves
      // the activity.
      if (!welcome.previous()) finish();
      return;
    }
    if (signedIn && tab.equals("Configuración")) {
      // If Configuración was itself the recorded origin, back goes to the first bottom-bar page
      // instead to avoid returning to the same tab.
      String destination =
          settingsOrigin.equals("Configuración")
              ? NativeNavigation.selected(this, company)[0]
              : settingsOrigin;
      navigate(destination);
      return;
    }
    if (signedIn && tab.equals("Comentarios") && !feedbackReturn.isEmpty()) {
      // The return target is cleared before navigating, so a later back from Comentarios falls
      // through to Configuración.
      String source = feedbackReturn;
      feedbackReturn = "";
      navigate(source);
      return;
    }
    if (signedIn && (tab.equals("Mi empresa") || tab.equals("Comentarios"))) {
      navigate("Configuración");
      return;
    }
    if (signedIn && tab.equals("Resumen") && monthlyReport) {
      monthlyReport = false;
      render();
      return;
    }
    // Any other page returns to the first bottom-bar page; tab is set directly, so settingsOrigin
    // is left as it was.
    if (signedIn && !tab.equals(NativeNavigation.selected(this, company)[0])) {
      tab = NativeNavigation.selected(this, company)[0];
      query = "";
      render();
      return;
    }
    finish();
  }

  /**
   * Converts density-independent pixels to pixels with rounding, for example density 2.75 gives
   * dp(14) = round(38.5) = 39.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Rounded white-style panel with a 14dp radius and a 1dp light border, used for cards, fields,
   * rows and secondary buttons.
   */
  private GradientDrawable surface(int color) {
    GradientDrawable result = new GradientDrawable();
    result.setColor(color);
    result.setCornerRadius(dp(14));
    result.setStroke(dp(1), 0xffdce5f2);
    return result;
  }

  private LinearLayout column() {
    LinearLayout result = new LinearLayout(this);
    result.setOrientation(LinearLayout.VERTICAL);
    return result;
  }

  private TextView text(String value, int sp, int color) {
    TextView result = new TextView(this);
    result.setText(value);
    result.setTextSize(sp);
    result.setTextColor(color);
    result.setPadding(0, dp(4), 0, dp(8));
    return result;
  }

  private void heading(LinearLayout parent, String value) {
    TextView title = text(value, 25, INK);
    title.setTypeface(null, Typeface.BOLD);
    parent.addView(title);
  }

  /**
   * Adds a full-width button to the parent; NativeStyle.button runs after the local styling, and
   * the click is ignored while a request is running.
   */
  private Button button(
      LinearLayout parent, String label, boolean primary, Runnable action) {
    Button result = new Button(this);
    result.setText(label);
    result.setTextSize(15);
    result.setAllCaps(false);
    result.setMinHeight(dp(48));
    result.setTextColor(primary ? Color.WHITE : BLUE);
    result.setBackground(surface(primary ? BLUE : Color.rgb(232, 239, 251)));
    result.setPadding(dp(12), dp(8), dp(12), dp(8));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(6), 0, dp(6));
    parent.addView(result, params);
    NativeStyle.button(result, primary);
    result.setOnClickListener(
        ignored -> {
          if (!busy) action.run();
        });
    return result;
  }

  /**
   * Always appends to content, so it may only be called after shell() has created that column.
   */
  private LinearLayout card() {
    LinearLayout result = column();
    result.setPadding(dp(18), dp(14), dp(18), dp(14));
    result.setBackground(surface(Color.WHITE));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(6), 0, dp(8));
    content.addView(result, params);
    return result;
  }

  /**
   * Each screen starts here: a fresh root replaces the whole content view, so views of the
   * previous screen are dropped.
   */
  private void base() {
    root = column();
    root.setBackgroundColor(BG);
    root.setPadding(0, 0, 0, 0);
    setContentView(root);
  }

  /**
   * Centered splash with the mark, a spinner and the message, shown while a request runs.
   */
  private void loading(String message) {
    base();
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(24), dp(24), dp(24), dp(24));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.jalvilin_mark);
    mark.setContentDescription("JalviLin");
    root.addView(mark, new LinearLayout.LayoutParams(dp(88), dp(88)));
    TextView title = text("JalviLin", 26, INK);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    root.addView(title);
    ProgressBar progress = new ProgressBar(this);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(30), dp(30));
    params.setMargins(0, dp(20), 0, dp(14));
    root.addView(progress, params);
    root.addView(text(message, 14, MUTED));
  }

  /**
   * busy is raised before the job is queued and the captured generation is compared when the
   * answer comes back. For example, if loadBusiness takes generation 5 and switchCompany then
   * takes 6, the late answer for 5 is discarded and busy stays up until 6 finishes.
   */
  private void request(Job job, Done done) {
    // Las operaciones son secuenciales: mientras una está en curso se ignoran
    // nuevos toques y solo la respuesta más reciente actualiza la pantalla.
    busy = true;
    final int currentGeneration = ++generation;
    worker.execute(
        () -> {
          JSONObject response = null;
          Exception failure = null;
          try {
            response = job.run();
          } catch (Exception error) {
            failure = error;
          }
          JSONObject finalResponse = response;
          Exception finalFailure = failure;
          runOnUiThread(
              () -> {
                // A dropped response leaves busy untouched because the newer request still owns
                // it.
                if (isDestroyed() || currentGeneration != generation) return;
                busy = false;
                if (finalFailure != null) {
                  handle(finalFailure);
                  return;
                }
                try {
                  done.accept(finalResponse);
                } catch (Exception error) {
                  handle(error);
                }
              });
        });
  }

  /**
   * A 401 clears every per-session field and returns to login; the company is also cleared so the
   * next sign-in picks it from the stored per-account choice.
   */
  private void handle(Exception error) {
    if (error instanceof StockApi.Failure && ((StockApi.Failure) error).status == 401) {
      signedIn = false;
      business = null;
      resetFeedback();
      feedbackInvite.resetSession();
      companies = new JSONArray();
      company = "";
      login("Revisa tu acceso e inicia sesión nuevamente.");
      return;
    }
    // Only StockApi failures carry a message meant for the user; any other exception, such as an
    // I/O or JSON error, gets the generic connection text.
    String message =
        error instanceof StockApi.Failure
            ? error.getMessage()
            : "No pudimos conectar. Revisa tu conexión e intenta nuevamente.";
    // Before sign-in the message appears in the red status line of a fresh login form.
    if (!signedIn) {
      login(message);
      return;
    }
    // Un fallo con la sesión iniciada no debe dejar en blanco la shell nativa.
    if (business != null) render();
    else emptyShell();
    // The page is redrawn first because loading() had replaced it, then the dialog reports the
    // error over it.
    new AlertDialog.Builder(this)
        .setTitle("No se pudo completar")
        .setMessage(message)
        .setPositiveButton("Entendido", null)
        .show();
  }

  /**
   * Adds a label and a single-line input to the parent; callers switch to multi-line afterwards
   * where needed.
   */
  private EditText field(
      LinearLayout parent, String label, String value, int inputType) {
    parent.addView(text(label, 14, INK));
    EditText result = new EditText(this);
    result.setSingleLine(true);
    result.setTextSize(17);
    result.setTextColor(INK);
    result.setInputType(inputType);
    result.setText(value);
    result.setPadding(dp(14), dp(12), dp(14), dp(12));
    result.setBackground(surface(Color.WHITE));
    result.setMinHeight(dp(52));
    parent.addView(result, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    NativeStyle.input(result);
    return result;
  }

  /**
   * The listener gets the full text on every change; because field() sets the value before watch
   * attaches, the initial value is not reported.
   */
  private void watch(EditText input, Consumer<String> listener) {
    input.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence value, int start, int before, int count) {
            listener.accept(value.toString());
          }

          @Override
          public void afterTextChanged(Editable value) {}
        });
  }

  private void entry() {
    // The completed flag is written when the welcome flow finishes, so later launches go straight
    // to login.
    if (getSharedPreferences("native-intro", MODE_PRIVATE).getBoolean("completed", false)) {
      login("");
    } else {
      showWelcome();
    }
  }

  private void showWelcome() {
    base();
    // On completion the flag is stored and the page reset before routing, so reopening welcome
    // later starts at the first page.
    welcome =
        new NativeWelcome(
            this,
            welcomePage,
            route -> {
              getSharedPreferences("native-intro", MODE_PRIVATE)
                  .edit()
                  .putBoolean("completed", true)
                  .apply();
              welcomePage = 0;
              if (route.equals("/register")) register();
              else login("");
            });
    root.addView(welcome, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void register() {
    // Clearing welcome stops back and onSaveInstanceState from treating the welcome as open.
    welcome = null;
    base();
    registration =
        new NativeRegistration(
            this,
            api,
            email,
            (registeredEmail, notice) -> {
              email = registeredEmail;
              // The registration is destroyed before login rebuilds the screen, and the notice is
              // written after login because status is created there; the muted color replaces the
              // red used for errors.
              registration.destroy();
              registration = null;
              login("");
              status.setText(notice);
              status.setTextColor(MUTED);
            });
    root.addView(registration, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void recover() {
    welcome = null;
    base();
    recovery =
        new NativeRecovery(
            this,
            api,
            email,
            address -> {
              // The recovered address becomes the login email so the form opens prefilled.
              email = address;
              recovery.destroy();
              recovery = null;
              login("");
            });
    root.addView(recovery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void login(String notice) {
    welcome = null;
    // Every path to the login form drops the signed-in flag and any business and company data.
    signedIn = false;
    business = null;
    companies = new JSONArray();
    base();
    ScrollView scroll = new ScrollView(this);
    LinearLayout panel = column();
    panel.setPadding(dp(22), dp(30), dp(22), dp(24));
    scroll.addView(panel);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.jalvilin_mark);
    mark.setContentDescription("Logo de JalviLin");
    panel.addView(mark, new LinearLayout.LayoutParams(dp(64), dp(64)));
    heading(panel, "Tu negocio, más simple.");
    panel.addView(text("JalviLin · Beta nativa gratuita", 15, BLUE));
    panel.addView(text("Entra con la misma cuenta que usas en la página.", 16, MUTED));
    EditText address =
        field(
            panel,
            "Correo electrónico",
            email,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    address.setAutofillHints("emailAddress");
    watch(address, value -> email = value);
    EditText password =
        field(
            panel,
            "Contraseña",
            "",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // State saving is disabled on both inputs so the password is never restored by the system; the
    // email survives instead through the email field written to the Bundle.
    password.setSaveEnabled(false);
    password.setAutofillHints("password");
    address.setSaveEnabled(false);
    CheckBox reveal = new CheckBox(this);
    reveal.setText("Mostrar contraseña");
    reveal.setTextColor(MUTED);
    panel.addView(reveal);
    reveal.setOnCheckedChangeListener(
        (ignored, checked) -> {
          password.setTransformationMethod(
              checked ? null : PasswordTransformationMethod.getInstance());
          password.setSelection(password.length());
        });
    status = text(notice, 15, Color.rgb(166, 45, 45));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    panel.addView(status);
    button(
        panel,
        "Iniciar sesión",
        true,
        () -> {
          // The email is trimmed and must match the platform address pattern; the password is used
          // exactly as typed and only has to be non-empty.
          String typedEmail = address.getText().toString().trim();
          String typedPassword = password.getText().toString();
          if (!Patterns.EMAIL_ADDRESS.matcher(typedEmail).matches()
              || typedPassword.isEmpty()) {
            status.setText("Ingresa tu correo y contraseña.");
            return;
          }
          InputMethodManager manager =
              (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          manager.hideSoftInputFromWindow(password.getWindowToken(), 0);
          status.setText("Conectando…");
          request(
              () -> {
                // Cookies are cleared before signing in so a previous session is not sent with the
                // new credentials.
                cookies.clear();
                return api.request(
                    "POST",
                    "/api/auth/sign-in/email",
                    new JSONObject()
                        .put("email", typedEmail)
                        .put("password", typedPassword)
                        .put("rememberMe", true),
                    null);
              },
              session -> {
                password.setText("");
                // A response without a user leaves accountId empty, in which case loadCompanies
                // does not use a stored company choice.
                accountId =
                    session.optJSONObject("user") != null
                        ? session.optJSONObject("user").optString("id", "")
                        : "";
                signedIn = true;
                loadCompanies();
              });
        });
    button(panel, "Crear una cuenta", false, this::register);
    button(panel, "Olvidé mi contraseña", false, this::recover);
    button(
        panel,
        "Ver bienvenida",
        false,
        () -> {
          welcomePage = 0;
          showWelcome();
        });
    panel.addView(
        text(
            "Piloto nativo privado. Tus datos guardados en línea siguen asociados a tu cuenta y empresa. La híbrida continúa disponible mientras completamos esta versión.",
            14,
            MUTED));
  }

  /**
   * Opens the given path of the web service in an external browser; without any app able to handle
   * the link a dialog tells the user to open it manually.
   */
  private void external(String path) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example" + path)));
    } catch (ActivityNotFoundException error) {
      new AlertDialog.Builder(this)
          .setMessage("Abre app.example en tu navegador.")
          .setPositiveButton("Entendido", null)
          .show();
    }
  }

  private void loadCompanies() {
    loading("Cargando tus empresas…");
    request(
        () -> api.request("GET", "/api/companies", null, null),
        response -> {
          // A missing companies array is treated as an empty list.
          companies = response.optJSONArray("companies");
          if (companies == null) companies = new JSONArray();
          // An empty company is first filled from the choice stored for this account.
          if (company.isEmpty() && !accountId.isEmpty()) {
            company =
                getSharedPreferences("company-selection", MODE_PRIVATE)
                    .getString(accountId, "");
          }
          boolean selected = false;
          for (int index = 0; index < companies.length(); index++) {
            // getString throws if an entry lacks an id; that JSONException reaches handle()
            // through request().
            if (companies.getJSONObject(index).getString("id").equals(company)) {
              selected = true;
            }
          }
          // A company that is not in the list is replaced by the first one, or by the server
          // default when the list is empty (an empty string if the server sends none). For
          // example, stored "b" with companies [a, c] becomes "a".
          if (!selected) {
            company =
                companies.length() > 0
                    ? companies.getJSONObject(0).getString("id")
                    : response.optString("defaultCompanyId");
          }
          loadBusiness();
        });
  }

  private void loadBusiness() {
    // Nunca conservar datos de otra empresa mientras se espera el refresco.
    business = null;
    loading("Consultando tu negocio…");
    // The company is captured now so the job asks for the company that was active when loading
    // started.
    String activeCompany = company;
    request(
        () -> api.request("GET", "/api/business", null, activeCompany),
        response -> {
          business = response;
          // The choice is stored only after the server returned its business, so a failed load
          // does not overwrite the saved selection.
          rememberCompany();
          if (initialLanding) {
            initialLanding = false;
            tab = NativeNavigation.selected(this, company)[0];
          }
          render();
        });
  }

  /**
   * Prefers the name in the loaded profile, falling back to the matching entry of the company list
   * and then to a generic label.
   */
  private String companyName() {
    JSONObject profile = business == null ? null : business.optJSONObject("profile");
    if (profile != null) return profile.optString("name", "Mi empresa");
    for (int index = 0; index < companies.length(); index++) {
      JSONObject item = companies.optJSONObject(index);
      if (item != null && company.equals(item.optString("id"))) {
        return item.optString("name");
      }
    }
    return "Mi empresa";
  }

  /**
   * Rebuilds header, scrollable content and bottom bar from scratch on every render; content and
   * scroll are replaced here, so modules must draw into the new content each time.
   */
  private void shell() {
    base();
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setBackgroundColor(Color.WHITE);
    header.setPadding(dp(18), dp(8), dp(12), dp(8));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.jalvilin_mark);
    mark.setContentDescription("JalviLin");
    header.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(36)));
    LinearLayout titles = column();
    titles.setPadding(dp(10), 0, 0, 0);
    TextView brand = text("JalviLin", 21, BLUE);
    SpannableString brandText = new SpannableString("JalviLin");
    // Only the first five characters of the brand text are recolored to INK; the rest keep the
    // BLUE of text().
    brandText.setSpan(new ForegroundColorSpan(INK), 0, 5, 0);
    brand.setText(brandText);
    brand.setMaxLines(1);
    brand.setEllipsize(TextUtils.TruncateAt.END);
    brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    brand.setPadding(0, 0, 0, dp(2));
    titles.addView(brand);
    TextView companyLink = text(companyName() + "  ▾", 12, MUTED);
    companyLink.setMaxLines(1);
    companyLink.setEllipsize(TextUtils.TruncateAt.END);
    companyLink.setPadding(0, 0, 0, 0);
    companyLink.setOnClickListener(
        ignored -> {
          if (!busy) chooseCompany();
        });
    titles.addView(companyLink);
    titles.setMinimumHeight(dp(48));
    titles.setGravity(Gravity.CENTER_VERTICAL);
    titles.setContentDescription("Empresa activa: " + companyName() + ". Cambiar empresa");
    titles.setOnClickListener(
        ignored -> {
          if (!busy) chooseCompany();
        });
    header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    header.addView(noticeBell(), new LinearLayout.LayoutParams(dp(48), dp(48)));
    Button settings = new Button(this);
    NativeStyle.button(settings, false);
    settings.setText("");
    settings.setContentDescription("Configuración y cuenta");
    IconButtons.icon(settings, NativeStyle.icon(this, "settings", BLUE));
    LinearLayout.LayoutParams settingsLayout =
        new LinearLayout.LayoutParams(dp(48), dp(48));
    settingsLayout.leftMargin = dp(8);
    header.addView(settings, settingsLayout);
    settings.setOnClickListener(
        ignored -> {
          if (!busy) navigate("Configuración");
        });
    root.addView(header);
    View divider = new View(this);
    divider.setBackgroundColor(0xffdce5f2);
    root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    content = column();
    content.setPadding(dp(18), dp(20), dp(18), dp(22));
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout bar = new LinearLayout(this);
    bar.setPadding(dp(4), dp(5), dp(4), dp(5));
    bar.setBackgroundColor(Color.WHITE);
    String[] selected = NativeNavigation.selected(this, company);
    // The bar always shows the three pages chosen for this company plus the entry for the
    // remaining tools.
    String[] items = new String[] {selected[0], selected[1], selected[2], "Más"};
    for (String item : items) {
      // The Más entry is highlighted when the current tab is one of the known pages that is not in
      // the bar.
      boolean selectedTab = tab.equals(item) || (item.equals("Más")
          && Arrays.asList(NativeNavigation.PAGES).contains(tab)
          && !Arrays.asList(selected).contains(tab));
      Button tabButton = new Button(this);
      NativeStyle.button(tabButton, false);
      tabButton.setText(item.equals("Más") ? "Más funciones" : NativeNavigation.label(item));
      tabButton.setTextSize(11);
      tabButton.setTextColor(selectedTab ? BLUE : MUTED);
      tabButton.setPadding(0, dp(5), 0, dp(5));
      tabButton.setBackground(
          new RippleDrawable(
              ColorStateList.valueOf(0x222457a7),
              NativeStyle.shape(this, selectedTab ? 0xffedf3fc : Color.WHITE, 12, false),
              null));
      Drawable icon =
          NativeStyle.icon(this, NativeNavigation.icon(item), selectedTab ? BLUE : MUTED);
      icon.setBounds(0, 0, dp(22), dp(22));
      tabButton.setCompoundDrawables(null, icon, null, null);
      tabButton.setCompoundDrawablePadding(dp(4));
      tabButton.setSelected(selectedTab);
      // Tab height grows with large fonts: 62dp plus 44dp per unit of font scale above 1, so scale
      // 1.3 gives 62 + 13.2, truncated to 75dp; smaller scales keep 62dp.
      bar.addView(
          tabButton, new LinearLayout.LayoutParams(0,
              dp((int) (62 + Math.max(0f, getResources().getConfiguration().fontScale - 1f) * 44)), 1));
      tabButton.setOnClickListener(
          ignored -> {
            // Tab taps set tab directly instead of calling navigate, so settingsOrigin is not
            // updated by them.
            if (busy) return;
            tab = item;
            query = "";
            limit = 30;
            render();
          });
    }
    root.addView(bar);
  }

  private void rememberCompany() {
    // Nothing is stored without both an account and a company, so preferences never hold an empty
    // key or value.
    if (accountId.isEmpty() || company.isEmpty()) return;
    getSharedPreferences("company-selection", MODE_PRIVATE)
        .edit()
        .putString(accountId, company)
        .apply();
  }

  private void switchCompany(String nextCompany) {
    // Switching is refused while a request runs, to the same company, or while a form is being
    // edited, so unsaved edits are not carried over to another company.
    if (busy || nextCompany.equals(company)) return;
    if (inventory.editing()
        || sales.editing()
        || (companyCreation != null && companyCreation.editing())
        || (continuity != null && continuity.editing())) {
      new AlertDialog.Builder(this)
          .setMessage("Cierra el formulario actual antes de cambiar de empresa.")
          .setPositiveButton("Entendido", null)
          .show();
      return;
    }
    // Only ids present in the loaded company list are accepted.
    boolean allowed = false;
    for (int index = 0; index < companies.length(); index++) {
      if (nextCompany.equals(companies.optJSONObject(index).optString("id"))) allowed = true;
    }
    if (!allowed) return;
    loading("Abriendo la empresa elegida…");
    request(
        () -> api.request("GET", "/api/business", null, nextCompany),
        response -> {
          // The old company stays active until the server confirms the new one; a mismatched
          // answer throws a 409 failure, and handle() redraws the previous business with the
          // message. An answer without companyId is accepted.
          if (response.has("companyId")
              && !nextCompany.equals(response.optString("companyId"))) {
            throw new StockApi.Failure(
                409, "No se pudo confirmar la empresa elegida. Tu empresa anterior se conserva.");
          }
          company = nextCompany;
          business = response;
          // Feedback, searches and module filters belong to the previous company, so they are
          // reset before drawing the new one.
          resetFeedback();
          feedbackInvite.clear();
          query = "";
          limit = 30;
          inventory.resetFilters();
          sales.resetFilters();
          rentals.resetFilters();
          rememberCompany();
          render();
        });
  }

  private void createAdditionalCompany() {
    if (busy || business == null) return;
    // Without a profile the first company is prepared through the profile editor instead of
    // creating an additional one.
    if (business.optJSONObject("profile") == null) {
      NativeCompanyProfile.open(this, sales);
      return;
    }
    if (inventory.editing()
        || sales.editing()
        || (companyCreation != null && companyCreation.editing())
        || (continuity != null && continuity.editing())) {
      return;
    }
    // Una respuesta tardía no cambia de empresa si la cuenta o la empresa activa
    // ya cambiaron.
    String active = company;
    String currentAccount = accountId;
    // Any earlier creation flow is destroyed before a new one replaces it.
    if (companyCreation != null) companyCreation.destroy();
    companyCreation =
        new NativeCompanyCreation(
            this,
            api,
            currentAccount,
            created -> {
              // The created company is applied only if the account and the active company are
              // still those captured when creation began.
              if (!currentAccount.equals(accountId) || !active.equals(company)) return;
              company = created.optString("companyId");
              business = created;
              query = "";
              limit = 30;
              resetFeedback();
              feedbackInvite.clear();
              inventory.resetFilters();
              sales.resetFilters();
              rentals.resetFilters();
              tab = "Mi empresa";
              // With settingsOrigin set to the first bar page, back goes from Mi empresa to
              // Configuración and then to that page.
              settingsOrigin = NativeNavigation.selected(this, company)[0];
              rememberCompany();
              render();
            });
  }

  private void chooseCompany() {
    AlertDialog.Builder dialog;
    // An account without companies gets an offer to prepare the first one instead of an empty
    // list.
    if (companies.length() == 0) {
      dialog =
          new AlertDialog.Builder(this)
              .setTitle("Tu primera empresa")
              .setMessage(
                  "Todavía no hay empresas configuradas. Puedes preparar la primera con el nombre de tu negocio.")
              .setPositiveButton(
                  "Preparar mi empresa", (ignored, option) -> NativeCompanyProfile.open(this, sales))
              .setNegativeButton("Volver", null);
    } else {
      String[] names = new String[companies.length()];
      // The current company is preselected; -1 leaves nothing checked when it is not in the list.
      int checked = -1;
      for (int index = 0; index < names.length; index++) {
        JSONObject item = companies.optJSONObject(index);
        names[index] = item.optString("name");
        if (item.optString("id").equals(company)) checked = index;
      }
      dialog =
          new AlertDialog.Builder(this)
              .setTitle("Cambiar empresa")
              .setSingleChoiceItems(
                  names,
                  checked,
                  (chooser, selected) -> {
                    String nextCompany = companies.optJSONObject(selected).optString("id");
                    // The dialog closes before switching; switchCompany itself ignores a tap on
                    // the already active company.
                    chooser.dismiss();
                    switchCompany(nextCompany);
                  })
              .setNegativeButton("Cancelar", null)
              .setNeutralButton("Agregar empresa", (ignored, option) -> createAdditionalCompany());
    }
    dialog.show();
  }

  /**
   * Never returns null: a missing business or state yields an empty object, so callers can read it
   * without checks.
   */
  private JSONObject state() {
    JSONObject source = business == null ? null : business.optJSONObject("state");
    return source == null ? new JSONObject() : source;
  }

  private JSONArray array(String name) {
    JSONArray result = state().optJSONArray(name);
    return result == null ? new JSONArray() : result;
  }

  private String money(long value) {
    return "$" + cash.format(value);
  }

  /**
   * Signed-in screen without any business data, offering a retry of the full company load or
   * logout.
   */
  private void emptyShell() {
    shell();
    heading(content, "Tu negocio");
    content.addView(text("No se pudieron cargar los datos. No se muestran registros antiguos.", 16, MUTED));
    button(content, "Volver a intentar", true, this::loadCompanies);
    button(content, "Cerrar sesión", false, this::logout);
  }

  private void render() {
    // Any render without business data shows the empty shell, so old records are never drawn.
    if (business == null) {
      emptyShell();
      return;
    }
    // Runs before shell() so the company list carries the current profile name when the chooser is
    // opened from this page.
    syncCompanyProfile();
    shell();
    if (!tab.equals("Inicio")) {
      TextView eyebrow = text("TU NEGOCIO, EN ORDEN", 10, MUTED);
      eyebrow.setLetterSpacing(.15f);
      content.addView(eyebrow);
      heading(
          content,
          tab.equals("Inicio")
              ? "Todo bajo control."
              : tab.equals("Inventario")
                  ? "Tu inventario"
                  : tab.equals("Ventas") ? "Mis ventas" : tab.equals("Más") ? "Más funciones" : tab);
    }
    // The feedback invitation is drawn at the top of every page before its own content.
    feedbackInvite.render(
        content, sales, accountId, company, tab, MainActivity.this::openFeedback);
    // Tabs not matched below, including the Más entry, fall through to the list of remaining
    // tools.
    if (tab.equals("Inicio")) home();
    else if (tab.equals("Inventario")
        || tab.equals("Ventas")
        || tab.equals("Abastecimientos")
        || tab.equals("Arriendos")) records();
    else if (tab.equals("Comentarios")) feedback();
    else if (tab.equals("Catálogo")) catalog.render(content);
    else if (tab.equals("Pedidos")) orders.render(content);
    else if (tab.equals("Cotizaciones")) quotes.render(content);
    else if (tab.equals("Gastos")) expenses.render(content);
    else if (tab.equals("Resumen")) renderReports();
    else if (tab.equals("Mi empresa")) companyInfo();
    else if (tab.equals("Configuración")) settings();
    else more();
    // The fade and slide run only when the tab changed since the last render and system animations
    // are enabled; content starts at 45% opacity, 8dp lower, and settles over 170 ms.
    if (!motionPage.isEmpty()
        && !motionPage.equals(tab)
        && ValueAnimator.areAnimatorsEnabled()) {
      content.setAlpha(.45f);
      content.setTranslationY(dp(8));
      content.animate().alpha(1f).translationY(0).setDuration(170).start();
    }
    motionPage = tab;
  }

  private void home() {
    LinearLayout quick = column();
    quick.setPadding(dp(18), dp(18), dp(18), dp(14));
    quick.setBackground(NativeStyle.shape(this, 0xffedf3fd, 18, true));
    LinearLayout.LayoutParams quickLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    quickLayout.bottomMargin = dp(10);
    content.addView(quick, quickLayout);
    TextView eyebrow = text("TU NEGOCIO, EN ORDEN", 10, MUTED);
    eyebrow.setLetterSpacing(.15f);
    quick.addView(eyebrow);
    heading(quick, "Todo bajo control.");
    quick.addView(text("Así va tu negocio hoy.", 15, MUTED));
    button(quick, "＋ Registrar venta", true, sales::create);
    NativeHomeGettingStarted.Host gettingStartedHost =
        new NativeHomeGettingStarted.Host() {
          // A business without profile opens the profile editor; otherwise the company page is
          // shown.
          @Override
          public void company() {
            if (business.optJSONObject("profile") == null) {
              NativeCompanyProfile.open(MainActivity.this, sales);
            } else {
              navigate("Mi empresa");
            }
          }

          @Override
          public void product() {
            // navigate draws the inventory first, then edit(null) opens the form for a new
            // product.
            navigate("Inventario");
            inventory.edit(null);
          }

          @Override
          public void sale() {
            sales.create();
          }

          @Override
          public void explore() {
            navigate("Más");
          }

          @Override
          public void summary() {
            navigate("Resumen");
          }
        };
    NativeHomeGettingStarted.render(
        this, content, business.optJSONObject("profile"), state(), gettingStartedHost);
    toolRow(
        content,
        "Tutorial práctico",
        "Prueba las herramientas con datos de ejemplo.",
        "help",
        false,
        () -> practice.open());

    NativeHomeOverview.render(
        this,
        content,
        state(),
        LocalDate.now(SalesMath.ZONE));
    // The summary is drawn only when the state holds data for it; otherwise an empty summary with
    // getting-started actions is shown.
    if (NativeHomeGettingStarted.hasSummaryData(state())) {
      new NativeSummary(this, state(), sales).render(content);
    } else {
      NativeHomeGettingStarted.emptySummary(content, gettingStartedHost);
    }
    content.addView(text("Datos consultados al abrir o actualizar · requiere conexión", 13, MUTED));
    button(content, "Actualizar datos", false, this::loadCompanies);
  }

  /**
   * A ten-character value is parsed as a plain ISO date; anything else as an ISO instant converted
   * to its calendar day in the fixed zone. Unparseable values, and null through the caught
   * exception, count as not that day.
   */
  static boolean isDay(String value, LocalDate day) {
    try {
      LocalDate current = value.length() == 10
          ? LocalDate.parse(value)
          : Instant.parse(value).atZone(ZoneId.of("America/Punta_Arenas")).toLocalDate();
      return current.equals(day);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * The four record tabs are drawn by their own modules; the generic list below renders the raw
   * state arrays with a search box.
   */
  private void records() {
    if (tab.equals("Inventario")) {
      inventory.render(content);
      return;
    }
    if (tab.equals("Ventas")) {
      sales.renderSales(content);
      return;
    }
    if (tab.equals("Abastecimientos")) {
      sales.renderSupplies(content);
      return;
    }
    if (tab.equals("Arriendos")) {
      rentals.render(content);
      return;
    }
    content.addView(text("Consulta nativa · para registrar o modificar, usa la web por ahora.", 14, MUTED));
    EditText search = field(content, "Buscar", query, InputType.TYPE_CLASS_TEXT);
    search.setHint(tab.equals("Inventario") ? "Producto o categoría" : "Cliente o factura");
    list = column();
    content.addView(list);
    watch(
        search,
        value -> {
          query = value;
          limit = 30;
          fillRecords();
        });
    fillRecords();
  }

  /**
   * Products are listed in stored order, sales and rentals from the end of the array backwards.
   * Matching is a case-insensitive substring search over title and detail, so an empty query
   * matches every record.
   */
  private void fillRecords() {
    list.removeAllViews();
    boolean inventoryTab = tab.equals("Inventario");
    boolean rentalTab = tab.equals("Arriendos");
    JSONArray source = array(inventoryTab ? "products" : rentalTab ? "rentals" : "sales");
    String needle = query.trim().toLowerCase(new Locale("es", "CL"));
    int matches = 0;
    for (int index = 0; index < source.length(); index++) {
      JSONObject item =
          source.optJSONObject(inventoryTab ? index : source.length() - 1 - index);
      if (item == null) continue;
      String title =
          inventoryTab
              ? item.optString("name")
              : item.optString("customer", "Sin cliente registrado");
      if (title.trim().isEmpty()) title = "Sin cliente registrado";
      String detail =
          inventoryTab ? item.optString("category") : item.optString("invoiceNumber");
      if ((title + " " + detail).toLowerCase(new Locale("es", "CL")).contains(needle)) {
        matches++;
        // Records past the limit are still counted so the total stays correct; for example 75
        // matches with limit 30 build 30 rows and report "75 registros · mostrando 30".
        if (matches > limit) continue;
        LinearLayout row = column();
        row.setBackground(surface(Color.WHITE));
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6));
        list.addView(row, params);
        TextView name = text(title, 18, INK);
        name.setTypeface(null, Typeface.BOLD);
        row.addView(name);
        if (inventoryTab) {
          row.addView(text(detail.isEmpty() ? "Sin categoría" : detail, 14, MUTED));
          row.addView(
              text(
                  "Existencias: "
                      + item.opt("stock")
                      + " "
                      + item.optString("unit", "un."),
                  16,
                  INK));
          row.addView(text("Precio de venta: " + money(item.optLong("price")), 16, BLUE));
        } else {
          // Sales dates are shown by replacing the ISO separators, so the T becomes a middle dot
          // and a trailing Z becomes UTC.
          String when =
              rentalTab
                  ? "Devolución: " + item.optString("due")
                  : item.optString("date").replace("T", " · ").replace("Z", " UTC");
          row.addView(text(when, 14, MUTED));
          row.addView(text("Total: " + money(item.optLong("total")), 19, BLUE));
          if (!detail.isEmpty()) row.addView(text("Factura: " + detail, 14, MUTED));
          if (item.optBoolean(rentalTab ? "cancelled" : "undone")) {
            row.addView(text("Anulado", 15, Color.rgb(166, 45, 45)));
          }
          if (!rentalTab && item.optDouble("discountPercent") > 0) {
            row.addView(
                text(
                    "Descuento: "
                        + item.optDouble("discountPercent")
                        + "% · "
                        + money(item.optLong("discountAmount")),
                    14,
                    MUTED));
          }
        }
      }
    }
    list.addView(
        text(
            matches == 0
                ? "No hay registros que mostrar."
                : matches + " registros · mostrando " + Math.min(matches, limit),
            14,
            MUTED));
    if (matches > limit) {
      // Each tap raises the limit by 30 and rebuilds the list, keeping the query.
      button(list, "Mostrar más", false, () -> {
        limit += 30;
        fillRecords();
      });
    }
    button(list, "Actualizar datos", false, this::loadBusiness);
  }

  private void renderReports() {
    // The monthly report replaces the summary on the Resumen tab until the return button, back or
    // navigation clears the flag.
    if (monthlyReport) {
      button(
          content,
          "Volver al resumen",
          false,
          () -> {
            monthlyReport = false;
            render();
          });
      reports.render(content);
      return;
    }
    button(
        content,
        "Abrir informe mensual",
        true,
        () -> {
          monthlyReport = true;
          render();
        });
    new NativeSummary(this, state(), sales).render(content);
  }

  /**
   * Notification button with a count badge; it is disabled without business data, and the count is
   * computed from the current state on each shell build.
   */
  private FrameLayout noticeBell() {
    FrameLayout result = new FrameLayout(this);
    Button button = new Button(this);
    NativeStyle.button(button, false);
    button.setText("");
    IconButtons.icon(button, NativeStyle.icon(this, "notifications", BLUE));
    result.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TextView badge = text("", 10, Color.WHITE);
    badge.setPadding(dp(4), 0, dp(4), 0);
    badge.setGravity(Gravity.CENTER);
    badge.setBackground(NativeStyle.shape(this, BLUE, 8, false));
    badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    result.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END));

    updateNoticeCount(button, badge, business == null ? 0 : currentNotices().size());
    button.setEnabled(business != null);
    button.setOnClickListener(
        ignored -> {
          if (busy || business == null) return;
          // Notices are recomputed on tap so the list and badge match the latest state.
          List<NativeNotices.Notice> notices = currentNotices();
          updateNoticeCount(button, badge, notices.size());
          // Se fija la empresa que originó los avisos: si la empresa activa cambia,
          // el aviso no abre datos de otra empresa.
          String owner = company;
          NativeNotices.show(
              this,
              sales,
              companyName(),
              notices,
              notice -> openNotice(owner, notice));
        });
    return result;
  }

  private List<NativeNotices.Notice> currentNotices() {
    return NativeNotices.collect(state(), LocalDate.now(SalesMath.ZONE));
  }

  /**
   * The badge is hidden at zero and shows "99+" above 99; the spoken description always carries
   * the exact count.
   */
  private void updateNoticeCount(Button button, TextView badge, int count) {
    button.setContentDescription(
        "Avisos de tu negocio: "
            + count
            + (count == 1 ? " pendiente" : " pendientes"));
    badge.setText(count > 99 ? "99+" : String.valueOf(count));
    badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
  }

  private void openNotice(String sourceCompany, NativeNotices.Notice notice) {
    // A notice is ignored if its company is no longer active or no business is loaded.
    if (busy || business == null || !sourceCompany.equals(company)) return;
    // El aviso se valida contra el estado actual antes de abrir el módulo;
    // si ya no existe, se informa que está resuelto.
    for (NativeNotices.Notice current : currentNotices()) {
      // A notice still applies when a current notice has the same kind and, for notices tied to a
      // record, the same record id; the first such match opens its module.
      if (current.kind() != notice.kind()) continue;
      if (current.record() != null
          && !current.record().optString("id").equals(notice.record().optString("id"))) continue;
      switch (current.kind()) {
        case CREDIT -> {
          navigate("Ventas");
          sales.collections(current.record());
        }
        case RENTAL -> {
          // Rental filters are cleared before navigating, then the record's detail is opened on
          // the drawn tab.
          rentals.resetFilters();
          navigate("Arriendos");
          rentals.detail(current.record());
        }
        case STOCK -> {
          // The restock filter is set before navigate so the inventory is drawn already filtered.
          inventory.filterForRestock();
          navigate("Inventario");
        }
      }
      return;
    }
    Toast.makeText(this, "Este aviso ya está resuelto.", Toast.LENGTH_SHORT).show();
  }

  private void navigate(String target) {
    // Moving between ordinary tabs closes the monthly report, but trips into or out of
    // Configuración keep it, so opening settings from the report and coming back returns to the
    // report.
    if (!target.equals(tab)
        && !target.equals("Configuración")
        && !tab.equals("Configuración")) {
      monthlyReport = false;
    }
    // The origin is recorded only when entering settings from a regular tab; coming from Mi
    // empresa or Comentarios keeps the earlier origin so back still reaches the first tab.
    if (target.equals("Configuración") && !tab.equals("Configuración")
        && !tab.equals("Mi empresa") && !tab.equals("Comentarios")) {
      settingsOrigin = tab;
    }
    tab = target;
    query = "";
    limit = 30;
    render();
  }

  /**
   * Tappable row with icon, title, detail and arrow; danger rows use the red tint. The row reads
   * as one button to accessibility services, with the inner texts hidden and their content given
   * in its description.
   */
  private void toolRow(
      LinearLayout parent, String title, String detail, String iconId, boolean danger, Runnable action) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(14), dp(12), dp(12), dp(12));
    row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x182457a7), surface(Color.WHITE), null));
    row.setMinimumHeight(dp(72));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(5), 0, dp(5));
    parent.addView(row, params);
    ImageView icon = new ImageView(this);
    icon.setImageDrawable(NativeStyle.icon(this, iconId, danger ? 0xffa62d2d : BLUE));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(dp(24), dp(24));
    iconLayout.rightMargin = dp(14);
    row.addView(icon, iconLayout);
    LinearLayout texts = column();
    texts.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    TextView heading = text(title, 16, danger ? 0xffa62d2d : INK);
    heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    heading.setPadding(0, 0, 0, dp(4));
    texts.addView(heading);
    TextView subtitle = text(detail, 13, MUTED);
    subtitle.setPadding(0, 0, 0, 0);
    texts.addView(subtitle);
    row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView arrow = text("›", 24, MUTED);
    arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    arrow.setPadding(dp(10), 0, 0, 0);
    row.addView(arrow);
    row.setFocusable(true);
    row.setContentDescription(title + ". " + detail);
    row.setAccessibilityDelegate(
        new View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
          }
        });
    // Both the row and its title run the action, each ignoring taps while a request runs.
    row.setOnClickListener(
        ignored -> {
          if (!busy) action.run();
        });
    heading.setOnClickListener(
        ignored -> {
          if (!busy) action.run();
        });
  }

  private void more() {
    content.addView(text("Las herramientas que no elegiste para la barra inferior siguen aquí.", 15, MUTED));
    List<String> primary = Arrays.asList(NativeNavigation.selected(this, company));
    // Lists every known page that is not in the bottom bar; after the shortcut editor changes the
    // selection, render redraws with the new set.
    for (String page : NativeNavigation.PAGES) {
      if (primary.contains(page)) continue;
      toolRow(
          content,
          NativeNavigation.label(page),
          NativeNavigation.description(page),
          NativeNavigation.icon(page),
          false,
          () -> navigate(page));
    }
    button(content, "Personalizar accesos", false, () -> NativeNavigation.edit(this, company, this::render));
  }

  private void settings() {
    content.addView(text("Tu cuenta, empresa y preferencias.", 15, MUTED));
    LinearLayout access = card();
    heading(access, "Tus accesos");
    toolRow(
        access,
        "Personalizar accesos",
        "Elige tres herramientas y su orden en este teléfono.",
        "more",
        false,
        () -> NativeNavigation.edit(this, company, this::render));
    LinearLayout companyBox = card();
    heading(companyBox, "Tu empresa");
    companyBox.addView(text(companyName(), 14, MUTED));
    toolRow(
        companyBox,
        "Mi empresa",
        "Consulta los datos del negocio activo.",
        "company",
        false,
        () -> navigate("Mi empresa"));
    toolRow(
        companyBox,
        "Cambiar empresa",
        "Elige otra empresa de tu cuenta.",
        "company",
        false,
        this::chooseCompany);
    // render() guarantees business is not null here; adding a company is offered only once a first
    // profile exists.
    if (business.optJSONObject("profile") != null) {
      toolRow(
          companyBox,
          "Agregar empresa",
          "Comienza vacía y conserva tus otros negocios.",
          "company",
          false,
          this::createAdditionalCompany);
    }
    toolRow(
        companyBox,
        "Actualizar datos",
        "Consulta los últimos cambios guardados en línea.",
        "refresh",
        false,
        this::loadCompanies);
    LinearLayout helpBox = card();
    heading(helpBox, "Ayuda");
    toolRow(
        helpBox,
        "Tutorial práctico",
        "Prueba las herramientas con datos de ejemplo.",
        "help",
        false,
        () -> practice.open());
    toolRow(
        helpBox,
        "Ayuda y sugerencias",
        "Comparte una idea o informa un problema.",
        "help",
        false,
        () -> openFeedback(""));
    LinearLayout accountBox = card();
    heading(accountBox, "Cuenta y privacidad");
    toolRow(
        accountBox, "Política de privacidad", "Consulta cómo se usan y protegen tus datos.", "help", false, () -> external("/privacidad"));
    toolRow(
        accountBox,
        "Solicitar eliminación de cuenta",
        "Abre las instrucciones para solicitar el borrado de tu cuenta y sus datos.",
        "help",
        false,
        () -> external("/eliminar-cuenta"));
    toolRow(accountBox, "Cerrar sesión", "Salir de JalviLin en este teléfono.", "logout", true, this::logout);
    LinearLayout about = NativeStyle.fold(content, "Sobre JalviLin", false);
    about.addView(text("Versión 1.0.0-beta.83 · Beta gratuita. Misma cuenta y datos de la web.", 13, MUTED));
    button(about, "Abrir versión web completa", false, () -> external("/workspace"));
  }

  /**
   * Copies the profile name into the cached company list, or appends an entry when the active
   * company is missing from it, such as a company that was just created.
   */
  private void syncCompanyProfile() {
    JSONObject profile = business.optJSONObject("profile");
    if (profile == null) return;
    try {
      for (int index = 0; index < companies.length(); index++) {
        JSONObject item = companies.optJSONObject(index);
        if (item != null && company.equals(item.optString("id"))) {
          item.put("name", profile.optString("name"));
          return;
        }
      }
      companies.put(new JSONObject().put("id", company).put("name", profile.optString("name")));
    } catch (JSONException ignored) {
      // El nombre mostrado queda sin cambios.
    }
  }

  /**
   * Each field pair holds the profile key and its label; null or blank values are shown as "Sin
   * completar" in the muted color.
   */
  private void companyFields(String title, JSONObject profile, String[][] fields) {
    LinearLayout box = card();
    heading(box, title);
    for (String[] field : fields) {
      box.addView(text(field[1], 12, MUTED));
      String value = profile.isNull(field[0]) ? "" : profile.optString(field[0], "").trim();
      box.addView(text(value.isEmpty() ? "Sin completar" : value, 16, value.isEmpty() ? MUTED : INK));
    }
  }

  private void companyInfo() {
    JSONObject profile = business.optJSONObject("profile");
    // Without a profile only the prompt to prepare the company is shown.
    if (profile == null) {
      LinearLayout empty = card();
      heading(empty, "Prepara tu primera empresa");
      empty.addView(
          text(
              "Esta cuenta todavía no tiene datos de empresa guardados. Empieza con el nombre de tu negocio; los demás datos pueden esperar.",
              15,
              MUTED));
      button(
          empty,
          "Preparar mi empresa",
          true,
          () -> NativeCompanyProfile.open(this, sales));
      return;
    }
    content.addView(text("Datos de la empresa activa. Los cambios de la web se consultan al actualizar.", 14, MUTED));
    companyFields(
        "Identificación",
        profile,
        new String[][] {{"name", "Nombre del negocio"}, {"rut", "RUT"}, {"giro", "Giro"}});
    companyFields(
        "Dirección y contacto",
        profile,
        new String[][] {
          {"address", "Dirección"},
          {"commune", "Comuna"},
          {"city", "Ciudad"},
          {"phone", "Teléfono"},
          {"email", "Correo"}
        });
    button(
        content,
        "Modificar datos de la empresa",
        true,
        () -> NativeCompanyProfile.open(this, sales));
    LinearLayout exports = NativeSimpleSupply.section(sales, content, "Exportaciones de consulta");
    exports.addView(
        text(
            "Consulta y filtra los registros guardados de esta empresa en un archivo Excel.",
            14,
            MUTED));
    button(exports, "Descargar negocio en Excel", false, this::downloadBusinessExcel);
    LinearLayout backups = NativeSimpleSupply.section(sales, content, "Respaldo de datos");
    backups.addView(
        text(
            "Guarda una copia de los datos en línea con imágenes, comprobantes y pedidos.",
            14,
            MUTED));
    button(backups, "Descargar respaldo de datos (JSON)", false, this::downloadBusinessBackup);
    annual.render(content);
    spreadsheetImport.render(content);
    continuity.render(content);
  }

  private void downloadBusinessBackup() {
    // The owner is captured at tap time; the supplier fetches fresh business data and every order
    // of that company, names the file after the profile and the current local date, and encodes
    // the backup.
    String owner = company;
    backupExport.prepare(
        owner,
        () -> {
          JSONObject current = sales.fresh(owner);
          JSONArray backupOrders =
              sales.call("GET", "/api/orders?export=all", null, owner)
                  .getJSONArray("orders");
          // getJSONObject throws when the fresh data has no profile, which fails the export
          // instead of writing a file without a name.
          JSONObject backupProfile = current.getJSONObject("profile");
          Instant instant = Instant.now();
          String fileName =
              "jalvilin-respaldo-"
                  + NativeDocumentExport.slug(sales, backupProfile)
                  + "-"
                  + instant.atZone(SalesMath.ZONE).toLocalDate()
                  + ".json";
          return new NativeDocumentExport.FileData(
              fileName, BusinessBackup.encode(current, owner, backupOrders, instant));
        });
  }

  private void downloadBusinessExcel() {
    // Se fija la empresa activa al tocar el botón; un cambio posterior no altera
    // la empresa preparada para exportación.
    String owner = company;
    businessExport.prepare(
        owner,
        () -> {
          // The workbook is written from the fresh state, its profile, all orders of the owner and
          // the current local date.
          JSONObject current = sales.fresh(owner);
          JSONObject profile = current.getJSONObject("profile");
          JSONArray businessOrders =
              sales.call("GET", "/api/orders?export=all", null, owner)
                  .getJSONArray("orders");
          LocalDate today = LocalDate.now(SalesMath.ZONE);
          String fileName =
              "jalvilin-negocio-" + NativeDocumentExport.slug(sales, profile) + "-" + today + ".xlsx";
          return new NativeDocumentExport.FileData(
              fileName,
              BusinessWorkbook.write(current.getJSONObject("state"), profile, businessOrders, today));
        });
  }

  /**
   * Saves confirmed by a module replace the business data and let the feedback invitation record
   * the confirmation before redrawing.
   */
  private void confirmedBusinessSave(JSONObject saved) {
    business = saved;
    feedbackInvite.confirmed(accountId, company, tab);
    render();
  }

  private void openFeedback(String section) {
    feedbackInvite.opened(accountId);
    // An empty section, as from settings, leaves feedbackReturn empty so back from Comentarios
    // goes to Configuración.
    feedbackReturn = section;
    // Con una sección de origen y sin borrador se inicia un comentario nuevo;
    // si hay borrador se conservan el texto y su identificador.
    if (!section.isEmpty() && draft.trim().isEmpty()) {
      feedbackSection = NativeFeedbackInvite.label(section);
      feedbackId = UUID.randomUUID().toString();
      problem = false;
    }
    navigate("Comentarios");
  }

  /**
   * Clears draft, section, return target and kind and draws a new identifier.
   */
  private void resetFeedback() {
    draft = "";
    feedbackSection = "";
    feedbackReturn = "";
    feedbackId = UUID.randomUUID().toString();
    problem = false;
  }

  private void feedback() {
    if (!feedbackSection.isEmpty()) {
      content.addView(text("Sobre " + feedbackSection, 14, BLUE));
    }
    content.addView(
        text(
            "Ayúdanos a mejorar JalviLin. No incluyas contraseñas ni datos sensibles de tus clientes.",
            16,
            MUTED));
    Spinner type = new Spinner(this);
    type.setAdapter(
        new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            new String[] {"Sugerir una mejora", "Informar un error"}));
    type.setSelection(problem ? 1 : 0);
    content.addView(type, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
    // Position 1 means reporting a problem; a change of kind draws a new identifier. If the
    // spinner reports its initial selection, the value already equals problem and the id is kept.
    type.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long item) {
            boolean value = position == 1;
            if (value != problem) feedbackId = UUID.randomUUID().toString();
            problem = value;
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });
    EditText message =
        field(
            content,
            "Tu comentario",
            draft,
            InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    message.setSingleLine(false);
    message.setMinLines(5);
    message.setGravity(Gravity.TOP);
    // Input is capped at 2800 characters; every actual text change draws a new identifier for the
    // next send.
    message.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2800)});
    watch(
        message,
        value -> {
          if (!draft.equals(value)) feedbackId = UUID.randomUUID().toString();
          draft = value;
        });
    content.addView(text("Se enviará tu comentario junto con la versión de JalviLin y Android a la administración.", 13, MUTED));
    button(
        content,
        "Enviar comentario",
        true,
        () -> {
          if (busy) return;
          // At least 10 characters after trimming are required before sending.
          if (draft.trim().length() < 10) {
            new AlertDialog.Builder(this)
                .setMessage("Escribe al menos 10 caracteres.")
                .setPositiveButton("Entendido", null)
                .show();
            return;
          }
          // Company, id, kind and section are captured now so edits made while the request runs do
          // not change what is sent; the message gets the app and Android version appended.
          String activeCompany = company;
          String activeFeedback = feedbackId;
          String outgoing = draft.trim() + "\n\nApp: 1.0.0-beta.83 · Android " + Build.VERSION.RELEASE;
          boolean activeProblem = problem;
          String page = feedbackSection.isEmpty() ? "Android beta" : "Android · " + feedbackSection;
          request(
              () -> api.request(
                  "POST",
                  "/api/feedback",
                  new JSONObject()
                      .put("id", activeFeedback)
                      .put("kind", activeProblem ? "problem" : "suggestion")
                      .put("section", page)
                      .put("message", outgoing),
                  activeCompany),
              response -> {
                // Tras el éxito la invitación deja de ser necesaria.
                feedbackInvite.sent(accountId);
                // Only a successful send clears the draft and section and draws a new id; a
                // failure keeps them for another try.
                draft = "";
                feedbackSection = "";
                feedbackId = UUID.randomUUID().toString();
                render();
                new AlertDialog.Builder(this)
                    .setTitle("Gracias por ayudarnos")
                    .setMessage("Comentario recibido. Referencia: " + response.optString("reference"))
                    .setPositiveButton("Listo", null)
                    .show();
              });
        });
    feedbackHistory.render(content);
  }

  private void logout() {
    new AlertDialog.Builder(this)
        .setTitle("Cerrar sesión")
        .setMessage("¿Quieres salir de JalviLin en este teléfono?")
        .setNegativeButton("Volver", null)
        .setPositiveButton(
            "Cerrar sesión",
            (ignored, value) -> request(
                () -> {
                  // Cookies are cleared only after the sign-out call returns; if it fails, the
                  // exception goes to handle() and the session is left as it is.
                  JSONObject result =
                      api.request("POST", "/api/auth/sign-out", new JSONObject(), null);
                  cookies.clear();
                  return result;
                },
                response -> {
                  // After sign-out the company and feedback are reset and the first tab is
                  // restored for the next sign-in.
                  company = "";
                  resetFeedback();
                  feedbackInvite.resetSession();
                  tab = "Inicio";
                  login("");
                }))
        .show();
  }

  /**
   * Makes icon-only buttons: the drawable is sized to 22dp, placed on the left, and padded 11dp on
   * both sides.
   */
  private static class IconButtons {
    static void icon(Button button, Drawable drawable) {
      int size = NativeStyle.dp(button.getContext(), 22);
      drawable.setBounds(0, 0, size, size);
      button.setPadding(
          NativeStyle.dp(button.getContext(), 11),
          0,
          NativeStyle.dp(button.getContext(), 11),
          0);
      button.setCompoundDrawables(drawable, null, null, null);
    }
  }
}
