package com.linecorp.ads.sdk.android;

/**
 * CrossPromotionEventListener
 * <p/>
 * Implemented by apps to hear how a CrossPromotion loads and when its ads are dismissed.
 */
public interface CrossPromotionEventListener {
    public void onLoadFinish(CrossPromotion promotion);

    public void onLoadFail(CrossPromotion promotion, String message);

    public void onDismiss(CrossPromotion promotion);
}
