package com.example.hostapp;

import android.app.Activity;
import android.os.Bundle;

import ie.tordenor.ElementWave;

/** The README's example: a host app's launcher activity turning on ElementWave push. */
public class HostActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the GCM project number, then the app's and the user's ids on the ElementWave server
		new ElementWave(this, "123456789012", "host-app-1", "visitor-42");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This pairs with the onPause call below, so each time the activity is in front it is
		// bracketed by the two calls.
		ElementWave.onResume(this);
	}

	@Override
	protected void onPause() {
		ElementWave.onPause(this);
		super.onPause();
	}
}
