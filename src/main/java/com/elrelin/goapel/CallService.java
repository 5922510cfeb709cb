/*
 * Runs the call lifecycle as a foreground service: static helpers turn requests into intents, and
 * onStartCommand dispatches their actions to onRing, onAnswered, onOngoing or stopAll. Static
 * volatile fields hold the ringing and current call ids and caller details, which other components
 * and the notification builders read. Ringing plays ringtone and vibration, shows a full-screen
 * notification and arms a 50 s timeout; answering or going ongoing releases ringing, swaps to the
 * ongoing notification and takes CPU, Wi-Fi and proximity locks with a 15 s heartbeat. stopAll is
 * the single teardown, and photo downloads and ring acks run on background threads.
 */
package com.elrelin.goapel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Service au premier plan de l’appel : sonnerie et écran d’appel entrant,
 * puis notification et verrous (CPU, Wi-Fi, proximité) pendant l’appel actif.
 * Toutes les commandes sont enveloppées dans un try/catch générique avec un
 * signalement santé.
 */
public class CallService extends Service {

  // --- État partagé
  static volatile String currentCallId;     // appel en cours (sonnerie OU en ligne)
  static volatile String callerName;
  static volatile String callerCmk;
  static volatile Bitmap callerPhoto;
  /**
   * Set in onRing and cleared by releaseRinging and onDestroy; while it is non-null, currentCallId
   * refers to a call that is still ringing rather than one in conversation.
   */
  static volatile String ringingCallId;     // l’appel qui sonne encore dans l’écran d’appel
  /**
   * True from onCreate to onDestroy; send relies on it to skip a STOP when no instance exists.
   */
  static volatile boolean running;

  /**
   * onStartCommand dispatches on these four actions; a missing or unknown action tears the service
   * down.
   */
  static final String ACTION_RING = "com.elrelin.goapel.RING";
  static final String ACTION_ANSWERED = "com.elrelin.goapel.ANSWERED";
  static final String ACTION_ONGOING = "com.elrelin.goapel.ONGOING";
  static final String ACTION_STOP = "com.elrelin.goapel.STOP";

  // Extras des intentions du service
  static final String EXTRA_NAME = "goapel_caller_name";
  static final String EXTRA_CMK = "goapel_caller_cmk";
  static final String EXTRA_PHOTO = "goapel_caller_photo";
  /**
   * Token forwarded to sendRingAck after the RING command is handled.
   */
  static final String EXTRA_ACK = "goapel_ring_ack";

  /**
   * Both the incoming and the ongoing notification use this id, so startForeground with either one
   * replaces the other, and loadPhoto's notify updates the same slot.
   */
  static final int NOTIF_ID = 7041;
  // Arrêt local de la sonnerie si personne ne répond.
  static final long RING_TIMEOUT_MS = 50_000L;

  /**
   * Both channels are created in ensureChannels; CH_RING is high importance but silent because the
   * service plays the ringtone itself.
   */
  static final String CH_RING = "goapel_sonnerie";
  static final String CH_ONGOING = "goapel_appel_en_cours";

  /**
   * Every timer (ringTimeout, replayRing, heartbeat) and every photo callback runs on the main
   * looper, the same thread as onStartCommand, so they never change call state concurrently with a
   * command.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Posted by onRing and removed by releaseRinging or stopAll, so it only fires when a ring has
   * gone unanswered for RING_TIMEOUT_MS.
   */
  private final Runnable ringTimeout = () -> stopAll("timeout");
  private Ringtone ringtone;
  private Vibrator vibrator;
  private PowerManager.WakeLock cpuLock;
  private PowerManager.WakeLock proximityLock;
  private WifiManager.WifiLock wifiLock;
  /**
   * Wall-clock start of the first ONGOING command; 0 means not yet in conversation, and stopAll
   * resets it.
   */
  private long callStartedAt;

