// Stand-in for the Facebook SDK's ShareDialog: shares link or photo content through FacebookActivity started for a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Decided by content type alone here; the SDK also checks whether the Facebook app or its
        // web dialog can show that type.
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManager.Impl) callbackManager).register(FacebookActivity.SHARE_REQUEST, callback,
                extras -> new Sharer.Result(extras.getString("postId")));
    }

    public void show(ShareContent content) {
        Intent request = FacebookActivity.request(activity, "share");
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            request.putExtra("contentUrl", String.valueOf(link.getContentUrl())).putExtra("quote", link.getQuote());
        } else {
            SharePhotoContent photos = (SharePhotoContent) content;
            for (SharePhoto photo : photos.getPhotos()) {
                // Only a Bitmap counts here, so a photo given just by image URL fails, though the
                // SDK accepts either one.
                if (photo.getBitmap() == null) {
                    fail("SharePhoto does not have a Bitmap or ImageUrl specified");
                    return;
                }
            }
            if (photos.getPhotos().isEmpty()) {
                fail("Must specify at least one Photo in SharePhotoContent.");
                return;
            }
            Bitmap first = photos.getPhotos().get(0).getBitmap();
            request.putExtra("photos", photos.getPhotos().size()).putExtra("caption", photos.getPhotos().get(0).getCaption())
                    .putExtra("photoWidth", first.getWidth()).putExtra("photoHeight", first.getHeight());
        }
        FacebookActivity.start(activity, request, FacebookActivity.SHARE_REQUEST);
    }

    private void fail(String message) {
        if (callback != null) {
            callback.onError(new FacebookException(message));
        }
    }
}
