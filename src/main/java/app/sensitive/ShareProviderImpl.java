/*
 * Forwards share requests to a ShareHelper that is created on first use and kept for later calls.
 */
package app.sensitive;

import com.common.route.share.ShareProvider;

import sharing.ShareHelper;

public class ShareProviderImpl implements ShareProvider {

    private ShareHelper shareHelper;
    @Override
    public void init() {

    }

    @Override
    public void shareApp(int type, String content, String title, String name, String[] extraImages, int shareType) {
        // shareType is dropped, and sharing runs through the five-argument overload.
        shareApp(type, content, title, name, extraImages);
    }

    @Override
    public void shareApp(int type, String content, String title, String name, String[] extraImages) {
        if(shareHelper==null){
            shareHelper = new ShareHelper();
        }
        shareHelper.shareApp(type, content, title, name, extraImages);
    }
}
