/*
 * Callback keeps every link clicked in a WebView loading inside that view:
 * shouldOverrideUrlLoading returns false for every URL.
 */
package com.app.GoTaxista;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class Callback extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return (false);
    }
}
