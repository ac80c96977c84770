/*
 * Activity whose only work on creation is to set ui_qplatform_activity as its content.
 */
package com.bralaro.ui.verify;

import android.app.Activity;
import android.os.Bundle;

import com.bralaro.qplatform.R;

public class VerifyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_qplatform_activity);
	}
}
