/*
 * Creates the sync account at launch, shows a success toast and finishes at once, so the activity
 * never stays on screen; the toast appears even when the account already existed.
 */
package com.bralaro.qcontacts2;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QContactUtil.CreateSyncAccount(this);
		Toast.makeText(this, "Create BralaRo Account Success",
				Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// keyguard window type
		window.setType(2004);
	}
}
