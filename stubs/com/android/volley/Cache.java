// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/** Only the type of the cache entry that Response.success takes; the stand-in keeps no response cache. */
public interface Cache {
    class Entry {
    }
}
