package app.facade;

import android.app.Application;

/** The one place where the app registers its providers with the service locator. */
public class AppFacade {
    public static void init(Application application) {
    }
}
