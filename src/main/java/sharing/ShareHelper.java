/*
 * Builds one send intent from the text, the subject and the image paths. It wraps the intent in a
 * chooser, starts it from the application context, and then reports the share type to the game.
 */
package sharing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.callback.GameCallbackHandler;

import com.common.common.UserAppHelper;

import java.io.File;
import java.util.ArrayList;

/** Shares the app through the system's send chooser: the text, the title as subject and the images. */
public class ShareHelper {
    public void shareApp(int type, String content, String title, String name, String[] extraImages) {
        Context context = UserAppHelper.getApplication();
        ArrayList<Uri> images = new ArrayList<>();
        if (extraImages != null) {
            for (String path : extraImages) {
                images.add(ShareFileProvider.getUri(context, new File(path)));
            }
        }
        // With no images this is a plain-text ACTION_SEND. With one or more images it is
        // ACTION_SEND_MULTIPLE, even for a single image.
        Intent send = new Intent(images.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        send.setType(images.isEmpty() ? "text/plain" : "image/*");
        send.putExtra(Intent.EXTRA_TEXT, content);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        if (!images.isEmpty()) {
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
            // Lets the chosen target read the content URIs that ShareFileProvider serves.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(send, name);
        // Required because the chooser is started from the application context, not from an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        // Runs as soon as the chooser is started, not after the user picks a target.
        GameCallbackHandler.getInstance().reportAfterShare(type);
    }
}
