package com.elrelin.goapel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Santé de l'appareil vue par le service d'appel, gardée dans les préférences
 * « goapel_sante » : le dernier signalement d'erreur et l'appel en cours.
 * L'application web la lit en JSON par GoapelNativePlugin.
 */
final class DeviceHealth {

    private static final String PREFS = "goapel_sante";

    private DeviceHealth() {}

    /** Dernier signalement (type, détail, heure murale). */
    static void report(Context ctx, String kind, String detail) {
        prefs(ctx).edit()
                .putString("reportKind", kind)
                .putString("reportDetail", detail)
                .putLong("reportAt", System.currentTimeMillis())
                .apply();
    }

    /** Battement de l'appel en cours, toutes les 15 s (heure en temps écoulé depuis le démarrage). */
    static void markInCall(Context ctx, String callId, long startedAt) {
        prefs(ctx).edit()
                .putString("callId", callId)
                .putLong("callStartedAt", startedAt)
                .putLong("callHeartbeat", CallService.uptime())
                .apply();
    }

    static void markCallEnded(Context ctx) {
        prefs(ctx).edit().remove("callId").remove("callStartedAt").remove("callHeartbeat").apply();
    }

    /** Tout l'état gardé, plus « uptime » pour juger de la fraîcheur du battement. */
    static JSONObject json(Context ctx) throws Exception {
        return new JSONObject(prefs(ctx).getAll()).put("uptime", CallService.uptime());
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
