package com.alletec.doris.ext.ima;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

/**
 * Interface that handles listening to IMA events and errors.
 */
public interface ExoDorisImaWrapperListener {
    void onAdError(AdErrorEvent event);

    void onAdEvent(AdEvent event);

    /**
     * Called with a seek position that lies outside the current ad tag parameter validity window.
     * Answer through replaceAdTagParameters.
     */
    void onRequireAdTagParameters(long positionMs);
}
