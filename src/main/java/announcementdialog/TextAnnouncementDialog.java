/*
 * Text form of the announcement dialog, which puts the announcement's title and content into the
 * two text views of its layout.
 */
package announcementdialog;

import android.app.Activity;
import android.widget.TextView;

import water.color.sort.puzzle.games.R;

public class TextAnnouncementDialog extends AnnouncementDialog {
    public TextAnnouncementDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.announcement_text_dialog;
    }

    /**
     * Reads info, so setAnnouncement must have stored it before the layout is refreshed.
     */
    @Override
    protected void bindViews() {
        ((TextView) findViewById(R.id.announcement_title)).setText(info.getTitle());
        ((TextView) findViewById(R.id.announcement_content)).setText(info.getContent());
    }
}
