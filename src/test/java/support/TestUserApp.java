package support;

import android.content.Context;

import com.common.common.UserApp;

/**
 * The manifest's UserApp as each test gets it (robolectric.properties): it first forgets the app's singletons,
 * at the moment the new Application is attached, so that no stray thread of the last test binds them to the old one.
 */
public class TestUserApp extends UserApp {
    @Override
    protected void attachBaseContext(Context base) {
        try {
            AppTest.restart();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.attachBaseContext(base);
    }
}
