/*
 * Holds the SDK's custom permission name as a string constant.
 */
package com.linecorp.ads.sdk.android;

public final class Manifest {
    public static final class permission {
        public static final String NNI_MESSAGE = "jp.naver.SJLGWR.permission.NNI_MESSAGE";
    }
}
