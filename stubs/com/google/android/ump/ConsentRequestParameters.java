// Stand-in for Google's User Messaging Platform (UMP consent SDK, not on Maven Central): the members the app calls.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
