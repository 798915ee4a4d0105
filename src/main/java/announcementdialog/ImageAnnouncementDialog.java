/*
 * Image form of the announcement dialog: the picture comes from a file path set apart from the
 * announcement info, and is decoded when views are bound.
 */
package announcementdialog;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import water.color.sort.puzzle.games.R;

public class ImageAnnouncementDialog extends AnnouncementDialog {
    private String imagePath;

    public ImageAnnouncementDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // Binds at once, so the picture appears without rebuilding the layout.
        bindViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.announcement_image_dialog;
    }

    @Override
    protected void bindViews() {
        // With no path, the image view keeps whatever the layout gives it.
        if (imagePath != null) {
            ((ImageView) findViewById(R.id.announcement_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
    }
}
