// Stand-in for the Pangle ad SDK's media error type (obfuscated name), named by app.media.MediaStatus.
package com.bykv.vk.openvk.sg.sg.sg.qvw;

public class D {
}
