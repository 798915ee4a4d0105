/*
 * Shows one announcement in a dialog whose layout a subclass picks. setAnnouncement stores the
 * announcement info and then builds the view, so a subclass can read info in bindViews.
 */
package announcementdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;

import com.common.common.announcement.net.AnnouncementGetInfoResponse;

import water.color.sort.puzzle.games.R;

/** An announcement in a dialog with a close button; laid out anew when the configuration changes. */
public abstract class AnnouncementDialog extends Dialog {
    /**
     * Null until setAnnouncement runs.
     */
    protected AnnouncementGetInfoResponse.AnnouncementInfoDTO info;

    public AnnouncementDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }

    public void setAnnouncement(AnnouncementGetInfoResponse response) {
        info = response.getData().getAnnouncementInfoDTO();
        refreshLayout(getContext());
    }

    /**
     * Each call inflates a new view, so the close listener and the subclass's views must be bound
     * again after every setContentView.
     */
    public void refreshLayout(Context context) {
        setContentView(LayoutInflater.from(context).inflate(getLayoutId(), null));
        findViewById(R.id.announcement_close).setOnClickListener(v -> dismiss());
        bindViews();
    }

    protected abstract int getLayoutId();

    protected abstract void bindViews();
}
