// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): ad request settings.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        /**
         * Both setters ignore their arguments, unlike Google Mobile Ads.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
