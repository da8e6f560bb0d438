/*
 * Turns the text and the optional file Uri from its intent into an ACTION_SEND chooser and closes
 * itself at once.
 */
package com.dravorio.plugin.tools.shareBySys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/** Opens the system share chooser with the text and image that UnityPluginTools.shareBySystem put in, then finishes. */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String shareContent = getIntent().getStringExtra("shareContent");
        String shareFileUri = getIntent().getStringExtra("shareFileUri");

        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, shareContent);
        // A null or empty Uri means a text-only share.
        if (TextUtils.isEmpty(shareFileUri)) {
            send.setType("text/plain");
        } else {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareFileUri));
            // Grants the chosen app read access to the content Uri, which it could not open
            // otherwise.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(send, null));
        // Finishing right after starting the chooser leaves nothing of this activity on the back
        // stack.
        finish();
    }
}
