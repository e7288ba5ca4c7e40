/*
 * Opens the feedback screen from the main menu and presses its button, checking the browser intent
 * and the fallback message. The button is found by walking the content view, not by id. With
 * Robolectric's activity check on and no browser installed, the same press must start nothing and
 * show a toast instead.
 */
package cz.selnolio.robotBluetoothControl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import cz.selnolio.robotBluetoothControl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Clicks every Button directly inside the content's root layout, then idles so posted toasts
     * or starts happen.
     */
    private static void clickFeedbackButton(FeedbackActivity activity) {
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof Button) {
                page.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuItemOpensFeedbackWhoseButtonViewsFeedbackAddress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.showMenu).performClick();
        // The menu must be opened first so the feedback item exists.
        main.findViewById(R.id.menu_feedback).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        clickFeedbackButton(feedback);
        Intent view = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address comes from the feedback_url string resource, so the test follows that
        // resource.
        assertEquals(Uri.parse(feedback.getString(R.string.feedback_url)), view.getData());
    }

    @Test
    public void withoutBrowserButtonAsksToInstallOne() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // With this on, an intent no activity resolves is not recorded as started; nothing
        // resolves a web address here.
        shadowOf(feedback.getApplication()).checkActivities(true);
        clickFeedbackButton(feedback);

        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertEquals(feedback.getString(R.string.install_browser), ShadowToast.getTextOfLatestToast());
    }
}
