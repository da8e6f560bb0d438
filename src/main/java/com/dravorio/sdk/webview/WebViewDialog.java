/*
 * A dialog that loads a URL in a WebView and reports its closing to the listener held by
 * PZWebViewHelper before dismissing. The close image, which the back key also triggers, reports
 * code 0, and page script calling AndroidWebView.close reports the code and message from its JSON
 * argument. onCreate must bind the views before it wires events and loads the page.
 */
package com.dravorio.sdk.webview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dravorio.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDialog extends Dialog {

    private String loadUrl;
    private WebView webView;
    private ImageView close;

    public WebViewDialog(Context context, String url) {
        super(context, R.style.Theme_AppCompat_Light_NoActionBar);
        loadUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is found by name at run time, so a layout named pz_webview must exist in the
        // app package; the close image and WebView inside it are then found by tag, not by id.
        int layoutId = getContext().getResources().getIdentifier("pz_webview", "layout", getContext().getPackageName());

        View container = View.inflate(getContext(), layoutId, null);

        setContentView(container);

        setCanceledOnTouchOutside(false);

        onInitView(container);
        onInitEvent();
        onLoadUrl();
    }

    private void onInitView(View view){
        close = (ImageView) view.findViewWithTag("close");
        webView = (WebView) view.findViewWithTag("webView");
    }

    private void onInitEvent(){
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("User close webView !");
                if (PZWebViewHelper.getInstance().getWebViewListener() != null){
                    PZWebViewHelper.getInstance().getWebViewListener().onWebViewClose(0,"User close webView !");
                }
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the close handler, so the listener still gets code 0 rather
        // than the dialog simply being cancelled.
        close.performClick();
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void onLoadUrl(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "AndroidWebView");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Posting defers the load to the view's message queue, so it runs after onCreate has
        // returned.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(loadUrl);
            }
        });
    }

    @JavascriptInterface
    public void close(String json){
        Logger.d("PZWebViewHelper close: json="+json);
        JSONObject jsonObject = null;
        try {
            // For example '{"code":3,"message":"done"}' reports (3, "done"); absent keys give 0
            // and an empty string, and text that is not JSON reports (0, "").
            jsonObject = new JSONObject(json);
            if (PZWebViewHelper.getInstance().getWebViewListener() != null){
                PZWebViewHelper.getInstance().getWebViewListener().onWebViewClose(jsonObject.optInt("code"),jsonObject.optString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (PZWebViewHelper.getInstance().getWebViewListener() != null){
                PZWebViewHelper.getInstance().getWebViewListener().onWebViewClose(0, "");
            }
        }
        dismiss();
    }
}
