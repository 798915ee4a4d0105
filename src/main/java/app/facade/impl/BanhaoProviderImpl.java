package app.facade.impl;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.common.route.banhao.BanhaoProvider;

import water.color.sort.puzzle.games.R;

/** Shows the game's licence number (R.string.banhao_text) as a toast and gives it to the game. */
public class BanhaoProviderImpl implements BanhaoProvider {
    @Override
    public void showBanhao(Context context) {
        Toast.makeText(context, context.getString(R.string.banhao_text), Toast.LENGTH_LONG).show();
    }

    @Override
    public String getBanhaoInGame(Activity activity) {
        return activity.getString(R.string.banhao_text);
    }
}
