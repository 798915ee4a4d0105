package dialoghelper;

/** The app's hook before one of its dialogs shows; this build has nothing to prepare there. */
public class DialogHelper {
    public static void beforeShowDialog() {
    }
}
