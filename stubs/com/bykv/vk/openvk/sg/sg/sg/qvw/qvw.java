// Stand-in for the Pangle ad SDK's media cache task (obfuscated name), named by app.filecache.CacheTaskListener.
package com.bykv.vk.openvk.sg.sg.sg.qvw;

public class qvw {
}
