// Stand-in for the Mobile Ads SDK's ad request, which no registry here serves; there is no ad
// server, so the request carries nothing to one.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {
        /**
         * Drops the extras, unlike the SDK, whose builder keeps them in the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
