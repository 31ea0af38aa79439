/*
 * Shows an incoming-call prompt over the lock screen with the screen turned on, naming the caller
 * by contact name or by raw number. Accept and reject are sent as local broadcasts keyed
 * "acceptcall" or "rejectcall" with the number, and accepting also opens the call screen. Back, or
 * leaving the app without answering, counts as a reject. A local receiver registered in onCreate
 * and removed in onDestroy listens for dialer broadcasts while the prompt is up.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

public class IncomingCallDialogue extends Activity{
	
	private String phoneNumber;
	/**
	 * Once onYes sets this, onUserLeaveHint no longer sends a reject.
	 */
	private boolean answered = false;


    /**
     * Created with this activity and registered in onCreate; onDestroy unregisters it.
     */
    private BroadcastReceiver receiver = new DialerBroadcastReceiver(this);

    /**
     * Sends one key/value extra on the GUI intent action through LocalBroadcastManager, so only
     * receivers in this app's process get it.
     */
    private void dialerguiIntent(String key, String value){

        Intent dialerguiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialerguiIntent.putExtra(key, value );
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialerguiIntent);
    }


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.dialogue_incoming);

        setTitle(R.string.app_name);

		TextView msg  = (TextView)findViewById(R.id.msg);
		
		phoneNumber  = getIntent().getStringExtra("phonenumber");
		
		String name = ContactNameResolver.getContactName(this, phoneNumber);
		
		// Falls back to the raw number when no contact name is found.
		if (name == null)
			name = phoneNumber;
		
		msg.setText(getString(R.string.incoming_call_from)+" "+ name);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        // These flags let the prompt show over and wake a locked device, and keep the screen on
        // while it is visible.
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Re-enables the keyguard through a KeyguardLock; the tag string only labels the lock.
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock("MyApp");
        keyguardLock.reenableKeyguard();

    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back rejects the call and is consumed; other keys return false so default handling runs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onNo(null);
			return true;
			
		default:
			break;
		}
		return false;
	}
	
	public void onNo(View v){
		
		dialerguiIntent( "rejectcall",phoneNumber);
		//finish activity
		finish();
	}
	
			

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ForegroundTracker.activityResumed();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ForegroundTracker.activityLeaving();
		// Leaving through Home without answering rejects the call.
		if (!answered)
			onNo(null);
	}
	
	public void onYes(View v){
		
		// The call screen is started before the accept broadcast is sent, carrying the number and
		// an "incoming" marker.
		Intent intent = new Intent(this, CallFrameGUIActivity.class);
		intent.putExtra("from_dialer", "incoming");
		intent.putExtra("number", phoneNumber);
		intent.putExtra("fromDialogue", true);
		startActivity(intent);
		
		dialerguiIntent("acceptcall",phoneNumber);
		
		answered = true;
		
		//finish activity
		finish();
		
		
	}
	
}
