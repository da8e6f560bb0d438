/*
 * Integer login types. AUTO and GUEST are for login only; FACEBOOK and TWITTER are the social
 * types.
 */
package com.dravorio.sdk.account;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PZType {
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_GUEST = 1;
    public static final int TYPE_FACEBOOK = 10;
    public static final int TYPE_TWITTER = 15;

    /**
     * Source-retained marker annotations with no members. They only document which ints a
     * parameter expects.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PZLoginType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PZSocialType {
    }
}
