/*
 * Shows the registration page in a full-screen WebView with JavaScript enabled and Callback as its
 * WebViewClient. It sends one POST to the host in DA.v_ip with DA.v_mac as imei, so both values
 * must already be set when this activity starts.
 */
package com.app.GoTaxista;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.apache.http.util.EncodingUtils;

/** The central's registration page, opened for a device that has no unit yet. */
public class webview extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Registro");
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new Callback());
		webView.postUrl("http://" + DA.v_ip + "/DA/GeoCabCall/registro.php",
				EncodingUtils.getBytes("imei=" + DA.v_mac, "base64"));
	}
}
