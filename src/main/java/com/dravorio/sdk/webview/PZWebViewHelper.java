/*
 * Opens a URL in a full-screen WebView dialog and passes how it was closed to one caller-supplied
 * listener. The singleton holds the latest listener, and the dialog reads it back through
 * getWebViewListener when the user or the page closes it. Each showWebView call therefore replaces
 * the listener that any earlier dialog would report to.
 */
package com.dravorio.sdk.webview;

import android.app.Activity;
import android.text.TextUtils;

import com.dravorio.sdk.utils.Logger;

public class PZWebViewHelper {

    private static PZWebViewHelper _instance;
    private WebViewDialog mWebViewDialog;
    private WebViewListener mWebViewListener;

    public interface WebViewListener{
        void onWebViewClose(int code,String message);
    }

    private PZWebViewHelper(){}

    public static PZWebViewHelper getInstance(){
        if (_instance == null){
            synchronized (PZWebViewHelper.class){
                if (_instance == null){
                    _instance = new PZWebViewHelper();
                }
            }
        }
        return _instance;
    }

    public void showWebView(final Activity activity,final String url,WebViewListener listener){
        this.mWebViewListener = listener;
        // An empty or null URL never opens a dialog; the listener gets code 10002 at once, on the
        // calling thread.
        if (TextUtils.isEmpty(url)){
            Logger.e("Show WebView is Exception: url is empty !");
            if (mWebViewListener != null){
                mWebViewListener.onWebViewClose(10002,"Url is empty !");
            }
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewDialog = new WebViewDialog(activity,url);
                mWebViewDialog.show();
            }
        });
    }


    WebViewListener getWebViewListener(){
        return mWebViewListener;
    }
}
