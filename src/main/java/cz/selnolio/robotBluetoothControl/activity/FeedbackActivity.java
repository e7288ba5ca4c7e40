package cz.selnolio.robotBluetoothControl.activity;

import android.os.Bundle;
import android.view.View;

import cz.selnolio.robotBluetoothControl.R;

/**
 * Asks for feedback; the button opens the feedback page in a browser.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    public void onClickFeedbackButton(View view) {
        openUrlInBrowser(getString(R.string.feedback_url));
    }

    /**
     * Left empty because cancelling a wait message does nothing on this screen.
     */
    @Override
    public void onCancelWaitMsg(View v) {
    }
}
