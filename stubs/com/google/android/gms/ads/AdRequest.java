// Stand-in for the ad SDK's AdRequest: a plain value; nothing is sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
