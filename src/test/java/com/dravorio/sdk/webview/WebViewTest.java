package com.dravorio.sdk.webview;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.dravorio.sdk.PZTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewTest extends PZTestBase {

    private Dialog show(String url) {
        host.bridge.showWebView(url);
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog must be a WebViewDialog that is showing.
        assertTrue(dialog instanceof WebViewDialog && dialog.isShowing());
        return dialog;
    }

    private static View view(Dialog dialog, String tag) {
        // Views are found by tag under the dialog's decor view.
        return dialog.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void assertAnswer(int code, String message) throws Exception {
        JSONObject answer = new JSONObject(host.await("WebViewCallback"));
        assertEquals(code, answer.getInt("code"));
        assertEquals(message, answer.getString("message"));
    }

    @Test
    public void showWebViewLoadsUrlAndCloseButtonOrBackAnswers() throws Exception {
        Dialog dialog = show("https://game.example/notice?id=7");
        assertEquals("https://game.example/notice?id=7", shadowOf((WebView) view(dialog, "webView")).getLastLoadedUrl());

        view(dialog, "close").performClick();
        assertAnswer(0, "User close webView !");
        assertFalse(dialog.isShowing());

        dialog = show("https://game.example/notice?id=8");
        dialog.onBackPressed();
        assertAnswer(0, "User close webView !");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageCloseAnswersWithItsJsonOrEmptyForBadJson() throws Exception {
        Dialog dialog = show("https://game.example/event");
        // The dialog itself is the page's AndroidWebView JavaScript interface, so close is called
        // on it the way a page would call it.
        WebViewDialog page = (WebViewDialog) shadowOf((WebView) view(dialog, "webView")).getJavascriptInterface("AndroidWebView");
        page.close("{\"code\":3,\"message\":\"reward taken\"}");
        assertAnswer(3, "reward taken");
        host.idle();
        assertFalse(dialog.isShowing());

        dialog = show("https://game.example/event");
        page = (WebViewDialog) shadowOf((WebView) view(dialog, "webView")).getJavascriptInterface("AndroidWebView");
        page.close("not json");
        // Unparsable JSON still closes the dialog and answers code 0 with an empty message.
        assertAnswer(0, "");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyUrlAnswers10002WithoutDialog() throws Exception {
        host.bridge.showWebView("");
        assertAnswer(10002, "Url is empty !");
        // An empty url never builds a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
