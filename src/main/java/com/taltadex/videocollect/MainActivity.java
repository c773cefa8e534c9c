package com.taltadex.videocollect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class MainActivity extends Activity {

	private WebView webView;

	//the bridge object that the page calls as "ex"
	private class AppEx extends Ex {

		@Override
		protected Context getContext() {
			return MainActivity.this;
		}

		//called from the background thread of the asynch operation
		@Override
		protected void notifyAsynchResultReady(final String asynchOperationId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(
						"javascript:asynchResultReady('" + asynchOperationId + "')");
				}
			});
		}

		//called by the page, from a thread of its own, once it is loaded
		@Override
		public void loaded() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVisibility(View.INVISIBLE);
		webView.addJavascriptInterface(new AppEx(), "ex");
		webView.loadUrl("file:///android_asset/index.html");
		setContentView(webView);
	}
}
