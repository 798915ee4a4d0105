package support;

import android.content.Context;

import com.common.common.UserApp;

/**
 * The manifest's UserApp as each test gets it (robolectric.properties): it forgets the app's singletons once the
 * new Application is attached, so that a stray thread of the last test can only bind them to the new one.
 */
public class TestUserApp extends UserApp {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            AppTest.restart();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
