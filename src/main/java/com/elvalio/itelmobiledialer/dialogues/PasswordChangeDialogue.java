/*
 * Lets the user replace the password stored under "password" in the private "MobileDialer"
 * preferences. onChangePassword requires both fields to be non-empty and the old entry to match
 * the stored value. On success it commits the new value, broadcasts a "start_registration" request
 * and closes; otherwise it shows a toast and clears both fields.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

public class PasswordChangeDialogue extends Activity {
	
	private EditText oldPasswordInput;
	private EditText newPasswordInput;

    /**
     * Sends an empty-valued "start_registration" extra on the GUI intent action; the key alone
     * carries the request.
     */
    private synchronized void sendRegistrationRequest(){

        Intent controlIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        controlIntent.putExtra("start_registration","");
        LocalBroadcastManager.getInstance(this).sendBroadcast(controlIntent);

    }

    public void onCancel(View v){
		finish();
	}

	public void onChangePassword(View v){
		
		String newPasswordString = newPasswordInput.getText().toString();
		SharedPreferences preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		boolean allValid = true;
		
		allValid &= (oldPasswordInput.getText().length() != 0 );
		allValid &= (newPasswordInput.getText().length() != 0 );
		// If no password is stored, the default is the new entry, so this check passes only when
		// both entries are equal.
		allValid &= (preferences.getString("password",newPasswordInput.getText().toString())).equals(oldPasswordInput.getText().toString());
		
		if(allValid){
			// commit() writes synchronously, so the value is saved before registration is
			// requested.
			getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putString("password", newPasswordString).commit();

            sendRegistrationRequest();

            finish();
		}else{
			
			Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
			
			// Both fields are cleared after a failure so the user types them again from scratch.
			oldPasswordInput.setText("");
			newPasswordInput.setText("");
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_password_change);

        setTitle(R.string.change_password_title);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

		oldPasswordInput = (EditText)findViewById(R.id.old_password);
		newPasswordInput = (EditText)findViewById(R.id.new_password);
	}
}
