package com.elrelin.goapel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gère les actions de la notification (Refuser). "Répondre" ouvre directement l'appel.
 *   - HANGUP : on transmet "hangup" au plugin puis on arrête le service d'appel.
 *   - REJECT : pendant la sonnerie → POST /api/calls/{id}/reject pour prévenir l'appelant.
 */
public class CallActionReceiver extends BroadcastReceiver {

    static final String ACTION_HANGUP = "com.elrelin.goapel.HANGUP";
    static final String ACTION_REJECT = "com.elrelin.goapel.REJECT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hangup passes callId through even when it is null. Reject is ignored without an id.
        String callId = intent.getStringExtra(CallNotifier.EXTRA_CALL_ID);
        String action = intent.getAction();

        if (ACTION_HANGUP.equals(action)) {
            GoapelNativePlugin.deliverCallAction("hangup", callId);
            CallService.send(context, CallService.ACTION_STOP, callId, null);
            return;
        }

        // REJECT
        if (callId == null) return;
        // goAsync keeps the broadcast alive after onReceive returns. The finally block below calls
        // finish even when the POST throws, so the result is always released.
        rejectInBackground(context.getApplicationContext(), callId, goAsync());
    }

    /** Refus (reject) d'un appel, sans PendingResult à terminer. */
    static void rejectInBackground(final Context appCtx, final String callId) {
        rejectInBackground(appCtx, callId, null);
    }

    static void rejectInBackground(final Context appCtx, final String callId,
                                   final PendingResult pending) {
        // The notification and ringing are stopped before the request is sent, so the phone goes
        // quiet even if the network call fails or hangs.
        CallNotifier.cancel(appCtx, callId);
        CallService.stopRinging(appCtx, callId);
        GoapelNativePlugin.deliverCallAction("reject", callId);
        // onReceive runs on the main thread, so the network call runs on its own thread.
        new Thread(() -> {
            try {
                GoapelNativePlugin.postWithSession(appCtx, "/api/calls/" + callId + "/reject", "{}");
            } finally {
                if (pending != null) pending.finish();
            }
        }).start();
    }
}
