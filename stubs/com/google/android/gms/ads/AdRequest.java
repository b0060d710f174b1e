// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a request carries
// nothing, as there is no ad network to send it to.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
