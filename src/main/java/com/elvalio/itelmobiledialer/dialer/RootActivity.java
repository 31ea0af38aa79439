package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

/**
 * The launcher screen with the dialpad's number. It starts DialerService, and a "startcall" sent
 * to the dialpad puts those digits on it and opens the call screen for them.
 */
public class RootActivity extends Activity {

    /**
     * Registered with LocalBroadcastManager, so it hears only broadcasts sent inside this app. It
     * runs on the main thread, which lets it touch views.
     */
    private final BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra("startcall");
            // Broadcasts on the dialpad filter that carry no "startcall" extra are ignored.
            if (number == null)
                return;
            ((TextView) findViewById(R.id.dialpad_number)).setText(number);

            Intent callIntent = new Intent(RootActivity.this, CallFrameGUIActivity.class);
            callIntent.putExtra("number", number);
            startActivity(callIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root);

        // It is harmless to repeat this on every create: a service that is already running only
        // gets another start request.
        startService(new Intent(this, DialerService.class));
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without this the manager would keep the destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
    }
}
