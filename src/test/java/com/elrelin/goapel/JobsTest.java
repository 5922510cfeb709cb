/*
 * Runs each call task end to end through the real MainActivity, bridge, service and notifications
 * from AppTest, with the local API server recording what the app posts. Each test gets the page
 * bridge from launch(), feeds the started service intents to CallService with runServices(), then
 * checks the notification, the incoming screen, the last script the WebView ran, the health JSON
 * or the requests received. Ring and heartbeat timers fire by moving the main looper's time
 * forward with idleFor. The photo tests also wait in real time while the photo is fetched over
 * HTTP.
 */
package com.elrelin.goapel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import stubs.ApiStandIn;

/** Un test court par tâche de l'app, à travers l'app telle qu'elle se joint. */
public class JobsTest extends AppTest {

    @Test
    public void launcherShowsWebAppWithPlugin() {
        assertNotNull(launch());
        // AppTest stored base() as "api" before MainActivity read the preferences, so this is the
        // URL it loads.
        assertEquals(base(), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pageStoresApiAndSession() {
        // Overwrites the "api" and "session" values that AppTest stored.
        launch().setSession("https://autre.example", "s2");
        assertEquals("https://autre.example", app.getSharedPreferences("goapel", Context.MODE_PRIVATE).getString("api", null));
        assertEquals("s2", app.getSharedPreferences("goapel", Context.MODE_PRIVATE).getString("session", null));
    }

    @Test
    public void ringFromPageRingsAcksAndTimesOut() throws Exception {
        launch().ring("c1", "Alice", "CMK1", null, "ab12");
        // The ring only reaches the service once runServices() hands it the started intent.
        runServices();
        Notification n = shown(CallService.NOTIF_ID);
        assertEquals(CallService.CH_RING, n.getChannelId());
        // The two actions are reject at index 0 and answer at index 1; the tests below send them
        // by index.
        assertEquals(2, n.actions.length);
        assertNotNull(n.fullScreenIntent);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The ack is posted with the session, and the body must match this exact JSON.
        assertEquals("{\"ack\":\"ab12\",\"kind\":\"android\"}", api.await("/api/calls/c1/ring-ack", 1).get(0).body());
        // Moves main-looper time forward by the ring timeout. The idle() that follows destroys the
        // service once it has stopped itself, so service becomes null.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(CallService.RING_TIMEOUT_MS));
        idle();
        assertNull(service);
        assertNull(shown(CallService.NOTIF_ID));
    }

    @Test
    public void refusedServiceStillRingsAndIsReported() throws Exception {
        // getApplicationContext() returns the wrapper itself because the plugin's constructor
        // keeps the application context. Without this, the plugin would use the real app and the
        // service would start normally.
        Context refusing = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            // The failed start makes ring() fall back to CallNotifier.showIncoming.
            @Override public android.content.ComponentName startForegroundService(Intent i) {
                throw new IllegalStateException("refusé");
            }
        };
        new GoapelNativePlugin(refusing).ring("c1", "Alice", null, null, null);
        // The fallback notification uses the per-call id from idFor, not NOTIF_ID.
        assertNotNull(shown(CallNotifier.idFor("c1")));
        // The report is read through a bridge on the real app, since the wrapper passes preference
        // lookups on to app.
        JSONObject health = new JSONObject(launch().health());
        assertEquals("ring_error", health.getString("reportKind"));
        assertTrue(health.getString("reportDetail").contains("refusé"));
    }

    @Test
    public void photoShowsOnNotificationAndScreenOnceLoaded() throws Exception {
        Activity screen;
        // Le remplaçant ne répond pas tant que le test tient sa liste : l'écran s'ouvre avant la photo.
        synchronized (api.received) {
            launch().ring("c1", "Alice", null, "/ic_launcher.png", null);
            runServices();
            screen = openScreen();
            assertEquals(View.GONE, screen.findViewById(R.id.photo).getVisibility());
        }
        ApiStandIn.Received get = api.await("/ic_launcher.png", 1).get(0);
        // A relative photo path is resolved against the API base, so the session token goes with
        // it.
        assertEquals("Bearer jeton", get.auth());
        // Polls for at most 50 × 20 ms = 1 s. idle() runs the work posted to the main thread once
        // the photo arrives.
        for (int i = 0; i < 50 && CallService.callerPhoto == null; i++) { Thread.sleep(20); idle(); }
        assertNotNull(shown(CallService.NOTIF_ID).getLargeIcon());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.photo).getVisibility());
    }

    @Test
    public void incomingScreenShowsCallerAndAnswers() {
        launch().ring("c1", "Alice", "CMK1", null, null);
        runServices();
        Activity screen = openScreen();
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.nom)).getText().toString());
        assertEquals("CMK1", ((TextView) screen.findViewById(R.id.cmk)).getText().toString());
        // Répondre starts CallService.answerIntent and closes the screen.
        screen.findViewById(R.id.repondre).performClick();
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals("accept", answer.getStringExtra(CallNotifier.EXTRA_ACTION));
        // MainActivity is still running, so launch() delivers the intent through onNewIntent.
        // handleCallAction then sends ACTION_ANSWERED to the service.
        launch(answer);
        runServices();
        assertNull(CallService.ringingCallId);
        assertEquals("c1", CallService.currentCallId);
    }

    @Test
    public void answerFromNotificationConnectsAndTellsPage() throws Exception {
        launch().ring("c1", null, null, null, null);
        runServices();
        // Destroying MainActivity calls pageGone, so the accept event can only reach the page
        // loaded by the next launch.
        closeApp();
        // Index 1 is answer; its pending intent starts MainActivity with action "accept".
        shown(CallService.NOTIF_ID).actions[1].actionIntent.send();
        launch(shadowOf(app).getNextStartedActivity());
        runServices();
        assertNull(CallService.ringingCallId);
        // The answered call shows this connecting text on the same notification id.
        assertEquals("Connexion à l’appel…", shown(CallService.NOTIF_ID).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(pageEvent().contains("{\"action\":\"accept\",\"callId\":\"c1\"}"));
        // Le délai de sonnerie ne coupe pas l'appel répondu.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(CallService.RING_TIMEOUT_MS));
        // Even after the ring timeout has passed, the answered call keeps its id and its
        // notification.
        idle();
        assertEquals("c1", CallService.currentCallId);
        assertNotNull(shown(CallService.NOTIF_ID));
    }

    @Test
    public void ongoingCallHoldsLocksAndBeats() throws Exception {
        GoapelNativePlugin page = launch();
        page.ongoing("c1", "Alice");
        runServices();
        Notification n = shown(CallService.NOTIF_ID);
        assertEquals(CallService.CH_ONGOING, n.getChannelId());
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // An ongoing call holds a CPU wake lock and exactly one Wi-Fi lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        JSONObject health = new JSONObject(page.health());
        assertEquals("c1", health.getString("callId"));
        // The call start time is saved in DeviceHealth as soon as the call starts.
        assertTrue(health.getLong("callStartedAt") > 0);
        long beat = health.getLong("callHeartbeat");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The 15-second heartbeat stores the new uptime, so a beat at 1000 is expected to read
        // 16000.
        assertEquals(beat + 15_000, new JSONObject(page.health()).getLong("callHeartbeat"));
    }

    @Test
    public void hangupTellsPageAndEndsCall() throws Exception {
        GoapelNativePlugin page = launch();
        page.ongoing("c1", "Alice");
        runServices();
        // The lock is kept now because a later getLatestWakeLock() could return another lock.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        // On the ongoing notification, index 0 is hang up.
        shown(CallService.NOTIF_ID).actions[0].actionIntent.send();
        // pageEvent() idles first so the runnable posted by deliverCallAction runs.
        assertTrue(pageEvent().contains("{\"action\":\"hangup\",\"callId\":\"c1\"}"));
        runServices();
        assertNull(service);
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        // Ending the call removes callId, callStartedAt and callHeartbeat from the health
        // preferences.
        assertFalse(new JSONObject(page.health()).has("callId"));
    }

    @Test
    public void rejectFromNotificationPostsWithSession() throws Exception {
        launch().ring("c1", "Alice", null, null, null);
        runServices();
        // On the ringing notification, index 0 is reject: the page is told and the reject is
        // posted with the session token.
        shown(CallService.NOTIF_ID).actions[0].actionIntent.send();
        assertTrue(pageEvent().contains("{\"action\":\"reject\",\"callId\":\"c1\"}"));
        assertEquals("Bearer jeton", api.await("/api/calls/c1/reject", 1).get(0).auth());
        runServices();
        assertNull(service);
        assertNull(shown(CallService.NOTIF_ID));
    }

    @Test
    public void refuserOnScreenRejects() throws Exception {
        launch().ring("c1", "Alice", null, null, null);
        runServices();
        Activity screen = openScreen();
        // Refuser rejects in the background through CallActionReceiver, the same way the
        // notification action does.
        screen.findViewById(R.id.refuser).performClick();
        assertTrue(pageEvent().contains("{\"action\":\"reject\",\"callId\":\"c1\"}"));
        assertEquals("Bearer jeton", api.await("/api/calls/c1/reject", 1).get(0).auth());
    }

    @Test
    public void stopFromPageEndsRinging() {
        GoapelNativePlugin page = launch();
        page.ring("c1", "Alice", null, null, null);
        runServices();
        Activity screen = openScreen();
        page.stop("c1");
        runServices();
        // Stopping the call closes every open incoming screen.
        assertTrue(screen.isFinishing());
        assertNull(service);
        assertNull(CallService.currentCallId);
    }

    @Test
    public void simpleIncomingNotificationHasActionsAndCancels() {
        // Called directly, with no service; this is the fallback path used by ring().
        CallNotifier.showIncoming(app, "c9", "Bob");
        Notification n = shown(CallNotifier.idFor("c9"));
        assertEquals("Refuser", n.actions[0].title.toString());
        assertEquals("Répondre", n.actions[1].title.toString());
        // The simple notification removes itself after 45000 ms.
        assertEquals(45000, n.getTimeoutAfter());
        CallNotifier.cancel(app, "c9");
        assertNull(shown(CallNotifier.idFor("c9")));
    }

    @Test
    public void messagesFromPage() {
        GoapelNativePlugin page = launch();
        page.showMessage("annonce", "Annonce", "un");
        page.showMessage("annonce", "Annonce", "deux");
        // The id is the key's hashCode, so the second message replaces the first and only one
        // notification remains.
        assertEquals("deux", shown("annonce".hashCode()).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
    }
}