  /**
   * Démarre la sonnerie d’un appel entrant. Retourne false si le service
   * n’a pas pu être démarré (erreur signalée).
   */
  static boolean startRinging(Context ctx, String callId, String name, String cmk, String photo) {
    // With a null ack, sendRingAck returns at once, so nothing is posted to the server.
    return startRinging(ctx, callId, name, cmk, photo, null);
  }

  static boolean startRinging(Context ctx, String callId, String name, String cmk, String photo, String ack) {
    // Without an id there is nothing to ring or acknowledge.
    if (callId == null) return false;
    // Appel déjà connu : un seul écran et une seule boucle de sonnerie par
    // appel, on renvoie seulement l’accusé.
    if (callId.equals(ringingCallId) || callId.equals(currentCallId)) {
      // A repeated push for a known call still gets its ack, sent straight from the caller's
      // context without touching the service.
      sendRingAck(ctx, callId, ack);
      return true;
    }
    // The intent carries every detail because the service may be created fresh to handle it.
    Intent i = new Intent(ctx, CallService.class).setAction(ACTION_RING)
      .putExtra(CallNotifier.EXTRA_CALL_ID, callId)
      .putExtra(EXTRA_NAME, name).putExtra(EXTRA_CMK, cmk).putExtra(EXTRA_PHOTO, photo)
      .putExtra(EXTRA_ACK, ack);
    // startForegroundService obliges the service to call startForeground soon; each RING path in
    // onRing does so before anything else.
    try { ContextCompat.startForegroundService(ctx, i); return true; }
    catch (Exception e) {
      // Démarrage du service refusé : on signale le motif.
      DeviceHealth.report(ctx, "ring_error", e.toString()); return false;
    }
  }

  /** Commande ANSWERED / ONGOING / STOP. */
  static void send(Context ctx, String action, String callId, String name) {
    Intent i = new Intent(ctx, CallService.class).setAction(action)
      .putExtra(CallNotifier.EXTRA_CALL_ID, callId)
      .putExtra(EXTRA_NAME, name);
    try {
      // STOP goes through startService, so it carries no startForeground obligation.
      if (ACTION_STOP.equals(action)) {
        // Pas de service au premier plan juste pour un STOP si le service ne tourne pas.
        if (running) ctx.startService(i);
        return;
      }
      // ANSWERED and ONGOING both end in foreground(), which satisfies the startForegroundService
      // contract.
      ContextCompat.startForegroundService(ctx, i);
    }
    catch (Exception e) { DeviceHealth.report(ctx, "service_error", action + " " + e); }
  }

  static void stopRinging(Context ctx, String callId) {
    // A null id stops whatever is ringing; another id only matches the ringing call, e.g. ringing
    // "A" with stopRinging(ctx, "B") does nothing.
    if (ringingCallId == null || (callId != null && !callId.equals(ringingCallId))) return;
    // Passing ringingCallId makes onStartCommand's shouldStop test match through
    // equals(ringingCallId).
    send(ctx, ACTION_STOP, ringingCallId, null);
  }

