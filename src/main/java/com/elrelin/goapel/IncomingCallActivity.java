package com.elrelin.goapel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Écran d'appel entrant plein écran (intention plein écran de CallService) : appelant, cmk,
 * photo, Répondre et Refuser. CallService le ferme et le rafraîchit sur le fil principal.
 */
public class IncomingCallActivity extends Activity {

    // Écrans ouverts, sur le fil principal seulement.
    static final List<IncomingCallActivity> open = new ArrayList<>();

    private String callId;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Par-dessus l'écran de verrouillage, en allumant l'écran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);
        callId = getIntent().getStringExtra(CallNotifier.EXTRA_CALL_ID);
        findViewById(R.id.repondre).setOnClickListener(v -> {
            startActivity(CallService.answerIntent(this, callId));
            finish();
        });
        findViewById(R.id.refuser).setOnClickListener(v -> {
            CallActionReceiver.rejectInBackground(getApplicationContext(), callId);
            finish();
        });
        open.add(this);
        show();
    }

    /** Un nouvel appel sonne pendant que l'écran est ouvert. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        callId = intent.getStringExtra(CallNotifier.EXTRA_CALL_ID);
        show();
    }

    @Override
    protected void onDestroy() {
        open.remove(this);
        super.onDestroy();
    }

    static void closeAll() {
        for (IncomingCallActivity a : new ArrayList<>(open)) a.finish();
    }

    static void refreshAll() {
        for (IncomingCallActivity a : open) a.show();
    }

    /** Nom (sinon cmk, sinon « Appel GOAPEL »), cmk et photo de l'appel qui sonne. */
    private void show() {
        String name = CallService.callerName;
        String cmk = CallService.callerCmk;
        Bitmap photo = CallService.callerPhoto;
        ((TextView) findViewById(R.id.nom)).setText(name != null && !name.isEmpty() ? name
                : (cmk != null ? cmk : "Appel GOAPEL"));
        ((TextView) findViewById(R.id.cmk)).setText(cmk);
        ImageView view = findViewById(R.id.photo);
        view.setImageBitmap(photo);
        view.setVisibility(photo == null ? View.GONE : View.VISIBLE);
    }
}
