/*
 * Builds and posts notifications for incoming calls and for messages or announcements, on two
 * high-importance channels that ensureChannels creates on Android 8+ before each post. For a call,
 * showIncoming derives one notification id from the call id, and cancel derives the same id, so it
 * removes exactly that call's notification; the id also seeds the request codes of the call's four
 * PendingIntents. Tapping, the full-screen launch and "Répondre" reopen MainActivity with an
 * action extra and a call-id extra, while "Refuser" broadcasts REJECT to CallActionReceiver.
 * Message notifications open MainActivity without extras.
 */
package com.elrelin.goapel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notifications « appel » façon téléphone : icône de l'app, canal sonnerie haute
 * priorité (heads-up), plein écran et actions Répondre/Refuser sur la notification.
 * Contient aussi les canaux partagés (sonnerie/messages) et l'affichage des
 * notifications de message/annonce.
 */
public class CallNotifier {

    static final String CH_CALLS = "goapel_appels";       // sonnerie + heads-up (priorité haute)
    static final String CH_MESSAGES = "goapel_messages";  // son par défaut, priorité haute

    public static final String EXTRA_CALL_ID = "goapel_call_id";
    public static final String EXTRA_ACTION = "goapel_call_action";

    /** Crée les canaux de notification s'ils n'existent pas encore. */
    static void ensureChannels(Context ctx) {
        // Channels exist only from API 26; on older devices the priority, sound and vibration set
        // on each builder take their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Existing channels are left untouched, so changes to the sound or vibration here do
            // not reach devices where the channel was already created.
            if (nm.getNotificationChannel(CH_CALLS) == null) {
                NotificationChannel calls =
                        new NotificationChannel(CH_CALLS, "Appels entrants", NotificationManager.IMPORTANCE_HIGH);
                calls.setDescription("Sonnerie des appels GOAPEL");
                calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                calls.enableVibration(true);
                calls.setVibrationPattern(VIBRATION);
                calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                calls.setBypassDnd(false);
                nm.createNotificationChannel(calls);
            }
            if (nm.getNotificationChannel(CH_MESSAGES) == null) {
                NotificationChannel messages =
                        new NotificationChannel(CH_MESSAGES, "Messages et annonces", NotificationManager.IMPORTANCE_HIGH);
                messages.enableVibration(true);
                nm.createNotificationChannel(messages);
            }
        }
    }

    /**
     * Durations in milliseconds, alternating off and on: no delay, then three 900 ms buzzes
     * separated by 500 ms pauses.
     */
    static final long[] VIBRATION = { 0, 900, 500, 900, 500, 900 };

    /**
     * showIncoming and cancel both rely on this giving the same id for the same call, e.g. "42"
     * always hashes the string "call-42"; a null callId gives the hash of "call-null".
     */
    static int idFor(String callId) { return ("call-" + callId).hashCode(); }

    /** PendingIntent vers MainActivity avec l'action (open/accept) et l'id d'appel. */
    private static PendingIntent activityIntent(Context ctx, String action, String callId, int requestCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity at the top of its task, handing
        // it the new extras instead of stacking another instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_ACTION, action);
        i.putExtra(EXTRA_CALL_ID, callId);
        // Extras do not count when matching PendingIntents, so only a distinct request code keeps
        // "open" and "accept" apart; FLAG_UPDATE_CURRENT then refreshes the extras of a matching
        // one.
        return PendingIntent.getActivity(ctx, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showIncoming(Context ctx, String callId, String callerName) {
        ensureChannels(ctx);
        int id = idFor(callId);

        // Refuser : diffusion REJECT vers CallActionReceiver.
        Intent rejectI = new Intent(ctx, CallActionReceiver.class);
        rejectI.setAction(CallActionReceiver.ACTION_REJECT);
        rejectI.putExtra(EXTRA_CALL_ID, callId);
        // Request codes id, id+1, id+2 and id+3 separate the content, accept, reject and
        // full-screen intents of one call.
        PendingIntent rejectPi = PendingIntent.getBroadcast(ctx, id + 2, rejectI,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The 45000 ms timeout removes the notification, and so its ringing, if the call is
        // neither answered nor refused by then.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CH_CALLS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Appel GOAPEL entrant")
                .setContentText(callerName != null ? callerName : "Appel entrant")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(45000)
                .setVibrate(VIBRATION)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setContentIntent(activityIntent(ctx, "open", callId, id))
                // Heads-up + plein écran quand l'écran est éteint / l'app en arrière-plan.
                .setFullScreenIntent(activityIntent(ctx, "open", callId, id + 3), true)
                .addAction(0, "Refuser", rejectPi)
                .addAction(0, "Répondre", activityIntent(ctx, "accept", callId, id + 1));

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_INSISTENT; // la sonnerie se répète jusqu'à ouverture ou annulation.

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    public static void cancel(Context ctx, String callId) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(idFor(callId));
    }

    /** Notification locale simple pour les messages et annonces. */
    public static void showMessage(Context ctx, String key, String title, String body) {
        ensureChannels(ctx);
        Intent launch = new Intent(ctx, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Hashing the key gives each message key its own PendingIntent; all messages without a key
        // share the request code of "msg".
        PendingIntent pi = PendingIntent.getActivity(ctx, (key != null ? key : "msg").hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CH_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title != null ? title : "GOAPEL")
                .setContentText(body != null ? body : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A repeated key replaces the earlier notification in place; without a key the current
        // time in milliseconds gives each message a new id.
        int id = (key != null ? key : String.valueOf(System.currentTimeMillis())).hashCode();
        nm.notify(id, builder.build());
    }
}
