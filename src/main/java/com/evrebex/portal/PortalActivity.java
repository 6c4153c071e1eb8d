/*
 * Hosts a full-screen WebView page bridged to native code and runs a sample data request at
 * start-up. onCreate sets up the WebView, exposes PortalInterface to the page as $top and loads
 * www/index.html from assets. It then points DataChannel at the manifest server IP and sends a
 * GET, and either the success or the error result runs a JavaScript callback in the page. Every
 * load goes through loadURL, which posts to the handler so that WebView work happens on the thread
 * that created it.
 */
package com.evrebex.portal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.portal.data.DataChannel;
import com.evrebex.portal.data.DefaultConfig;
import com.evrebex.portal.data.utils.DataUtils;
import com.evrebex.portal.data.valueobject.DataParams;
import com.evrebex.portal.data.valueobject.DataResult;

@SuppressLint("SetJavaScriptEnabled")
public class PortalActivity extends Activity {

	private WebView webView;
	private Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		webView = new WebView(this);
		setContentView(webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		final Activity activity = this;
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors are shown as a short toast with the WebView's description.
				Toast.makeText(activity, description, Toast.LENGTH_SHORT)
						.show();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while the window progress scale runs
				// from 0 to 10000, so 50 becomes 5000.
				activity.setProgress(progress * 100);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// Created before loadPage below, since loadURL posts through it and would fail on a null
		// handler.
		handler = new Handler();
		webView.addJavascriptInterface(new PortalInterface(this), "$top");
		loadPage("index.html");

		DefaultConfig.setServerIp(ManifestMetadata.getServerIp(this));
		DataChannel dc = DataUtils.getDataChannel();
		dc.config().debug(true);
		DataParams dp = new DataParams();
		dp.url("/api/wcm/v1/list.json").encoding("utf-8").get()
				.parameterContent("a=1&b=2");
		dc.process(dp).callback(new DataChannel.DataCallBack<DataResult>() {

			@Override
			public void success(DataResult data) {
				homeList("succeed.html");
				Log.d("testYiBu success:" + data.getString());
			}

			@Override
			public void error(DataResult data) {
				homeList("error.html");
				Log.d("testYiBu error:" + data.getString());
			}

		}).getResult();
	}

	public void homeList(String page) {
		loadURL("javascript:callback('','');");
	}

	public void callMethod(String method, String params) {
		// Escape params so they stay inside the single-quoted JS string literal
		String escaped = params == null ? null : params.replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		// For params it's, the page runs method('it\'s'); a null params becomes the text null
		// inside the quotes.
		loadURL("javascript:" + method + "('" + escaped + "');");
	}

	public void loadPage(String page) {
		Log.d("androidin:" + page);
		final String url = "file:///android_asset/www/" + page;
		loadURL(url);
	}

	private void loadURL(final String url) {
		// The handler was created in onCreate, so it runs on the main thread; posting lets callers
		// on other threads, such as JavaScript bridge calls, load pages.
		handler.post(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(url);
			}

		});
	}
}
