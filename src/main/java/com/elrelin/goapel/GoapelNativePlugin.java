package com.elrelin.goapel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pont entre l'application web (WebView de MainActivity, objet JavaScript « GoapelNative »)
 * et le code natif d'appel. Les actions d'appel (accept, open, hangup, reject) remontent à la
 * page par l'événement DOM « goapelCallAction ».
 */
public class GoapelNativePlugin {

    static final String JS_NAME = "GoapelNative";

    private static final Handler main = new Handler(Looper.getMainLooper());
    // Page chargée (null tant qu'aucune n'a fini de charger) et actions en attente de celle-ci ;
    // lues et écrites sur le fil principal seulement.
    static WebView page;
    static final List<String> pending = new ArrayList<>();

    private final Context ctx;

    GoapelNativePlugin(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /** Transmet une action d'appel à la page, ou la garde jusqu'à ce qu'une page ait chargé. */
    public static void deliverCallAction(String action, String callId) {
        String script;
        try {
            JSONObject detail = new JSONObject().put("action", action).put("callId", callId == null ? JSONObject.NULL : callId);
            script = "window.dispatchEvent(new CustomEvent('goapelCallAction',{detail:" + detail + "}));";
        } catch (Exception e) { return; }
        main.post(() -> {
            if (page == null) pending.add(script);
            else page.evaluateJavascript(script, null);
        });
    }

    /** La page a fini de charger : les actions en attente lui sont remises. */
    static void pageLoaded(WebView web) {
        page = web;
        for (String script : pending) web.evaluateJavascript(script, null);
        pending.clear();
    }

    static void pageGone(WebView web) {
        if (page == web) page = null;
    }

    /** POST JSON vers l'API avec le jeton de session, sur le fil de l'appelant ; ne lève jamais. */
    static void postWithSession(Context ctx, String path, String json) {
        HttpURLConnection c = null;
        try {
            SharedPreferences sp = ctx.getSharedPreferences("goapel", Context.MODE_PRIVATE);
            c = (HttpURLConnection) new URL(sp.getString("api", "https://app.example") + path).openConnection();
            c.setRequestMethod("POST"); c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
            String tok = sp.getString("session", null);
            if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
        } catch (Exception ignored) {}
        finally { if (c != null) c.disconnect(); }
    }

    // --- Méthodes appelées par la page

    /** Base de l'API et jeton de session, lus par sendRingAck, fetchPhoto et postWithSession. */
    @JavascriptInterface
    public void setSession(String api, String session) {
        ctx.getSharedPreferences("goapel", Context.MODE_PRIVATE).edit()
                .putString("api", api).putString("session", session).apply();
    }

    /** Appel entrant ; si le service ne démarre pas, l'appel sonne quand même par la notification simple. */
    @JavascriptInterface
    public void ring(String callId, String name, String cmk, String photo, String ack) {
        if (!CallService.startRinging(ctx, callId, name, cmk, photo, ack)) CallNotifier.showIncoming(ctx, callId, name);
    }

    @JavascriptInterface
    public void answered(String callId, String name) { CallService.send(ctx, CallService.ACTION_ANSWERED, callId, name); }

    @JavascriptInterface
    public void ongoing(String callId, String name) { CallService.send(ctx, CallService.ACTION_ONGOING, callId, name); }

    @JavascriptInterface
    public void stop(String callId) { CallService.send(ctx, CallService.ACTION_STOP, callId, null); }

    @JavascriptInterface
    public void stopRinging(String callId) {
        CallNotifier.cancel(ctx, callId);
        CallService.stopRinging(ctx, callId);
    }

    @JavascriptInterface
    public void showMessage(String key, String title, String body) { CallNotifier.showMessage(ctx, key, title, body); }

    /** Santé de l'appareil (DeviceHealth) en JSON. */
    @JavascriptInterface
    public String health() {
        try { return DeviceHealth.json(ctx).toString(); }
        catch (Exception e) { return "{}"; }
    }
}
