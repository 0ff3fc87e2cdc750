// Stand-in for Google's ad request (Google Mobile Ads), which is not served here and is not
// rebuilt: it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
