/*
 * Info shows a status page: a button press loads the server's estado.php into a WebView. The
 * request is a POST of "id=" plus DA.v_mac to the host in DA.v_ip. Leaving the screen by the back
 * button or by onPause closes it.
 */
package com.app.GoTaxista;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.apache.http.util.EncodingUtils;

public class Info extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.info);

         DA.otraActividad = this;

         setTitle("Mi Estado");

    }
    
	public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
    public void onPause()
    {
    	super.onPause();
    	finish();
    }
	
	private WebView webView;
	@SuppressLint("SetJavaScriptEnabled")
	public void onClic(View view) 
	{
		switch (view.getId())
		{
		   // The WebView is only found and set up on a click, so webView stays null until btnInfo
		   // is pressed.
		   case R.id.btnInfo: 
		      webView = (WebView) findViewById(R.id.webViewInfo);
			  webView.getSettings().setJavaScriptEnabled(true);
			  // Callback keeps redirects and links from estado.php inside this WebView.
			  webView.setWebViewClient(new Callback());
		      String postData = "id=" + DA.v_mac;
		      webView.postUrl("http://" + DA.v_ip + "/DA/GeoCabCall/estado.php", EncodingUtils.getBytes(postData,"base64"));
		      break;
		}
	}     
}