  /** Accusé de sonnerie envoyé au serveur. */
  static void sendRingAck(Context ctx, String callId, String token) {
    // An empty or missing token means the server asked for no ack.
    if (callId == null || token == null || token.isEmpty()) return;
    // The base URL is read on the calling thread, before the network thread starts.
    String api = ctx.getSharedPreferences("goapel", MODE_PRIVATE).getString("api", "https://app.example");
    // Network I/O cannot run on the main thread, so each ack gets its own thread; failures are
    // swallowed and never retried.
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(api + "/api/calls/" + callId + "/ring-ack").openConnection();
        c.setRequestMethod("POST"); c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
          // Seuls les caractères hexadécimaux du jeton sont envoyés.
          String clean = token.replaceAll("[^0-9a-f]", "");
          out.write(("{\"ack\":\"" + clean + "\",\"kind\":\"android\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status forces the request to complete; the code itself is not checked.
        c.getResponseCode();
      } catch (Exception ignored) {}
      finally { if (c != null) c.disconnect(); }
    }).start();
  }

  @Override public void onCreate() {
    // Channels must exist before the first startForeground in any command.
    super.onCreate(); running = true; ensureChannels(this);
  }

  @Override public int onStartCommand(Intent in, int flags, int start) {
    // Toute exception est attrapée, signalée, et le service s’arrête.
    String action = in == null ? null : in.getAction();
    // Both values stay null for a null intent, which falls into the final else branch.
    String callId = in == null ? null : in.getStringExtra(CallNotifier.EXTRA_CALL_ID);
    try {
      if (ACTION_RING.equals(action)) {
        // The ack is sent even when onRing ignores the ring because a conversation is active.
        onRing(callId, in.getStringExtra(EXTRA_NAME),
          in.getStringExtra(EXTRA_CMK), in.getStringExtra(EXTRA_PHOTO));
        sendRingAck(this, callId, in.getStringExtra(EXTRA_ACK));
      }
      else if (ACTION_ANSWERED.equals(action)) onAnswered(callId);
      else if (ACTION_ONGOING.equals(action)) onOngoing(callId, in.getStringExtra(EXTRA_NAME));
      else if (ACTION_STOP.equals(action)) {
        // Un STOP ne doit pas tuer un autre appel actif.
        boolean shouldStop = callId == null ? ringingCallId == null :
          callId.equals(ringingCallId) || callId.equals(currentCallId)
            || currentCallId == null || "sortant".equals(currentCallId);
        // Example: in call "A" with nothing ringing, a STOP for "B" fails every test and is
        // ignored; a STOP with a null id only stops when nothing rings; the "sortant" placeholder
        // lets any STOP with an id end it.
        if (shouldStop) stopAll("stop");
      }
      else {
        // Redémarrage sans intention connue : on liquide l’état orphelin.
        foreground(buildOngoing("GOAPEL"), false); stopAll("restart");
      }
    } catch (Exception e) {
      // On libère AUSSI proprement que possible si on est dans un état corrompu
      DeviceHealth.report(this, "service_error", String.valueOf(e));
      // Any exception still tears everything down, so no lock or notification outlives a failed
      // command.
      stopAll("error");
    }
    // The system will not recreate the service after killing it, so stale call state is not
    // revived.
    return START_NOT_STICKY;
  }

  private void onRing(String callId, String name, String cmk, String photo) {
    // Even a rejected ring calls foreground first, because the intent arrived through
    // startForegroundService.
    if (callId == null) { foreground(buildOngoing("GOAPEL"), false); stopAll("no_call"); return; }
    // Une conversation active est prioritaire : ce nouvel appel est ignoré.
    if (currentCallId != null && ringingCallId == null) return;
    // Stops the previous ringtone and vibration, cancels its notification and removes its pending
    // timeout.
    releaseRinging();
    // Both ids start equal; answering or going ongoing clears only ringingCallId.
    ringingCallId = callId; currentCallId = callId;
    // The previous caller's photo is dropped at once; loadPhoto may fill it in later.
    callerName = name; callerCmk = cmk; callerPhoto = null;
    foreground(buildIncoming(), false);
    startRingtone();
    // 55 s covers the 50 s ring timeout with margin.
    acquireCpu(55_000);
    // A new ring restarts the 50 s countdown instead of keeping the previous call's: releaseRinging
    // above has removed that one.
    main.postDelayed(ringTimeout, RING_TIMEOUT_MS);
    if (photo != null && !photo.isEmpty()) loadPhoto(callId, photo);
  }

  private void onAnswered(String callId) {
    // A null id keeps the current call id.
    if (callId != null) currentCallId = callId;
    releaseRinging();
    IncomingCallActivity.closeAll();      // ferme l’écran de sonnerie
    foreground(buildOngoing(callerName == null ? "Connexion à l’appel…" : callerName), false);
    // Ten minutes covers connecting; onOngoing later calls acquire again with four hours, which
    // replaces this timeout on the same lock.
    acquireCpu(10 * 60_000);
  }

  private void onOngoing(String callId, String name) {
    if (callId != null) currentCallId = callId;
    // Placeholder for an ongoing call that arrives with no id and none already known.
    if (currentCallId == null) currentCallId = "sortant";
    if (name != null && !name.isEmpty()) callerName = name;
    releaseRinging();
    IncomingCallActivity.closeAll();
    // Only the first ONGOING sets the start, so repeated ONGOING commands keep the chronometer
    // running from the same moment.
    if (callStartedAt == 0) callStartedAt = System.currentTimeMillis();
    // inCall true asks foreground() for the microphone type as well.
    foreground(buildOngoing(callerName == null ? "Appel GOAPEL" : callerName), true);
    acquireCpu(4 * 60 * 60_000);
    acquireWifi();
    acquireProximity();
    // Removing first keeps repeated ONGOING commands from running two heartbeat loops.
    main.removeCallbacks(heartbeat);
    main.post(heartbeat);
  }

  /** Signale périodiquement l’appel en cours. */
  private final Runnable heartbeat = new Runnable() {
    @Override public void run() {
      // The loop ends by not rescheduling once no call is active or a call is ringing again.
      if (currentCallId == null || ringingCallId != null) return;
      DeviceHealth.markInCall(CallService.this, currentCallId, callStartedAt);
      main.postDelayed(this, 15_000);
    }
  };

  // --- Arrêt unifié : libère, retire la notification, s’arrête soi-même
  private void stopAll(String reason) {
    // Timers go first so none of them re-enters state that is being cleared below.
    main.removeCallbacks(ringTimeout);
    main.removeCallbacks(heartbeat);
    releaseRinging(); releaseLocks();
    IncomingCallActivity.closeAll();
    // Call end is reported before the id is cleared, and only if a call existed.
    if (currentCallId != null) DeviceHealth.markCallEnded(this);
    currentCallId = null; callerName = null; callerCmk = null; callerPhoto = null;
    callStartedAt = 0;
    try {
      // Removing the notification before stopSelf ensures it does not linger after the service
      // stops.
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    } catch (Exception ignored) {}
    stopSelf();
  }

  @Override public void onDestroy() {
    // A null token removes every pending runnable, including photo updates still queued.
    main.removeCallbacksAndMessages(null);
    releaseRinging(); releaseLocks();
    // The static fields outlive the instance, so they are cleared here for the next start.
    running = false; ringingCallId = null; currentCallId = null;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private void foreground(Notification n, boolean inCall) {
    // Below Android 10 no service type is passed.
    int type = 0;
    // Example: an ongoing call on Android 11+ gives PHONE_CALL|MICROPHONE; ringing, or any call on
    // Android 10, gives PHONE_CALL alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      type = (inCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    try { ServiceCompat.startForeground(this, NOTIF_ID, n, type); }
    catch (Exception e) {
      // The retry drops the microphone type; if it also throws, the exception reaches
      // onStartCommand's catch and stopAll runs.
      DeviceHealth.report(this, "foreground_error", String.valueOf(e));
      ServiceCompat.startForeground(this, NOTIF_ID, n,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL : 0);
    }
  }

  // --- Sonnerie + vibreur (jamais bloquant)
  private void startRingtone() {
    // Respect du mode de sonnerie : la sonnerie seulement en mode normal,
    // le vibreur sauf en mode silencieux.
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // A missing AudioManager is treated as normal mode, so the phone still rings.
    int ringerMode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
      try {
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
          ringtone.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
          // setLooping exists from Android 9, so earlier versions fall back to replayRing.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
          ringtone.play();
          // Avant Android 9, pas de boucle : on relance la sonnerie toutes les 2 s
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) main.postDelayed(replayRing, 2000);
        }
      } catch (Exception e) { ringtone = null; }
    }
    // Vibration happens in both normal and vibrate modes, even if the ringtone failed above.
    if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
      vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (vibrator != null && vibrator.hasVibrator()) {
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          vibrator.vibrate(VibrationEffect.createWaveform(CallNotifier.VIBRATION, 1), attributes);
        else vibrator.vibrate(CallNotifier.VIBRATION, 1, attributes);
      }
    }
  }

  /**
   * Keeps rescheduling every 2 s until the ringtone or ringingCallId is cleared; releaseRinging
   * also removes it.
   */
  private final Runnable replayRing = new Runnable() {
    @Override public void run() {
      if (ringtone != null && ringingCallId != null) {
        // Only restarts a ringtone that has finished, so a playing one is not cut off.
        if (!ringtone.isPlaying()) ringtone.play();
        main.postDelayed(this, 2000);
      }
    }
  };

  private void releaseRinging() {
    // Ringing is over (answered, ongoing, new ring or stop): its 50 s timeout no longer applies.
    main.removeCallbacks(ringTimeout);
    main.removeCallbacks(replayRing);
    // Errors are ignored so the rest of the release still runs.
    if (ringtone != null) { try { ringtone.stop(); } catch (Exception ignored) {} ringtone = null; }
    if (vibrator != null) { try { vibrator.cancel(); } catch (Exception ignored) {} vibrator = null; }
    // Cancels the CallNotifier notification keyed by the ringing call id.
    if (ringingCallId != null) CallNotifier.cancel(this, ringingCallId);
    ringingCallId = null;
  }

  // --- WakeLock CPU
  private void acquireCpu(long ms) {
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm == null) return;
    // The lock is created once and reused; not being reference counted, a single release frees it
    // however many acquire calls came before.
    if (cpuLock == null) {
      cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "goapel:appel");
      cpuLock.setReferenceCounted(false);
    }
    // Each acquire sets a new timeout in place of the previous one.
    cpuLock.acquire(ms);
  }

  /**
   * Écran éteint à l’oreille pendant l’appel actif. Libéré par {@link #releaseLocks()}.
   * Si l’appareil ne supporte pas PROXIMITY_SCREEN_OFF_WAKE_LOCK, retombe sans bruit.
   */
  private void acquireProximity() {
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    // At most one proximity lock is held; devices without the level simply get none.
    if (pm == null || proximityLock != null) return;
    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
    proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "goapel:oreille");
    proximityLock.setReferenceCounted(false);
    // Four hours, matching the CPU lock taken in onOngoing.
    proximityLock.acquire(4 * 60 * 60_000);
  }

  /** WIFI_MODE_FULL_LOW_LATENCY sur Android 10+, sinon WIFI_MODE_FULL_HIGH_PERF. */
  private void acquireWifi() {
    // One Wi-Fi lock per call; repeated ONGOING commands keep the existing one.
    if (wifiLock != null) return;
    // The application context is used to obtain WifiManager.
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    if (wm == null) return;
    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
      ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
      : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
    try {
      wifiLock = wm.createWifiLock(mode, "goapel:appel");
      wifiLock.setReferenceCounted(false);
      wifiLock.acquire(); // pas de timeout : libéré par releaseLocks
    } catch (Exception ignored) { wifiLock = null; }
  }

  private void releaseLocks() {
    // Each lock is nulled after release so the next call creates a fresh one.
    if (proximityLock != null) {
      // The screen stays off until the phone leaves the ear.
      try { if (proximityLock.isHeld()) proximityLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY); }
      catch (Exception ignored) {}
      proximityLock = null;
    }
    if (wifiLock != null) {
      try { if (wifiLock.isHeld()) wifiLock.release(); }
      catch (Exception ignored) {}
      wifiLock = null;
    }
    if (cpuLock != null) {
      try { if (cpuLock.isHeld()) cpuLock.release(); }
      catch (Exception ignored) {}
      cpuLock = null;
    }
  }

  // --- Téléchargement de la miniature
  private void loadPhoto(String callId, String url) {
    // The download runs off the main thread; only the result is posted back.
    new Thread(() -> {
      Bitmap b = fetchPhoto(this, url);
      // A failed download leaves the notification unchanged.
      if (b == null) return;
      main.post(() -> {
        // Drops a late result, e.g. a photo for "A" arriving after "B" started ringing or after
        // "A" was answered.
        if (!callId.equals(ringingCallId)) return;
        callerPhoto = b;
        // Actualise la notification plein écran et l’écran d’appel
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .notify(NOTIF_ID, buildIncoming());
        IncomingCallActivity.refreshAll();
      });
    }).start();
  }

  /** Téléchargement de miniature réutilisable. */
  static Bitmap fetchPhoto(Context ctx, String url) {
    SharedPreferences sp = ctx.getSharedPreferences("goapel", MODE_PRIVATE);
    String api = sp.getString("api", "https://app.example");
    HttpURLConnection c = null;
    try {
      // An absolute URL is used as is; anything else is appended to the API base.
      URL u = url.startsWith("http") ? new URL(url) : new URL(api + url);
      c = (HttpURLConnection) u.openConnection();
      c.setConnectTimeout(6000); c.setReadTimeout(6000);
      String tok = sp.getString("session", null);
      // The session token is only attached when the photo URL shares the API's origin, so absolute
      // URLs on other hosts get no Authorization header.
      if (tok != null && sameOrigin(u, api)) c.setRequestProperty("Authorization", "Bearer " + tok);
      // Any status other than 200 yields null, like any exception.
      if (c.getResponseCode() != 200) return null;
      // inSampleSize 2 halves width and height, so the bitmap has a quarter of the pixels.
      BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2;
      try (InputStream in = c.getInputStream()) {
        return BitmapFactory.decodeStream(in, null, o);
      }
    } catch (Exception e) { return null; }
    finally { if (c != null) c.disconnect(); }
  }

  /** Vrai si l’URL vise le même schéma, hôte et port que l’API configurée. */
  private static boolean sameOrigin(URL u, String base) {
    try {
      URL b = new URL(base);
      int pu = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
      int pb = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
      return u.getProtocol().equalsIgnoreCase(b.getProtocol())
        && u.getHost().equalsIgnoreCase(b.getHost()) && pu == pb;
    } catch (Exception e) { return false; }
  }

  // --- Canaux Android (idempotent)
  static void ensureChannels(Context ctx) {
    // CallNotifier's channels are ensured first; before Android 8 there are no channels to create.
    CallNotifier.ensureChannels(ctx);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // The existence checks make this idempotent and leave channels that already exist untouched.
    if (nm.getNotificationChannel(CH_RING) == null) {
      NotificationChannel c = new NotificationChannel(CH_RING, "Appels entrants (écran d’appel)", NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Écran d’appel GOAPEL et boutons Répondre / Refuser");
      // The channel is silent because startRingtone plays the ringtone and vibrates itself.
      c.setSound(null, null); c.enableVibration(false);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_ONGOING) == null) {
      NotificationChannel c = new NotificationChannel(CH_ONGOING, "Appel en cours", NotificationManager.IMPORTANCE_LOW);
      c.setSound(null, null); c.enableVibration(false); c.setShowBadge(false);
      nm.createNotificationChannel(c);
    }
  }

  // --- Notification « appel entrant » style CallStyle
  private Person caller() {
    // Falls back from a non-empty name to the cmk value, then to a fixed label.
    String n = callerName != null && !callerName.isEmpty() ? callerName
      : (callerCmk != null ? callerCmk : "Appel GOAPEL");
    Person.Builder pb = new Person.Builder().setName(n).setImportant(true);
    if (callerPhoto != null)
      pb.setIcon(IconCompat.createWithBitmap(callerPhoto));
    return pb.build();
  }

  /** Répondre → ouvre MainActivity avec l’action d’acceptation et l’appelant. */
  static Intent answerIntent(Context c, String callId) {
    // With these flags an existing MainActivity at the top receives the intent instead of a new
    // copy being stacked.
    Intent in = new Intent(c, MainActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
      | Intent.FLAG_ACTIVITY_NEW_TASK);
    // These extras tell MainActivity to accept this call and which caller it is.
    in.putExtra(CallNotifier.EXTRA_ACTION, "accept")
      .putExtra(CallNotifier.EXTRA_CALL_ID, callId)
      .putExtra(EXTRA_NAME, callerName).putExtra(EXTRA_CMK, callerCmk);
    return in;
  }

  private Notification buildIncoming() {
    String callId = ringingCallId;
    // Offsetting from the call's base gives each call three distinct request codes; rebuilding for
    // the same call reuses them, and FLAG_UPDATE_CURRENT refreshes their extras.
    int base = CallNotifier.idFor(callId);
    PendingIntent answer = PendingIntent.getActivity(this, base + 11,
      answerIntent(this, callId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent reject = PendingIntent.getBroadcast(this, base + 12,
      new Intent(this, CallActionReceiver.class).setAction(CallActionReceiver.ACTION_REJECT)
        .putExtra(CallNotifier.EXTRA_CALL_ID, callId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Plein écran / tap ouvre l’écran d’appel
    PendingIntent full = PendingIntent.getActivity(this, base + 13,
      new Intent(this, IncomingCallActivity.class).putExtra(CallNotifier.EXTRA_CALL_ID, callId)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // The content text shows cmk while the title shows the resolved caller name.
    String display = callerCmk != null ? callerCmk : "Appel GOAPEL entrant";
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_RING)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(caller().getName())
      .setContentText(display)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true).setOnlyAlertOnce(true).setColor(0xFF0A2A8C)
      .setContentIntent(full)
      .setFullScreenIntent(full, true);
    if (callerPhoto != null) b.setLargeIcon(callerPhoto);
    try {
      // If CallStyle throws, the builder falls back to plain Reject and Answer actions below.
      b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller(), reject, answer));
      return b.build();
    } catch (Exception ignored) { /* CallStyle indisponible → actions classiques */ }
    b.setStyle(null)
      .addAction(0, "Refuser", reject)
      .addAction(0, "Répondre", answer);
    return b.build();
  }

  // --- Notification « appel en cours » (style en ligne)
  private Notification buildOngoing(String who) {
    Intent openApp = new Intent(this, MainActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Fixed request codes fit the single ongoing notification; FLAG_UPDATE_CURRENT refreshes the
    // hang-up intent with the current id.
    PendingIntent open = PendingIntent.getActivity(this, 7042, openApp,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent hangup = PendingIntent.getBroadcast(this, 7043,
      new Intent(this, CallActionReceiver.class).setAction(CallActionReceiver.ACTION_HANGUP)
        .putExtra(CallNotifier.EXTRA_CALL_ID, currentCallId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // A null who falls back to the app label.
    String name = who == null ? "GOAPEL" : who;
    Person p = new Person.Builder().setName(name).build();
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ONGOING)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Appel en cours")
      .setContentText(name)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setColor(0xFF0A2A8C)
      // Chronomètre d’appel
      .setUsesChronometer(callStartedAt > 0)
      .setWhen(callStartedAt > 0 ? callStartedAt : System.currentTimeMillis())
      .setContentIntent(open);
    try {
      // If CallStyle throws, a plain hang-up action is added instead.
      b.setStyle(NotificationCompat.CallStyle.forOngoingCall(p, hangup));
      return b.build();
    } catch (Exception ignored) {}
    b.setStyle(null).addAction(0, "Raccrocher", hangup);
    return b.build();
  }

  /**
   * elapsedRealtime counts from boot including deep sleep, unlike the wall clock used for
   * callStartedAt.
   */
  static long uptime() {
    return SystemClock.elapsedRealtime();
  }
}
