package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

/**
 * The call screen: shows the other party of the call, given in the "number" extra.
 */
public class CallFrameGUIActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The call screen shows the "number" extra as given; when that extra is missing the text
        // is empty.
        setContentView(R.layout.call_frame);
        ((TextView) findViewById(R.id.call_number)).setText(getIntent().getStringExtra("number"));
    }
}
