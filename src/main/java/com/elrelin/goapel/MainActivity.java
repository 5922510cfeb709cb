package com.elrelin.goapel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Écran principal : l'application web (réglage « api ») dans une WebView avec le pont
 * GoapelNativePlugin. Cible des notifications, qui lui passent l'action open / accept.
 */
public class MainActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Sans cette autorisation (Android 13+), aucune notification d'appel ne s'affiche.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new GoapelNativePlugin(this), GoapelNativePlugin.JS_NAME);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) { GoapelNativePlugin.pageLoaded(view); }
        });
        setContentView(web);
        web.loadUrl(getSharedPreferences("goapel", MODE_PRIVATE).getString("api", "https://app.example"));
        handleCallAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCallAction(intent);
    }

    @Override
    protected void onDestroy() {
        GoapelNativePlugin.pageGone(web);
        web.destroy();
        super.onDestroy();
    }

    /** accept : l'appel cesse de sonner et passe en connexion ; l'action remonte à la page. */
    private void handleCallAction(Intent intent) {
        String action = intent.getStringExtra(CallNotifier.EXTRA_ACTION);
        if (action == null) return;
        String callId = intent.getStringExtra(CallNotifier.EXTRA_CALL_ID);
        if ("accept".equals(action)) {
            CallNotifier.cancel(this, callId);
            CallService.send(this, CallService.ACTION_ANSWERED, callId, intent.getStringExtra(CallService.EXTRA_NAME));
        }
        GoapelNativePlugin.deliverCallAction(action, callId);
    }
}
