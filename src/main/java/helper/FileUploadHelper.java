/*
 * Reads a local file as UTF-8 text and POSTs it through the shared Volley queue as form fields to
 * OSS_URL plus bucket, directory and file name. It maps the response and error callbacks onto the
 * listener.
 */
package helper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.StringRequest;
import com.common.common.UserAppHelper;
import com.common.route.oss.OSSProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Uploads a file to the object storage as bucket/dir/fileName; the listener hears the result on the main thread. */
public class FileUploadHelper {
    static final String OSS_URL = "https://oss.example/";

    public static void uploadFile(String bucket, String dir, String fileName, String path, boolean overwrite,
                                  final OSSProvider.OnUploadListener listener) {
        final String content;
        try {
            content = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The listener hears a read failure at once on the calling thread, and no request is
            // sent.
            listener.onFailed(e);
            return;
        }
        // For example, bucket "game", dir "logs" and fileName "a.txt" post to OSS_URL +
        // "game/logs/a.txt".
        StringRequest request = new StringRequest(Request.Method.POST, OSS_URL + bucket + "/" + dir + "/" + fileName,
                response -> listener.onSuccess(), error -> listener.onFailed(error)) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The whole file travels as one text form field, so bytes that are not valid UTF-8
                // were already replaced when the file was read.
                params.put("file", content);
                params.put("overwrite", String.valueOf(overwrite));
                return params;
            }
        };
        VolleySingleton.getInstance(UserAppHelper.getApplication()).getRequestQueue().add(request);
    }
}
