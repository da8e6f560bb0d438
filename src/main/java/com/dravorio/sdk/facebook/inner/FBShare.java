/*
 * Opens the Facebook share dialog for links and photos and reports each outcome to a listener as a
 * code and message: 0 on success, 41002 on cancel, and 41003 on error or when the dialog cannot be
 * shown. Both share paths first run checkEnvironment, which sets up the inherited Facebook state
 * and asks for an access token if none is held. Each path then builds a fresh ShareDialog bound to
 * the inherited callback manager. Photos given as bytes or as a URL are turned into a Bitmap and
 * passed to the Bitmap overload; URL downloads run on a worker thread and are handed back to the
 * UI thread.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dravorio.sdk.facebook.PZFacebookHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class FBShare extends FBBase
{
    /**
     * Lazily created singleton; getInstance uses double-checked locking on the class object.
     */
    private static FBShare _instance = null;
    /**
     * Replaced on every share call, so it holds the dialog built for the latest share.
     */
    private ShareDialog shareDialog = null;
    public static FBShare getInstance() {
        if (_instance == null) {
            synchronized (FBShare.class) {
                if (_instance == null)
                    _instance = new FBShare();
            }
        }
        return _instance;
    }

    private FBShare() {
    }

    public void shareLink(final Activity context, final String linkUrl, final String quote, final PZFacebookHelper.ShareLinkListener shareLinkListener)
    {
        Log.i("pz_facebook", "Call shareLink. linkUrl=" + linkUrl + ", quote=" + quote);

        // Runs before the dialog is built, so initialization and token lookup happen ahead of any
        // share.
        checkEnvironment(context);

        // Maps the SDK result to the listener contract: success gives 0, cancel gives 41002, and
        // error gives 41003 with the SDK's message. With a null listener every outcome is dropped.
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess(Sharer.Result result)
            {
                if (shareLinkListener != null)
                    shareLinkListener.shareLinkCallback(0, "Share link successful !");
            }

            @Override
            public void onCancel()
            {
                if (shareLinkListener != null)
                    shareLinkListener.shareLinkCallback(41002, "Share link cancel !");
            }

            @Override
            public void onError(FacebookException error)
            {
                if (shareLinkListener != null)
                    shareLinkListener.shareLinkCallback(41003, error.getMessage());
            }
        };

        shareDialog = null;
        shareDialog = new ShareDialog(context);
        // The callbacks above fire only when activity results are passed on to mCallbackManager.
        shareDialog.registerCallback(mCallbackManager, shareCallback);

        // If the device cannot share this content type, no dialog appears and the listener gets
        // 41003.
        if (ShareDialog.canShow(ShareLinkContent.class) == true) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(linkUrl))
                    .setQuote(quote)
                    .build();
            shareDialog.show(content);
        } else if (shareLinkListener != null) {
            shareLinkListener.shareLinkCallback(41003, "Share dialog can not show !");
        }
    }

    /**
     * Bytes take priority over the URL when imageBytes is non-null and length is positive. Only
     * the first length bytes are decoded, so length must not exceed the array size. If neither
     * source is usable, the method returns without calling the listener.
     */
    public void sharePhoto(final Activity context,  byte[] imageBytes, final int length,final String imageUrl,  final String caption, final PZFacebookHelper.SharePhotoListener sharePhotoListener)
    {
        Log.i("pz_facebook", "Call sharePhoto. length=" + length+", imageUrl="+imageUrl + ", caption=" + caption);
        if(imageBytes != null && length > 0)
        {
            // This bitmap is shared without the size reduction used for downloads. For undecodable
            // bytes decodeByteArray returns null, and that null goes straight to the overload.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, length );
            sharePhoto(context,bitmap,caption,sharePhotoListener);
        }
        else if( !TextUtils.isEmpty(imageUrl))
        {
            // Network I/O is not allowed on the Android main thread, so the download and
            // compression run on a new thread.
            new Thread(new Runnable()
            {
                @Override
                public void run() {
                    try (InputStream in= new URL(imageUrl).openStream())
                    {
                        Bitmap bmp = BitmapFactory.decodeStream(in);

                        // If the downloaded data is not an image, decodeStream yields null and
                        // compressImage throws, which is reported through the catch below.
                        Bitmap compressImage = compressImage(bmp);

                        // The dialog is created and shown on the UI thread, so the final share
                        // call is posted back there.
                        context.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                sharePhoto(context,compressImage,caption,sharePhotoListener);
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        // This failure callback runs on the worker thread, not the UI thread, with
                        // code 41003 and the exception text.
                        if (sharePhotoListener != null)
                            sharePhotoListener.sharePhotoCallback(41003, e.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Shares one bitmap with an optional caption, using the same dialog setup and listener codes
     * as shareLink.
     */
    public void sharePhoto(final Activity context, Bitmap imagebitmap, final String caption, final PZFacebookHelper.SharePhotoListener sharePhotoListener)
    {
        checkEnvironment(context);

        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess(Sharer.Result result)
            {
                if (sharePhotoListener != null)
                    sharePhotoListener.sharePhotoCallback(0, "Share photo successful !");
            }

            @Override
            public void onCancel()
            {
                if (sharePhotoListener != null)
                    sharePhotoListener.sharePhotoCallback(41002, "Share photo cancel !");
            }

            @Override
            public void onError(FacebookException error)
            {
                if (sharePhotoListener != null)
                    sharePhotoListener.sharePhotoCallback(41003, error.getMessage());
            }
        };

        shareDialog = null;
        shareDialog = new ShareDialog(context);
        shareDialog.registerCallback(mCallbackManager, shareCallback);

        if (ShareDialog.canShow(SharePhotoContent.class) == true) {

            SharePhoto photoShare = new SharePhoto.Builder()
                    .setBitmap(imagebitmap)
                    .setCaption(caption)
                    .build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photoShare)
                    .build();

            shareDialog.show(content);
        } else if (sharePhotoListener != null) {
            sharePhotoListener.sharePhotoCallback(41003, "Share dialog can not show !");
        }
    }
    /**
     * Empty body, so a login completion reported by the base class triggers nothing here.
     */
    @Override
    protected void handleLoginFinish(int errorCode, String errorMsg, AccessToken accessToken){}

    /**
     * Re-encodes the image as JPEG at falling quality until it fits in about 100 KB, then decodes
     * those bytes into a new Bitmap with the same dimensions. Size is counted in whole kilobytes
     * by integer division, so up to 102,399 bytes still counts as 100 and ends the loop.
     */
    private static Bitmap compressImage(Bitmap                 image   ) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        int length = baos.toByteArray().length / 1024;

        int quality = 100;
        // Example: a 350 KB encoding is redone at quality 100, 90, 80 and so on, lowering quality
        // by 10 after each pass. The loop stops once an encoding is 100 KB or less, or after the
        // pass at quality 0.
        while(length > 100 && quality >= 0)
        {
            baos.reset();

            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            length = baos.toByteArray().length / 1024;

            quality -= 10;
        }

        // Decodes the bytes of the last pass, so when even quality 0 stays above 100 KB, that last
        // attempt is what gets shared.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

    /**
     * Calls initialize only while initialized is false, and acquireValidAccessToken only while no
     * token is stored, so repeated shares skip both once they are set.
     */
    private void checkEnvironment(final Activity context)
    {
        if(!initialized)
        {
            super.initialize(context, isNeedFriendsPermissions);
        }

        if(mAccessToken == null)
        {
            super.acquireValidAccessToken(context,false, false);
        }
    }
}
