package com.dravorio.sdk.common;

/**
 * A user signed in with a social account.
 */
public class SocialUser {
    public String userId;
    public String username;
    public String email;
    public String profilePictureUrl;
    public String accessToken;
    public String tokenSecret;
}
