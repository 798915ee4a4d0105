/*
 * Checks two helpers under Robolectric: a saved view goes back once into its old index with its
 * old layout params, and ListValidatorAdapter validates a list with the wrapped lambda and is
 * equal, with equal hash codes, exactly when the lambda is the same.
 */
package io.bidmachine.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.yandex.div.core.expression.variables.ListValidatorAdapter;
import java.util.Arrays;
import java.util.List;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the views need no app bootstrap
public class AdSdkPiecesTest {

    @Test
    public void viewPlaceholder_putsViewBackIntoItsOldSlotOnce() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View view = new View(parent.getContext());
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(10, 20);
        // Siblings on both sides make index 1 mean the old slot, since appending would give 2 and
        // inserting at the front would give 0.
        parent.addView(new View(parent.getContext()));
        parent.addView(view, params);
        parent.addView(new View(parent.getContext()));
        ViewPlaceholder placeholder = new ViewPlaceholder();

        placeholder.saveView(view);
        parent.removeView(view);
        placeholder.restoreView(view);

        assertEquals(1, parent.indexOfChild(view));
        assertSame(params, view.getLayoutParams());
        // After a second removal the restore leaves the view detached, which shows the first
        // restore used up the saved slot.
        parent.removeView(view);
        placeholder.restoreView(view);
        assertNull(view.getParent());
    }

    @Test
    public void listValidatorAdapter_checksWithTheLambdaAndEqualsByIt() {
        Function1<List<?>, Boolean> shortList = list -> list.size() < 3;
        ListValidatorAdapter validator = new ListValidatorAdapter(shortList);

        assertTrue(validator.isValid(Arrays.asList(1)));
        assertFalse(validator.isValid(Arrays.asList(1, 2, 3)));
        // Two adapters over the same lambda instance are equal, while one over a different lambda
        // is not, even though that lambda also accepts short lists.
        assertEquals(validator, new ListValidatorAdapter(shortList));
        assertEquals(validator.hashCode(), new ListValidatorAdapter(shortList).hashCode());
        assertNotEquals(validator, new ListValidatorAdapter(list -> true));
    }
}
