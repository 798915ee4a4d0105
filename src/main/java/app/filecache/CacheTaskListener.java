/*
 * Contract for a file cache task: it holds a URL, reports a path, name and length, and checks
 * whether a given task is cached.
 */
package app.filecache;

import com.bykv.vk.openvk.sg.sg.sg.qvw.qvw;

public interface CacheTaskListener {
    void reset();
    void setUrl(String url);

    String getUrl();

    String getPath();

    String getName();

    long getLength(qvw task);

    boolean checkCached(qvw task);
}
