package com.linecorp.ads.sdk.android;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * CrossPromotionRequest
 * <p/>
 * The form that a CrossPromotion posts to the crossPromotion ads server.
 */
class CrossPromotionRequest {
    private final String mIdentifier;
    private final String mPublisherId;
    private final int mOrientation;

    CrossPromotionRequest(String identifier, String publisherId, int orientation) {
        mIdentifier = identifier;
        mPublisherId = publisherId;
        mOrientation = orientation;
    }

    //The crossPromotion ads server's url, as given to LineAdsSdk.init
    String getUrl() {
        return LineAdsSdk.getInstance().getServerUrl();
    }

    //The identifier is sent only when one was given
    List<NameValuePair> getQueryList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("publisherId", mPublisherId));
        if (mIdentifier != null) {
            list.add(new BasicNameValuePair("identifier", mIdentifier));
        }
        list.add(new BasicNameValuePair("orientation", String.valueOf(mOrientation)));
        return list;
    }
}
