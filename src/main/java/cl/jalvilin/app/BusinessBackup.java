/*
 * Builds a company backup as two-space-indented UTF-8 JSON. It holds a fixed format tag, the
 * export instant cut to milliseconds, the backend's profile and state, the email as companyId, and
 * the orders array. It throws JSONException if profile or state is missing.
 */
package cl.jalvilin.app;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BusinessBackup {
  static byte[] encode(JSONObject backend,String email,JSONArray orders,Instant exportedAt) throws JSONException {
    return new JSONObject()
        .put("format","amano-backup-v1")
        .put("exportedAt",exportedAt.truncatedTo(ChronoUnit.MILLIS).toString())
        .put("company",backend.getJSONObject("profile"))
        .put("companyId",email)
        .put("orders",orders)
        .put("data",backend.getJSONObject("state"))
        .toString(2).getBytes(StandardCharsets.UTF_8);
  }
}
