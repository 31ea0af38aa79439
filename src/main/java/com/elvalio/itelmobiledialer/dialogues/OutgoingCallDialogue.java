/*
 * Asks whether to place an outgoing call through this app or through the regular phone dialer.
 * Choosing no clears DialerService.interceptOutgoingCall and re-dials through a system ACTION_CALL
 * tel: URI. Choosing yes brings RootActivity forward and broadcasts the digits-only number to the
 * dialpad, which starts the call. Back counts as no.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OutgoingCallDialogue extends Activity {
	
	private String phoneNumber;
	/**
	 * Form-encodes, then turns the space marker into %20; "+1 555" becomes "%2B1+555" and then
	 * "%2B1%20555". UTF-8 is a required charset, so the catch is not expected to run.
	 */
	private static String urlEncode(CharSequence msg){
		String encoded = null;
		try {
			// form encoding gives a space as '+'; a tel: URI needs %20
			encoded = URLEncoder.encode(msg.toString(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_outgoing);

        setTitle(R.string.app_name);

		TextView msg  = (TextView)findViewById(R.id.msg);
		
		phoneNumber  = getIntent().getStringExtra("phonenumber");
		
		msg.setText(String.format("%s%s", getString(R.string.do_you_want_to_call_using), getString(R.string.app_name)));
		
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is treated as no, so the call still goes out through the system dialer.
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
		
		
		// Reset before the call is handed to the system dialer.
		DialerService.interceptOutgoingCall = false;
		
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:"+urlEncode(phoneNumber)));
		startActivity(intent);
		
	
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
		
	}
	
public void onYes(View v){
		
		Intent intent = new Intent(this, RootActivity.class);
		// SINGLE_TOP reuses RootActivity if it is already on top instead of stacking a new
		// instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

        // Strips formatting, e.g. "+1 (555) 0101" gives "15550101".
        String number = phoneNumber.replaceAll( "\\D", "");

        Intent dialpadIntent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        dialpadIntent.putExtra("startcall", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialpadIntent);

        finish();


		
	}
}
