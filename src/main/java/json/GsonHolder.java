package json;

import com.google.gson.Gson;

/** The app's one Gson instance. */
public class GsonHolder {
    public static final Gson gson = new Gson();
}
