package com.dravorio.sdk.common;

/**
 * Result of a social sign-in.
 */
public interface AuthCallback {

    void onSuccess(SocialUser socialUser);

    void onError(Throwable err);

    void onCancel();
}
