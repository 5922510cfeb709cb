package com.elrelin.goapel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;

import stubs.ApiStandIn;

/** Base des tests : l'app telle qu'elle se joint, avec le réglage « api » pointé sur le remplaçant. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;
    ApiStandIn api;
    WebView web;
    private ActivityController<MainActivity> main;
    ServiceController<CallService> service;
    private int startId;

    @Before
    public void startApi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new ApiStandIn(0, Path.of("src/main/res/mipmap"));
        app.getSharedPreferences("goapel", Context.MODE_PRIVATE).edit().putString("api", base()).putString("session", "jeton").commit();
    }

    @After
    public void stopAll() {
        api.stop();
        if (service != null) service.destroy();
        CallService.callerName = CallService.callerCmk = null;
        CallService.callerPhoto = null;
        GoapelNativePlugin.page = null;
        GoapelNativePlugin.pending.clear();
        IncomingCallActivity.open.clear();
    }

    String base() { return "http://127.0.0.1:" + api.port(); }

    /**
     * Démarre MainActivity avec cette intention (ou la lui remet si elle tourne, elle est singleTop) ;
     * la page finit de charger ; rend son GoapelNative.
     */
    GoapelNativePlugin launch(Intent intent) {
        if (main != null) { main.newIntent(intent); return null; }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        web = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return (GoapelNativePlugin) shadowOf(web).getJavascriptInterface("GoapelNative");
    }

    /** L'utilisateur ferme l'app ; le service, lui, continue. */
    void closeApp() {
        main.pause().stop().destroy();
        main = null;
    }

    /** Comme le lanceur. */
    GoapelNativePlugin launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Comme le système : remet au service les intentions démarrées, le détruit quand il s'arrête. */
    void runServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(CallService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
            idle();
        }
        idle();
    }

    void idle() {
        ShadowLooper.idleMainLooper();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    }

    /** L'écran d'appel, ouvert par l'intention plein écran de la sonnerie. */
    IncomingCallActivity openScreen() {
        return Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(shown(CallService.NOTIF_ID).fullScreenIntent).getSavedIntent()).setup().get();
    }

    Notification shown(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Dernier événement goapelCallAction remis à la page. */
    String pageEvent() {
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
