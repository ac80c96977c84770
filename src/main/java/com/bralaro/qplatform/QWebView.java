/*
 * Shows a web page in a WebView: the launching intent says whether to show the title bar and which
 * path to load, with a fixed default when the path is null or empty. A chrome client mirrors load
 * progress in the window progress bar and the title bar text.
 */
package com.bralaro.qplatform;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import utils.ReusableUtil;

public class QWebView extends Activity {
	protected static final String TAG = QWebView.class.getSimpleName();
	private View actionBarView;
	private String myURL;
	private boolean isShowTitleBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this and
		// requestWindowFeature come first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		isShowTitleBar = getIntent().getBooleanExtra(QConfig.QExtra.KEY_SHOW_TITLEBAE, true);
		myURL = getIntent().getStringExtra(QConfig.QExtra.KEY_PATH);
		if (isShowTitleBar) {
			actionBarView = ReusableUtil.setDefaultTitleBar(this);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.q_webview);
		if (myURL == null || myURL.isEmpty()) {
			myURL = "http://www.vendor.example/";
		}
		final WebView myBrowser = (WebView) findViewById(R.q_webview.webview);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		WebSettings websettings = myBrowser.getSettings();
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setJavaScriptEnabled(true);
		myBrowser.loadUrl(myURL);
		myBrowser.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				setActionBarTitle(getString(R.string.downloading));
				// WebView reports 0 to 100 while the window progress bar spans 0 to 10000, so 45
				// becomes 4500 and 100 becomes 10000, which completes and hides the bar.
				setProgress(newProgress * 100);
				ReusableUtil.Log(TAG, "newProgress = " + newProgress);

				if (newProgress == 100) {
					setActionBarTitle(getString(R.string.app_name));
				}
			}
		});

	}

	/**
	 * Does nothing when the title bar was not requested, since actionBarView stays null; otherwise
	 * clears the version text and shows the given title.
	 */
	private void setActionBarTitle(String title) {
		if (actionBarView != null) {
			TextView appName = (TextView) actionBarView.findViewById(R.title_bar.app_name);
			TextView version = (TextView) actionBarView.findViewById(R.title_bar.version);
			version.setText("");
			appName.setText(title);
		}

	}
}
