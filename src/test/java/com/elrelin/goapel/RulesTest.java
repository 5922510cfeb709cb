/*
 * Fixes the rules the call tasks depend on. These cover which ids passed to stop or stopRinging
 * end which call, and how repeated or overlapping rings are handled. They also cover what an
 * acknowledgement carries, which hosts get the session token, and how messages are keyed. Each
 * test uses the AppTest harness: page calls, then runServices(), then checks on CallService's
 * static fields, the notification and the server's requests.
 */
package com.elrelin.goapel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;

import java.util.List;

import stubs.ApiStandIn;

/** Les règles sur lesquelles reposent les tâches d'appel. */
public class RulesTest extends AppTest {

    @Test
    public void stopNeverEndsAnotherCall() {
        GoapelNativePlugin page = launch();
        page.ongoing("c1", "Alice");
        runServices();
        // A STOP for a different id leaves the current call running.
        page.stop("c2");
        runServices();
        assertEquals("c1", CallService.currentCallId);
        page.stop("c1");
        runServices();
        assertNull(service);
        // Service arrêté : un STOP n'en démarre pas un.
        page.stop("c1");
        // Once the service has stopped, a STOP starts no new service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopWithoutIdWaitsWhileRinging() {
        GoapelNativePlugin page = launch();
        page.ring("c1", "Alice", null, null, null);
        runServices();
        // A STOP without an id does not end a call that is still ringing.
        page.stop(null);
        runServices();
        assertEquals("c1", CallService.ringingCallId);
    }

    @Test
    public void anyStopEndsOutgoingPlaceholder() {
        GoapelNativePlugin page = launch();
        // An outgoing call without an id runs under the placeholder id "sortant", and a STOP with
        // any id ends it.
        page.ongoing(null, null);
        runServices();
        assertEquals("sortant", CallService.currentCallId);
        page.stop("c7");
        runServices();
        assertNull(service);
    }

    @Test
    public void stopRingingStopsOnlyTheRingingCall() {
        GoapelNativePlugin page = launch();
        page.ring("c1", "Alice", null, null, null);
        runServices();
        // stopRinging with another id is ignored, while a null id stops the ring and the service.
        page.stopRinging("c2");
        runServices();
        assertEquals("c1", CallService.ringingCallId);
        page.stopRinging(null);
        runServices();
        assertNull(service);
    }

    @Test
    public void secondRingOfSameCallOnlyAcksAgain() throws Exception {
        GoapelNativePlugin page = launch();
        page.ring("c1", "Alice", null, null, "a1");
        runServices();
        page.ring("c1", "Alice", null, null, "a2");
        // A repeated ring for the ringing call starts no service, but both acks ("a1" and "a2")
        // are posted.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, api.await("/api/calls/c1/ring-ack", 2).size());
    }

    @Test
    public void ringDuringConversationIsIgnored() {
        GoapelNativePlugin page = launch();
        page.ongoing("c1", "Alice");
        runServices();
        page.ring("c2", "Bob", null, null, null);
        runServices();
        assertEquals("c1", CallService.currentCallId);
        assertNull(CallService.ringingCallId);
        // The incoming ring is dropped, so the notification stays on the ongoing-call channel.
        assertEquals(CallService.CH_ONGOING, shown(CallService.NOTIF_ID).getChannelId());
    }

    @Test
    public void ackSendsHexOnlyAndNothingWithoutToken() throws Exception {
        GoapelNativePlugin page = launch();
        // An empty ack posts nothing.
        page.ring("c1", "Alice", null, null, "");
        runServices();
        page.ring("c2", "Bob", null, null, "{\"x\":\"12fa\"}");
        runServices();
        // Of the JSON passed as the ack, only "12fa" is sent.
        assertEquals("{\"ack\":\"12fa\",\"kind\":\"android\"}", api.await("/api/calls/c2/ring-ack", 1).get(0).body());
        // A count of 0 makes await() return at once with whatever has already arrived.
        assertTrue(api.await("/api/calls/c1/ring-ack", 0).isEmpty());
    }

    @Test
    public void sessionTokenGoesOnlyToApiOrigin() throws Exception {
        assertNotNull(CallService.fetchPhoto(app, "http://localhost:" + api.port() + "/ic_launcher.png"));
        assertNull(api.await("/ic_launcher.png", 1).get(0).auth());
        // A path the server does not have (404) gives null.
        assertNull(CallService.fetchPhoto(app, "/absente.png"));
    }

    @Test
    public void photoNeverShowsOnAnotherCall() throws Exception {
        GoapelNativePlugin page = launch();
        // Le remplaçant ne répond pas tant que le test tient sa liste : c2 sonne avant la photo de c1.
        synchronized (api.received) {
            // The lock delays the photo response until c2 is already ringing.
            page.ring("c1", "Alice", null, "/ic_launcher.png", null);
            runServices();
            page.ring("c2", "Bob", null, null, null);
            runServices();
        }
        List<ApiStandIn.Received> get = api.await("/ic_launcher.png", 1);
        assertEquals(1, get.size());
        // Gives the late c1 photo time to arrive, then checks that it shows neither on the screen
        // state nor on c2's notification.
        Thread.sleep(300);
        idle();
        assertNull(CallService.callerPhoto);
        assertNull(shown(CallService.NOTIF_ID).getLargeIcon());
    }

    @Test
    public void keylessMessagesAddUp() throws Exception {
        GoapelNativePlugin page = launch();
        page.showMessage(null, "Message", "un");
        // Messages without a key are keyed by the current time, so the pause gives the second
        // message its own key.
        Thread.sleep(2); // l'heure sert de clé
        page.showMessage(null, "Message", "deux");
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
