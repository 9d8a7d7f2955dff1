package com.renlemex.android.stdOrganizerLib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * In-app web page: shows the URL given as the intent's data, the help pages above all.
 */
public class StdWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		final ProgressBar pbLoading = (ProgressBar)findViewById(R.id.progressBar2);
		WebView wv = (WebView)findViewById(R.id.webview1);
		wv.getSettings().setJavaScriptEnabled(true);
		// Links followed from the page stay inside this view.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				pbLoading.setProgress(progress);
				if (progress < 100)
					pbLoading.setVisibility(View.VISIBLE);
				else
					pbLoading.setVisibility(View.GONE);
			}
		});
		if (getIntent().getData() != null)
			wv.loadUrl(getIntent().getData().toString());
	}
}
