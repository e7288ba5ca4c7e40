/*
 * An EditTextPreference whose dialog content is wrapped in the app's custom_alert_dialog layout,
 * which shows the title itself, so the builder's own title is removed.
 */
package cz.selnolio.robotBluetoothControl.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;

public class MyEditTextPreference extends EditTextPreference {

    public MyEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public MyEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditTextPreference(Context context) {
        super(context);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // The title appears inside the custom layout built in onCreateDialogView; keeping it on
        // the builder would show it twice.
        builder.setTitle(null);
    }

    /**
     * Used only within onCreateDialogView and recomputed on each call.
     */
    private CharSequence mTitle;
    /**
     * Builds the dialog content from the custom alert dialog layout, with the
     * preference's dialog layout placed into its custom panel and the title
     * shown in the layout's own title view.
     * Returns null if no dialog layout resource is set.
     */
    @Override
    protected View onCreateDialogView() {
        if (getDialogLayoutResource() == 0) {
            return null;
        }

        // Falls back to the preference's own title when no dialog title is set.
        mTitle = getDialogTitle();
        if (mTitle == null) mTitle = getTitle();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View alertDialogLayout = inflater.inflate(R.layout.custom_alert_dialog, null);
        FrameLayout customPanel = (FrameLayout) alertDialogLayout.findViewById(R.id.customPanel);
        // The preference's dialog layout is inflated into customPanel, so its content sits below
        // the custom title.
        customPanel.addView(inflater.inflate(getDialogLayoutResource(), null));

        if (!TextUtils.isEmpty(mTitle)) {
            ((TextView)alertDialogLayout.findViewById(R.id.alertTitle)).setText(mTitle);
        } else {
            // With no title text, the title view is hidden rather than left as an empty row.
            alertDialogLayout.findViewById(R.id.alertTitle).setVisibility(View.GONE);
        }

        // The layout's message view is always hidden; the dialog shows only the inflated content.
        alertDialogLayout.findViewById(R.id.message).setVisibility(View.GONE);

        return alertDialogLayout;
    }
}
