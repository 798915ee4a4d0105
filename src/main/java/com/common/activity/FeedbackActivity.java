package com.common.activity;

import android.app.Activity;
import android.os.Bundle;

import com.common.route.shortcut.ShortcutProvider;

import water.color.sort.puzzle.games.R;

/** The feedback screen a launcher shortcut opens: reports that it opened and, on submit, that feedback was sent. */
public class FeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ShortcutProvider shortcuts = router.ServiceLocator.getInstance().getProvider(ShortcutProvider.class);
        shortcuts.uploadShortcutFeedbackEvent(getIntent());
        findViewById(R.id.feedback_submit).setOnClickListener(v -> {
            shortcuts.uploadShortcutSubmitEvent(getIntent(), getIntent().getStringExtra("LauncherType"));
            finish();
        });
    }
}
