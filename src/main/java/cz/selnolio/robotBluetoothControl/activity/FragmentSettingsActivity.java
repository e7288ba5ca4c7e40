/*
 * Hosts the settings screen as a header list of preference fragments, restyling that list and
 * choosing a two-pane layout from the physical screen diagonal. Each fragment loads its XML,
 * attaches validators to the listed keys and, on resume, writes its index into the shared static
 * activePosition. initHeaderDesign reads that index to select the same header again in multi-pane
 * mode. Static fields carry the bind address from the launching intent to ConnectionPreference and
 * route NFC tag intents: onNewIntent sends a tag to the write dialog while writeNfcTag is set, and
 * otherwise to the resumed ImportExportPreference. That fragment lists .xml files in an export
 * directory watched by a FileObserver, and it puts storage permission requests in front of
 * directory access.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.Utils;
import cz.selnolio.robotBluetoothControl.adapter.ExportListAdapter;
import cz.selnolio.robotBluetoothControl.adapter.XmlSectionListAdapter;
import cz.selnolio.robotBluetoothControl.preference.PreferenceManager;
import cz.selnolio.robotBluetoothControl.validatePreference.ValidateHexPreference;
import cz.selnolio.robotBluetoothControl.validatePreference.ValidateIntPreference;
import cz.selnolio.robotBluetoothControl.validatePreference.ValidateListPreference;
import cz.selnolio.robotBluetoothControl.validatePreference.ValidateNotEmptyPreference;
import cz.selnolio.robotBluetoothControl.validatePreference.ValidateVibrateOnPreference;
import cz.selnolio.robotBluetoothControl.widget.DirectoryChooser;
import cz.selnolio.robotBluetoothControl.widget.ImportMenuFragmentDialog;
import cz.selnolio.robotBluetoothControl.widget.ListView.SwipeDismissListViewTouchListener;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;
import cz.selnolio.robotBluetoothControl.widget.NfcWriteTagDialogFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each activity start, back press and fragment start from this screen is paired with a custom
 * transition animation, and NFC dispatch is active only between onResume and onPause.
 */
public class FragmentSettingsActivity extends PreferenceActivity {

    /**
     * Header list as last built by onBuildHeaders or restored in onCreate; initHeaderDesign
     * installs the custom adapter only while it is non-null.
     */
    private List<Header> headerData = null;

    /**
     * Static so the static nested ConnectionPreference can read them; both are set from the intent
     * extras "ip" and "port" on every onCreate, and either is null when its extra is absent or
     * there are no extras.
     */
    private static String bindOnIp = null;
    private static String bindOnPort = null;
    /**
     * Index of the last resumed fragment, from 0 for CommandsPreference up to 8 for
     * ImportExportPreference, used by initHeaderDesign to click that row again in multi-pane mode.
     */
    private static int activePosition = 0;
    /**
     * The resumed ImportExportPreference, set in its onResume and cleared in its onDetach;
     * onNewIntent hands tags to be read to it.
     */
    private static ImportExportPreference importExportPreference = null;
    /**
     * True while the NFC write dialog is showing, toggled by that dialog's show/hide listener;
     * while true, onNewIntent writes to the tag instead of reading it.
     */
    private static boolean writeNfcTag = false;

    @Override
    public void onBuildHeaders(List<Header> listHeader) {
        loadHeadersFromResource(R.xml.pref_headers, listHeader);
        // The footer is inflated with no parent, so the list view supplies its layout params when
        // it is added.
        setListFooter(getLayoutInflater().inflate(R.layout.pref_header_install_pro, null));
        // Keeps the same list the framework filled, so the custom adapter installed later shows
        // exactly these headers.
        this.headerData = listHeader;
    }

    /**
     * Lets the framework set the crumbs, then hides the parent of the android.R.id.title view,
     * which removes the whole title strip; if either view is missing nothing changes.
     */
    public void showBreadCrumbs(CharSequence title, CharSequence shortTitle) {
        super.showBreadCrumbs(title, shortTitle);
        View v = findViewById(android.R.id.title);
        if (v != null) {
            v = (View) v.getParent();
            if (v != null)
                v.setVisibility(View.GONE);
        }
    }


    /**
     * Loads a new Typeface from the assets on every call; initHeaderDesign calls it each time it
     * builds the header adapter.
     */
    protected Typeface getIconFont() {
        return Typeface.createFromAsset(getAssets(), "fonts/rbc_icons.ttf");
    }

    /**
     * Runs on each onCreate, so a recreated activity takes its values from the current intent.
     */
    private void setBindInformation() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bindOnIp = extras.getString("ip", null);
            bindOnPort = extras.getString("port", null);
        } else {
            bindOnIp = null;
            bindOnPort = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBindInformation();

        // Strips padding and margins from the list's parent LinearLayout, from that layout's
        // parent, and from each LinearLayout child of the outer one, and paints them white; each
        // cast assumes the framework nests LinearLayouts here.
        ListView lv = getListView();
        try {
            if (lv != null) {
                LinearLayout llList = (LinearLayout) lv.getParent();
                if (llList != null) {
                    removeMarginAndPaddingFromLinearLayout(llList);

                    LinearLayout llParent = (LinearLayout) llList.getParent();
                    if (llParent != null) {
                        removeMarginAndPaddingFromLinearLayout(llParent);

                        int cnt = llParent.getChildCount();
                        for (int i = 0; i < cnt; i++) {
                            View v = llParent.getChildAt(i);
                            if (v instanceof LinearLayout) {
                                removeMarginAndPaddingFromLinearLayout((LinearLayout) v);
                            }
                        }
                    }
                }
            }

            // Restores the headers and the selected index from the keys PreferenceActivity saves;
            // an index outside 0..size-1 leaves activePosition unchanged, e.g. with 9 headers a
            // saved 9 is ignored.
            if (savedInstanceState != null) {
                ArrayList<Header> data = savedInstanceState.getParcelableArrayList(":android:headers");
                if (data != null) {
                    headerData = new ArrayList<Header>();
                    headerData.addAll(data);

                    int cur = savedInstanceState.getInt(":android:cur_header", 0);
                    if (cur >= 0 && cur < headerData.size()) {
                        FragmentSettingsActivity.activePosition = cur;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Zeroes padding and margins, including start and end margins on API 17 and above, and sets a
     * white background; the layout params must be LinearLayout.LayoutParams or the cast throws.
     */
    protected void removeMarginAndPaddingFromLinearLayout(LinearLayout linearLayout) {
        linearLayout.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginEnd(0);
            params.setMarginStart(0);
        }
        // The params are set back so that a layout pass picks up the new margins.
        linearLayout.setLayoutParams(params);

        linearLayout.offsetLeftAndRight(0);

        linearLayout.setBackgroundResource(R.color.white);
    }

    /**
     * Called from every onResume; when the activity shows a single fragment without headers there
     * is nothing to restyle.
     */
    protected void initHeaderDesign() {
        if (!hasHeaders()) {
            return;
        }

        ListView lv = getListView();
        if (lv != null) {
            lv.setPadding(0, 0, 0, 0);
            lv.offsetLeftAndRight(0);
            lv.setBackgroundResource(R.drawable.main_background);
            lv.setSelector(R.drawable.pref_header_selector);
            lv.setDivider(new ColorDrawable(getResources().getColor(R.color.black)));
            lv.setDividerHeight(1);
            if (this.headerData != null) {
                // Replaces the framework header adapter with MyHeaderAdapter so icons are drawn in
                // the icon font; skipped when headerData was never set.
                lv.setAdapter(new MyHeaderAdapter(this, headerData, R.layout.pref_header_item, getIconFont()));
            }
            // In two-pane mode, clicking the stored position reopens the fragment last resumed,
            // e.g. import/export after activePosition became 8.
            if (isMultiPane()) {
                lv.performItemClick(lv, FragmentSettingsActivity.activePosition, lv.getItemIdAtPosition(FragmentSettingsActivity.activePosition));
            }
        }

    }

    /**
     * Click handler referenced by name from a layout; forwards to the static helper with this
     * activity.
     */
    public void onClickInstallProVersion(View v) {
        installProVersion(this);
    }

    /**
     * Opens the store listing for the package named by R.string.proVersionPackage through the
     * market: scheme, then falls back to the https details page when no app handles that scheme;
     * if neither is handled nothing happens.
     */
    protected static void installProVersion(Activity activity) {
        if (activity != null) {
            String appId = activity.getString(R.string.proVersionPackage);
            try {
                activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
            } catch (ActivityNotFoundException anfe) {
                try {
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));

                } catch (ActivityNotFoundException anfe2) {
                }
            }
        }
    }

    /**
     * overridePendingTransition has to follow startActivity directly to apply, so each start made
     * through this method gets the forward animation.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    /**
     * Click handler referenced by name from a layout; goes through the overridden startActivity,
     * so the forward animation applies.
     */
    public void onClickButtonTestDevice(View v) {
        startActivity(new Intent(this, TestDevice.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restyling runs on every resume, so the header list is rebuilt and the active row clicked
        // again after returning from another activity.
        initHeaderDesign();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // With null filters and tech lists every discovered tag is delivered here; SINGLE_TOP
            // makes the tag arrive through onNewIntent instead of a new instance, and the mutable
            // PendingIntent lets the system add the tag extra.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Foreground dispatch may be enabled only while the activity is resumed, so it is
            // turned off before pausing.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation gets the reverse animation pair.
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    @Override
    public void startWithFragment(String fragmentName, Bundle args, Fragment resultTo, int resultRequestCode, int titleRes, int shortTitleRes) {
        // Opening a fragment as its own screen gets the same forward animation as startActivity.
        super.startWithFragment(fragmentName, args, resultTo, resultRequestCode, titleRes, shortTitleRes);
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    /**
     * Two panes only when the physical diagonal is at least 6.6 inches, computed from the pixel
     * counts divided by the per-axis dpi. Example: 1080x1920 at 400 dpi gives 2.7 and 4.8 inches,
     * sqrt(7.29 + 23.04) ≈ 5.51, so a single pane. Any exception also gives a single pane.
     */
    @Override
    public boolean onIsMultiPane() {
        boolean result = false;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // widthPixels is an int and xdpi a float, so the division is done in floating point.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            // screen diagonal
            double screenInches = Math.sqrt(x + y);
            Log.i(">", Double.toString(screenInches));

            result = (screenInches >= 6.6);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Accepts only classes that extend BasePreferenceFragment, which every preference fragment in
     * this class does, and refuses null or unknown names; the class is loaded without running its
     * static initialisers.
     */
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        try {
            Class<?> fragmentClass = Class.forName(fragmentName, false, getClassLoader());
            return BasePreferenceFragment.class.isAssignableFrom(fragmentClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The tag is null for intents that do not come from NFC. The write branch looks the dialog up
     * by the same simple-name tag onWriteNfcTag uses when it shows the dialog.
     */
    protected void onNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (writeNfcTag) {
            ((NfcWriteTagDialogFragment) getFragmentManager().findFragmentByTag(
                    NfcWriteTagDialogFragment.class.getSimpleName())).WriteNfcTag(tag);
        } else if (importExportPreference != null) {
            importExportPreference.onReadNfcTag(tag);
        }
    }

    /**
     * Shared base for the settings fragments: static validators, summaries that show each
     * preference's current value, and a view tweak adding a white background, 10 dp padding and
     * the header selector.
     */
    public static class BasePreferenceFragment extends PreferenceFragment {
        /**
         * Static, so one validator instance serves every fragment and every key it is attached to.
         */
        protected final static ValidateHexPreference validateHex = new ValidateHexPreference();
        protected final static ValidateNotEmptyPreference validateNotEmpty = new ValidateNotEmptyPreference();
        protected final static ValidateIntPreference validatePeriodPreference = new ValidateIntPreference(5, 50, 60000, R.string.repeat_period, R.string.period_desc_error);
        protected final static ValidateListPreference validateListPreference = new ValidateListPreference();

        /**
         * Attaches the listener when it is non-null and sets the summary to the current value: an
         * EditTextPreference's text, a ListPreference's chosen entry, or empty for other types or
         * an unset list. A key missing from the hierarchy is skipped, so this must run after
         * addPreferencesFromResource.
         */
        protected void initPreference(String key, Preference.OnPreferenceChangeListener listener) {
            Preference pref = findPreference(key);
            if (pref != null) {
                if (listener != null)
                    pref.setOnPreferenceChangeListener(listener);
                String summary = "";
                if (pref instanceof EditTextPreference) {
                    // getText may be null for a preference with no value, which clears the
                    // summary.
                    summary = ((EditTextPreference) pref).getText();
                } else if (pref instanceof ListPreference) {
                    CharSequence s = ((ListPreference) pref).getEntry();
                    if (s != null)
                        summary = s.toString();
                }

                pref.setSummary(summary);
            }
        }

        protected void setPreferenceSummary(String key, String summary) {
            Preference pref = findPreference(key);
            if (pref != null)
                pref.setSummary(summary);
        }

        /**
         * Applies the same listener to each key in order; an empty array does nothing.
         */
        protected void initPreferenceList(String[] list, Preference.OnPreferenceChangeListener listener) {
            for (String key : list)
                initPreference(key, listener);
        }

        /**
         * Scales by the horizontal physical dpi over DENSITY_DEFAULT (160), not by the display's
         * density bucket; e.g. xdpi 320 gives factor 2, so 10 dp becomes 20 px after rounding.
         */
        protected int dpToPx(int dp) {
            float screenDpi = getResources().getDisplayMetrics().xdpi;
            float factor = screenDpi / DisplayMetrics.DENSITY_DEFAULT;
            return Math.round(dp * factor);
        }

        /**
         * Pads the container top and bottom, and the inner android.R.id.list on all sides, by 10
         * dp, and puts the header selector on that list; a null container or view is skipped.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            int pad = dpToPx(10);

            if (container != null) {
                container.setBackgroundResource(R.color.white);
                container.setPadding(0, pad, 0, pad);
            }

            if (v != null) {
                ListView lv = (ListView) v.findViewById(android.R.id.list);
                if (lv != null) {
                    lv.setPadding(pad, pad, pad, pad);
                    lv.setSelector(R.drawable.pref_header_selector);
                }

            }
            return v;
        }
    }

    /**
     * The hexPref keys get the hex validator and the buttonText keys the not-empty validator;
     * hexPref holds 21 keys, the 16 function keys plus five direction and stop keys, while
     * buttonText holds only the 16 function keys.
     */
    public static class CommandsPreference extends BasePreferenceFragment {
        protected final static String[] hexPref = new String[]{"pref_left_value",
                "pref_up_value", "pref_right_value", "pref_stop_value", "pref_down_value",
                "pref_f1_value", "pref_f2_value", "pref_f3_value", "pref_f4_value",
                "pref_f5_value", "pref_f6_value", "pref_f7_value", "pref_f8_value",
                "pref_f9_value", "pref_fa_value", "pref_fb_value", "pref_fc_value",
                "pref_fd_value", "pref_fe_value", "pref_ff_value", "pref_fg_value"};

        protected final static String[] buttonText = new String[]{
                "pref_f1_text", "pref_f2_text", "pref_f3_text", "pref_f4_text", "pref_f5_text",
                "pref_f6_text", "pref_f7_text", "pref_f8_text", "pref_f9_text", "pref_fa_text", "pref_fb_text",
                "pref_fc_text", "pref_fd_text", "pref_fe_text", "pref_ff_text", "pref_fg_text"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Applies the XML defaults before the hierarchy is built; with readAgain false, values
            // already stored are left in place.
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_commands, false);
            addPreferencesFromResource(R.xml.pref_commands);

            initPreferenceList(hexPref, validateHex);
            initPreferenceList(buttonText, validateNotEmpty);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Records this fragment's header index for initHeaderDesign; the other fragments write
            // their own values from 1 to 8 the same way.
            FragmentSettingsActivity.activePosition = 0;
        }
    }

    // heartbeat
    public static class HeartbeatPreference extends BasePreferenceFragment {
        protected final static ValidateIntPreference validateTimeoutPreference = new ValidateIntPreference(5, 50, 60000, R.string.answer_timeout, R.string.answer_timeout_error);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_heartbeat, false);
            addPreferencesFromResource(R.xml.pref_heartbeat);

            initPreference("pref_heartbeat_period", validatePeriodPreference);
            initPreference("pref_heartbeat_value", validateHex);
            initPreference("pref_heartbeat_answer_timeout_message", validateNotEmpty);
            initPreference("pref_heartbeat_answer_timeout", validateTimeoutPreference);

        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentSettingsActivity.activePosition = 1;
        }
    }

    // connection
    public static class ConnectionPreference extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_connection, false);
            addPreferencesFromResource(R.xml.pref_connection);

            // The repeat count gets its own validator, while one port validator instance is shared
            // by the UDP and TCP port keys.
            initPreference("pref_udp_datagram_repeat_num", new ValidateIntPreference(2, 2, 16, R.string.number_of_repetitions, R.string.number_of_repetitions_error));
            ValidateIntPreference portValidator = new ValidateIntPreference(5, 0, 65535, R.string.listen_on_port, R.string.tcp_udp_port_range_error);
            initPreference("pref_udp_listen_on_port", portValidator);
            initPreference("pref_tcp_listen_on_port", portValidator);

            // The bind summary is shown only when both the ip and the port extras were supplied;
            // otherwise it is cleared with null.
            if (FragmentSettingsActivity.bindOnPort != null && FragmentSettingsActivity.bindOnIp != null) {
                setPreferenceSummary("pref_show_bind_info", getString(R.string.bind_on, FragmentSettingsActivity.bindOnIp, FragmentSettingsActivity.bindOnPort));
            } else {
                setPreferenceSummary("pref_show_bind_info", null);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentSettingsActivity.activePosition = 2;
        }
    }

    // gui
    public static class GuiPreference extends BasePreferenceFragment {
        protected final static ValidateIntPreference validateVibratePeriodPreference = new ValidateIntPreference(4, 10, 1000, R.string.pref_vibrate_Period_title, R.string.vibrate_period_desc_error);
        protected final static ValidateVibrateOnPreference validateVibrateOnPreference = new ValidateVibrateOnPreference();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_gui, false);
            addPreferencesFromResource(R.xml.pref_gui);

            // The encoding and the clear command use validators shared with the other fragments,
            // while the vibrate keys use the two static validators declared above.
            initPreference("pref_input_encoding", validateListPreference);
            initPreference("pref_repeat_period", validatePeriodPreference);
            initPreference("pref_vibrate_period", validateVibratePeriodPreference);
            initPreference("pref_vibrate_on", validateVibrateOnPreference);
            initPreference("pref_clear_command", validateHex);
        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentSettingsActivity.activePosition = 3;
        }
    }

    // acc
    public static class AccPreference extends BasePreferenceFragment {
        protected final static ValidateIntPreference validateSamplingIntervalPreference = new ValidateIntPreference(4, 0, 1000, R.string.sampling_interval, R.string.sampling_interval_error);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_acc, false);
            addPreferencesFromResource(R.xml.pref_acc);

            // The template must be non-empty; the suffix, decimal places and multiplier use the
            // shared list validator.
            initPreference("pref_acc_msg_template", validateNotEmpty);
            initPreference("pref_acc_msg_template_suffix", validateListPreference);
            initPreference("pref_acc_msg_template_decimal_places", validateListPreference);
            initPreference("pref_acc_msg_template_multiplier", validateListPreference);
            initPreference("pref_acc_sampling_interval", validateSamplingIntervalPreference);
        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentSettingsActivity.activePosition = 4;
        }
    }

    // gps
    public static class GpsPreference extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_gps, false);
            addPreferencesFromResource(R.xml.pref_gps);

            initPreference("pref_gps_msg_template", validateNotEmpty);
            initPreference("pref_gps_msg_template_suffix", validateListPreference);
        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentSettingsActivity.activePosition = 5;
        }
    }

    // sw_joystick
    public static class SwJoystickPreference extends BasePreferenceFragment {
        protected final static ValidateIntPreference validateRadiusPreference = new ValidateIntPreference(4, 1, 1024, R.string.pref_swjoystick_radius, R.string.swjoystick_radius_error);
        protected final static ValidateIntPreference validateSamplingIntervalPreference = new ValidateIntPreference(3, 0, 200, R.string.sampling_interval, R.string.sampling_interval_error_swj);
        protected final static String[] hexPref = new String[]{"pref_swjoystick_up_cmd",
                "pref_swjoystick_right_and_up_cmd", "pref_swjoystick_right_cmd", "pref_swjoystick_right_and_down_cmd",
                "pref_swjoystick_down_cmd", "pref_swjoystick_left_and_down_cmd", "pref_swjoystick_left_cmd",
                "pref_swjoystick_left_and_up_cmd", "pref_swjoystick_center_cmd"};
        protected final static String[] listPref = new String[]{"pref_swjoystick_decimal_places", "pref_swrj_msg_template_suffix"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_sw_joystick, false);
            addPreferencesFromResource(R.xml.pref_sw_joystick);

            // The list keys, template, direction commands, radius and sampling interval each get
            // their own validator; the two arrays are processed by initPreferenceList in their
            // declared order.
            initPreferenceList(listPref, validateListPreference);
            initPreference("pref_swjoystick_msg_template", validateNotEmpty);
            initPreferenceList(hexPref, validateHex);
            initPreference("pref_swjoystick_radius", validateRadiusPreference);
            initPreference("pref_swjoystick_sampling_interval", validateSamplingIntervalPreference);
        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentSettingsActivity.activePosition = 6;
        }
    }

    /**
     * Attaches the list validator to two list keys, the not-empty validator to the two templates
     * and the hex validator to every D-pad and button command key.
     */
    public static class GamepadPreference extends BasePreferenceFragment {
        protected final static String[] notEmptyPref = new String[]{"pref_dpad_msg_template", "pref_gjm_msg_template"};
        protected final static String[] hexPref = new String[]{"pref_dpad_up_cmd", "pref_dpad_right_cmd",
                "pref_dpad_down_cmd", "pref_dpad_left_cmd", "pref_dpad_center_cmd", "pref_gamepad_button_x_cmd",
                "pref_gamepad_button_a_cmd", "pref_gamepad_button_y_cmd", "pref_gamepad_button_1_cmd", "pref_gamepad_button_2_cmd",
                "pref_gamepad_button_3_cmd", "pref_gamepad_button_4_cmd", "pref_gamepad_button_5_cmd", "pref_gamepad_button_6_cmd",
                "pref_gamepad_button_7_cmd", "pref_gamepad_button_8_cmd", "pref_gamepad_button_9_cmd", "pref_gamepad_button_10_cmd",
                "pref_gamepad_button_11_cmd", "pref_gamepad_button_12_cmd", "pref_gamepad_button_13_cmd", "pref_gamepad_button_14_cmd",
                "pref_gamepad_button_15_cmd", "pref_gamepad_button_16_cmd", "pref_gamepad_button_b_cmd",
                "pref_gamepad_button_thumbl_cmd", "pref_gamepad_button_thumbr_cmd", "pref_gamepad_button_r1_cmd",
                "pref_gamepad_button_l1_cmd", "pref_gamepad_button_start_cmd", "pref_gamepad_button_select_cmd"};
        protected final static String[] listPref = new String[]{"pref_gamepad_joystick_decimal_places", "pref_gjm_msg_template_suffix"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_gamepad, false);
            addPreferencesFromResource(R.xml.pref_gamepad);

            initPreferenceList(listPref, validateListPreference);
            initPreferenceList(notEmptyPref, validateNotEmpty);
            initPreferenceList(hexPref, validateHex);
        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentSettingsActivity.activePosition = 7;
        }
    }

    /**
     * Replaces the preference list with a custom view: a list of .xml files in the export
     * directory, a path header and an export button. A tap calls onImportFile, a long press opens
     * the import menu and a swipe deletes the file; the export button, path header, import and
     * rename actions show the available_in_pro_version toast.
     */
    public static class ImportExportPreference extends BasePreferenceFragment {
        private static final String TAG = ImportExportPreference.class.getName();

        /**
         * Permission request codes that onRequestPermissionsResult uses to continue the action
         * that asked: 101 sets the export directory, 102 opens the directory chooser and 103 opens
         * the export dialog.
         */
        private final int OnExternalStoragePermissionResult = 101;
        private final int OnExternalStoragePermissionResultStartDirChooser = 102;
        private final int OnExternalStoragePermissionResultStartExport = 103;
        /**
         * Messages reported through OnMessage during an import or export; cleared when a new
         * section dialog opens, and a non-empty list at completion shows the error dialog instead
         * of the success toast.
         */
        private final ArrayList<String> msg = new ArrayList<String>();

        private ListView exportList = null;
        private Button exportBtn = null;
        private TextView exportPathText = null;
        private ViewGroup exportPathTitleBox = null;
        private TextView dirIcon = null;
        private TextView nfcIcon = null;
        private FileObserver fileObserver = null;
        private ExportListAdapter exportListAdapter;
        private SwipeDismissListViewTouchListener exportTouchListener;
        private Toast toast = null;
        private NfcAdapter nfcAdapter = null;

        /**
         * Swipe-to-delete callbacks; every row can be dismissed.
         */
        private final SwipeDismissListViewTouchListener.DismissCallbacks exportListDeleteListener = new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive highest first, so each getItem reads a row that earlier
                // removals have not shifted; e.g. removing rows 4 then 1 keeps index 1 valid.
                // Nothing is deleted while exportDir is null.
                for (int position : reverseSortedPositions) {
                    if (exportDir != null) {
                        String fileName = exportListAdapter.getItem(position);
                        if (fileName != null) {
                            File file = new File(exportDir.getAbsolutePath() + "/" + fileName);
                            onFileDelete(file);
                        }
                    }
                }
            }
        };

        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the export button and the path header are routed here by view id; any other
                // id is ignored.
                switch (v.getId()) {
                    case R.id.exportBtn:
                        onExportButtonClick();
                        break;
                    case R.id.export_title_box:
                        onExportPathClick();
                        break;
                }
            }
        };

        /**
         * Routes the long-press menu's actions for the chosen file to this fragment's handlers.
         */
        private final ImportMenuFragmentDialog.ClickListener importMenuClickListener = new ImportMenuFragmentDialog.ClickListener() {
            @Override
            public void onImport(File file) {
                onImportFile(file);
            }

            @Override
            public void onRename(File file) {
                onRenameFile(file);
            }

            @Override
            public void onDelete(File file) {
                onFileDelete(file);
            }

            @Override
            public void onShare(File file) {
                onShareFile(file);
            }

            @Override
            public void onNfcTag(File file) {
                onWriteNfcTag(file);
            }
        };

        /**
         * Keeps FragmentSettingsActivity.writeNfcTag true while the write dialog is up, so
         * onNewIntent sends tags to that dialog instead of reading them.
         */
        private final NfcWriteTagDialogFragment.OnDialogShowHideListener onNfcDialogShowHideListener = new NfcWriteTagDialogFragment.OnDialogShowHideListener() {
            @Override
            public void onShowDialog(NfcWriteTagDialogFragment dialog) {
                FragmentSettingsActivity.writeNfcTag = true;
            }

            @Override
            public void onHideDialog(NfcWriteTagDialogFragment dialog) {
                FragmentSettingsActivity.writeNfcTag = false;
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Null on devices without NFC, in which case onStart hides the NFC icon.
            nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        }

        /**
         * Imports the file named by a tag whose first NDEF record is a MIME text/plain record
         * holding a name ending in .xml. A name containing '/' is used as a path as is; any other
         * name is resolved in Utils.getExportDir, e.g. payload robot.xml maps to
         * <exportDir>/robot.xml. A null tag or a tag without NDEF support is ignored without a
         * toast.
         */
        public void onReadNfcTag(Tag tag) {
            if (tag == null) {
                return;
            }

            boolean showToastNoContent = true;
            Ndef ndefTag = Ndef.get(tag);
            if (ndefTag == null) {
                return;
            }
            try {
                ndefTag.connect();

                NdefMessage ndefMessage = ndefTag.getNdefMessage();
                if (ndefMessage != null) {
                    NdefRecord[] ndefRecords = ndefMessage.getRecords();
                    // The type bytes and the payload are decoded with the platform default
                    // charset.
                    if (ndefRecords != null && ndefRecords.length > 0 && ndefRecords[0].getTnf() == NdefRecord.TNF_MIME_MEDIA && new String(ndefRecords[0].getType()).equals("text/plain")) {
                        String fileName = new String(ndefRecords[0].getPayload());
                        if (!fileName.isEmpty() && fileName.endsWith(".xml")) {
                            showToastNoContent = false;

                            File file;
                            if (fileName.contains("/")) {
                                file = new File(fileName);
                            } else {
                                file = new File(Utils.getExportDir(getActivity()).getAbsolutePath() + "/" + fileName);
                            }

                            // A matching record that names a missing file gets a toast with only
                            // the file's name, not its full path.
                            if (file.exists()) {
                                onImportFile(file);
                            } else {
                                showToast(getString(R.string.import_file_not_found, file.getName()));
                            }
                        }
                    }
                }

                // Reached when the tag holds no message or the first record does not match,
                // including a name without the .xml suffix.
                if (showToastNoContent) {
                    showToast(R.string.unknown_record);
                }

            } catch (Exception e) {
                // Connection and read errors are logged and end in a toast; the finally block
                // closes the tag whenever it is still connected.
                Log.w(TAG, e);
                showToast(R.string.cant_read_nfc_record);
            } finally {
                try {
                    if (ndefTag != null && ndefTag.isConnected()) {
                        ndefTag.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }

        /**
         * Refuses with a toast only when an adapter exists but is switched off; with no adapter at
         * all the dialog is still shown. The dialog is added under its class's simple name, the
         * tag onNewIntent uses to find it.
         */
        private void onWriteNfcTag(File file) {
            boolean showDialog = true;
            // A fresh lookup, separate from the nfcAdapter field set in onCreate.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
            if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                showToast(R.string.nfc_is_not_enabled);
                showDialog = false;
            }

            if (showDialog) {
                NfcWriteTagDialogFragment dialog = new NfcWriteTagDialogFragment();
                dialog.setSelectedFile(file);
                dialog.setOnDialogShowHideListener(onNfcDialogShowHideListener);
                dialog.show(getFragmentManager(), NfcWriteTagDialogFragment.class.getSimpleName());
            }
        }

        /**
         * Deletes the file if it exists and rescans its path so the media store drops it, then
         * removes its name from the adapter even when the file was already gone, keeping the list
         * in step with the directory.
         */
        private void onFileDelete(File file) {
            if (file.exists()) {
                file.delete();
                MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null, null);
            }
            exportListAdapter.remove(file.getName());
            exportListAdapter.notifyDataSetChanged();
        }

        /**
         * Created on first use by getPrefManager, which also attaches the progress listener at
         * that point.
         */
        private PreferenceManager prefManager = null;

        private PreferenceManager getPrefManager() {
            if (prefManager == null) {
                prefManager = new PreferenceManager(getActivity());
                prefManager.setProgressListener(new PreferenceManager.AbstractTask.ProgressListener() {
                    @Override
                    public void OnCompleted(final boolean isExport, final File file) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (msg.isEmpty()) {
                                    if (isExport && file != null) {
                                        MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null, null);
                                        refreshExportDirList();
                                    }
                                    showToast(R.string.finished_succesfully);
                                } else {
                                    showImportExportErrors(isExport);
                                }

                            }
                        });
                    }

                    @Override
                    public void OnMessage(String message) {
                        // Null and empty messages are dropped, so only real text makes a run count
                        // as failed.
                        if (message != null && !message.isEmpty()) {
                            msg.add(message);
                        }
                    }
                });
            }

            return prefManager;
        }

        /**
         * Joins the collected messages with newlines, e.g. a and b become "a\nb", under the export
         * or import title; OK just dismisses.
         */
        private void showImportExportErrors(boolean isExport) {
            MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity());
            StringBuilder message = new StringBuilder();
            boolean isFirst = true;
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setTitle(isExport ? R.string.tile_export : R.string.title_import);
            for (String m : msg) {
                if (!isFirst) {
                    message.append("\n");

                } else {
                    isFirst = false;
                }
                message.append(m);
            }
            builder.setMessage(message.toString());
            builder.show();
        }

        /**
         * The menu's actions come back through importMenuClickListener with the same file.
         */
        private void showImportMenu(File file) {
            ImportMenuFragmentDialog dialog = new ImportMenuFragmentDialog();
            dialog.setSelectedFile(file);
            dialog.setClickListener(importMenuClickListener);
            dialog.show(getFragmentManager(), ImportMenuFragmentDialog.class.getSimpleName());
        }

        final void showToast(int resourceId) {
            showToast(getString(resourceId));
        }

        /**
         * Cancels the previous toast first so quick successive messages replace one another
         * instead of queueing.
         */
        final void showToast(CharSequence text) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
            toast.show();
        }

        /**
         * Static, so every instance shares one font loaded on first use.
         */
        private static Typeface iconFont = null;

        private void setIconFont(View v) {
            if (iconFont == null) {
                iconFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/rbc_icons.ttf");
            }
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(iconFont);
            }
        }

        /**
         * Builds the path from exportDir and the row's name; returns null when the adapter is
         * missing or the row has no name, and expects exportDir to be set already.
         */
        private File getItemFromExportList(int position) {
            File result = null;
            if (exportListAdapter != null) {
                String fileName = exportListAdapter.getItem(position);
                if (fileName != null) {
                    result = new File(exportDir.getAbsolutePath() + "/" + fileName);
                }
            }

            return result;
        }

        /**
         * Set only through setExportDir, so it stays null until storage permission has been
         * granted.
         */
        File exportDir = null;

        /**
         * Creates the directory if missing, shows its path, reloads the list, then stops any
         * previous observer and starts a new one on this path, so only one directory is watched at
         * a time.
         */
        private void setExportDir(File dir) {
            exportDir = dir;

            if (!exportDir.exists()) {
                exportDir.mkdirs();
                exportDir.setReadable(true);
                exportDir.setWritable(true);
            }

            if (exportPathText != null) {
                exportPathText.setText(exportDir.getAbsolutePath());
            }

            refreshExportDirList();

            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
            // setup the file observer object in that folder
            final int events = FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE |
                    FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;
            // FileObserver calls onEvent on its own thread, so the handler posts to the UI thread;
            // events arriving after the fragment has lost its activity are dropped.
            fileObserver = new FileObserver(exportDir.getAbsolutePath(), events) {
                @Override
                public void onEvent(final int event, final String path) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exportDirWatchdog(event, path);
                            }
                        });
                    }
                }
            };

            // set up a file observer to watch this directory
            fileObserver.startWatching();
        }

        /**
         * If the watched directory itself was deleted or moved away, it is created again at the
         * same path; every event then reloads the list.
         */
        private void exportDirWatchdog(int event, String path) {
            if (event == FileObserver.DELETE_SELF || event == FileObserver.MOVE_SELF) {
                if (exportDir != null) {
                    exportDir.mkdirs();
                    exportDir.setReadable(true);
                    exportDir.setWritable(true);
                }
            }
            refreshExportDirList();
        }

        /**
         * exportDir.list returns null on I/O error, which leaves the list empty. Names are sorted
         * in plain string order, so case matters.
         */
        private void refreshExportDirList() {
            // Does nothing before onCreateView has created the adapter; a missing directory leaves
            // the list empty after the clear.
            if (exportListAdapter != null) {
                exportListAdapter.clear();
                if (exportDir != null && exportDir.exists()) {
                    String[] list = exportDir.list(exportDirFilter);
                    if (list != null) {
                        Arrays.sort(list);
                        exportListAdapter.addAll(list);
                    }
                }
            }
        }

        /**
         * Uses the request code whose grant sets the export directory.
         */
        private boolean checkNeededPermission() {
            return checkNeededPermission(OnExternalStoragePermissionResult);
        }

        /**
         * True only when both storage permissions are held. Otherwise, on API 23 and above it
         * requests both, and the given code picks the follow-up in onRequestPermissionsResult;
         * below API 23 it only returns false.
         */
        private boolean checkNeededPermission(int requestCode) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }
            return false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Hides every view the framework built and inflates the import/export layout into the
            // same group; an exception while hiding children is ignored.
            ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

            if (v != null) {

                try {
                    int cnt = v.getChildCount();
                    for (int i = 0; i < cnt; i++) {
                        v.getChildAt(i).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }

                inflater.inflate(R.layout.import_export_preference, v);

                //Process view
                exportList = (ListView) v.findViewById(R.id.export_list);
                // Starts empty; refreshExportDirList fills it once setExportDir runs.
                exportListAdapter = new ExportListAdapter(getActivity(), new ArrayList<String>());
                exportList.setAdapter(exportListAdapter);

                // Created here but attached to the list in onStart, together with its scroll
                // listener.
                exportTouchListener = new SwipeDismissListViewTouchListener(
                        exportList,
                        exportListDeleteListener);

                exportBtn = (Button) v.findViewById(R.id.exportBtn);
                exportPathText = (TextView) v.findViewById(R.id.export_path);
                exportPathTitleBox = (ViewGroup) v.findViewById(R.id.export_title_box);
                dirIcon = (TextView) v.findViewById(R.id.dirIcon);
                nfcIcon = (TextView) v.findViewById(R.id.nfc_icon);
            }

            return v;
        }

        /**
         * Acts only for one of the three codes with at least two results and both granted, write
         * first and read second in the order of the request; a denial does nothing.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if ((requestCode == OnExternalStoragePermissionResult || requestCode == OnExternalStoragePermissionResultStartDirChooser || requestCode == OnExternalStoragePermissionResultStartExport) && grantResults.length >= 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == OnExternalStoragePermissionResult) {
                    setExportDir(Utils.getExportDir(getActivity()));
                } else if (requestCode == OnExternalStoragePermissionResultStartDirChooser) {
                    showDirectoryChooser();
                } else if (requestCode == OnExternalStoragePermissionResultStartExport) {
                    showExportOrImportDialog(true, null);
                }
            }
        }

        /**
         * Wires click, touch, scroll and item listeners, applies the icon fonts, and sets up the
         * NFC icon: hidden without an adapter and half transparent while NFC is off.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (exportBtn != null) {
                setIconFont(exportBtn);
                exportBtn.setOnClickListener(onClickListener);
            }

            if (exportPathTitleBox != null) {
                exportPathTitleBox.setOnClickListener(onClickListener);
            }

            if (exportList != null) {
                if (exportTouchListener != null) {
                    exportList.setOnTouchListener(exportTouchListener);
                    exportList.setOnScrollListener(exportTouchListener.makeScrollListener());
                }
                exportList.setOnItemClickListener(exportListItemClickListener);
                exportList.setOnItemLongClickListener(exportListItemLongClickListener);
            }

            Typeface exportImportIconFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/export_import_icons.ttf");
            if (dirIcon != null) {
                dirIcon.setTypeface(exportImportIconFont);
            }
            if (nfcIcon != null) {
                nfcIcon.setTypeface(exportImportIconFont);
                if (nfcAdapter != null) {
                    nfcIcon.setVisibility(View.VISIBLE);
                    if (nfcAdapter.isEnabled()) {
                        nfcIcon.setAlpha(1f);
                    } else {
                        nfcIcon.setAlpha(0.5f);
                    }
                } else {
                    nfcIcon.setVisibility(View.GONE);
                }
            }

            // The directory is loaded only when permission is already held; otherwise the request
            // made with code 101 loads it from onRequestPermissionsResult.
            if (checkNeededPermission()) {
                setExportDir(Utils.getExportDir(getActivity()));
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stops directory watching while paused; onResume starts the same observer again.
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
        }

        /**
         * Case-insensitive .xml check, e.g. Robot.XML is listed and robot.xml.bak is not.
         */
        private final FilenameFilter exportDirFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".xml");
            }
        };

        private final AdapterView.OnItemClickListener exportListItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap passes the row's file, or null for a row without a name, to onImportFile.
                onImportFile(getItemFromExportList(position));
            }
        };

        private final AdapterView.OnItemLongClickListener exportListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showImportMenu(getItemFromExportList(position));
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        };

        private void onExportPathClick() {
            showToast(R.string.available_in_pro_version);
        }

        /**
         * Asks for storage permission with code 102 first; on a grant onRequestPermissionsResult
         * calls this method again.
         */
        private void showDirectoryChooser() {
            if (!checkNeededPermission(OnExternalStoragePermissionResultStartDirChooser)) {
                return;
            }

            DirectoryChooser dialog = new DirectoryChooser(getActivity(), exportDir) {
                @Override
                protected void onDirectoryChoosen(final File currentPath) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentPath != null) {
                                setExportDir(currentPath);
                                Utils.saveExportPath(getActivity(), exportDir);
                            }
                        }
                    });
                }
            };
        }

        /**
         * The dialog opened last, dismissed before a new one opens so at most one section dialog
         * is up.
         */
        private AlertDialog lastExportOrImportDialog = null;

        /**
         * Builds the section picker used for both export and import. Export needs storage
         * permission, with code 103 reopening the dialog on a grant, plus a file name; import
         * reads selectedFile. Sections come from the argument, or from
         * PreferenceManager.AVAILABLE_XML_SECTIONS when it is null or empty.
         */
        private void showExportOrImportDialog(final boolean isExport, final PreferenceManager.XmlSection[] sections) {
            if (lastExportOrImportDialog != null) {
                try {
                    lastExportOrImportDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }

            if (isExport && !checkNeededPermission(OnExternalStoragePermissionResultStartExport)) {
                return;
            }

            MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_export_import, null);
            ListView prefList = (ListView) v.findViewById(R.id.pref_xml_list);
            final EditText exportName = (EditText) v.findViewById(R.id.export_file_name);
            final ArrayList<PreferenceManager.XmlSection> sectionArrayList = new ArrayList<PreferenceManager.XmlSection>();
            final XmlSectionListAdapter prefSections = new XmlSectionListAdapter(getActivity(), sectionArrayList);
            final CheckBox checkUncheckAll = (CheckBox) getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_export_import_title_menu, null);
            // Cleared for each dialog, so completion reports only messages from this run.
            msg.clear();
            prefList.setAdapter(prefSections);
            prefSections.addAll(sections != null && sections.length > 0 ? sections : PreferenceManager.AVAILABLE_XML_SECTIONS);
            // Toggles the row's checkbox and its section's defaultUse, then checks the header box
            // only when every section is selected; unchecking any row clears it.
            prefList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.section_checkbox);
                    cb.setChecked(!cb.isChecked());
                    prefSections.getItem(position).defaultUse = cb.isChecked();
                    boolean isAllChecked = true;
                    if (cb.isChecked()) {
                        for (int i = 0; i < prefSections.getCount(); i++) {
                            if (!prefSections.getItem(i).defaultUse) {
                                isAllChecked = false;
                                break;
                            }
                        }
                        checkUncheckAll.setChecked(isAllChecked);
                    } else {
                        checkUncheckAll.setChecked(false);
                    }
                }
            });
            if (isExport) {
                exportName.setVisibility(View.VISIBLE);
                builder.setTitle(R.string.tile_export);
            } else {
                exportName.setVisibility(View.GONE);
                StringBuilder title = new StringBuilder();
                title.append(getString(R.string.title_import));
                // The file name is appended to the import title only when selectedFile is set.
                if (selectedFile != null) {
                    title.append(" ").append(selectedFile.getName());
                }
                builder.setTitle(title.toString());
            }
            // Null listeners here; the positive button gets its real handler in onShow, so a
            // failed check leaves the dialog open instead of the builder's automatic dismiss.
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setView(v);


            // The header box starts checked only if every section is selected by default.
            checkUncheckAll.setChecked(true);
            for (int i = 0; i < prefSections.getCount(); i++) {
                if (!prefSections.getItem(i).defaultUse) {
                    checkUncheckAll.setChecked(false);
                    break;
                }
            }
            checkUncheckAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    for (int i = 0; i < prefSections.getCount(); i++) {
                        prefSections.getItem(i).defaultUse = isChecked;
                    }
                    // Invalidating redraws the rows so their checkboxes show the new flags.
                    prefSections.notifyDataSetInvalidated();
                }
            });
            builder.setTitleView(checkUncheckAll);

            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (isExport) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Needs a non-empty name and at least one checked section in
                                // sectionArrayList, the list given to the adapter. The file is
                                // <exportDir>/<name>.xml, e.g. name robot gives .../robot.xml; an
                                // empty name marks the field with an error, and otherwise a toast
                                // says no section is selected.
                                boolean exportNameIsValid = exportName.getText().length() > 0;
                                if (exportNameIsValid && validateExportImportSectionSelect(sectionArrayList)) {
                                    StringBuilder path = new StringBuilder(exportDir.getAbsolutePath());
                                    path.append("/").append(exportName.getText()).append(".xml");
                                    File exportFile = new File(path.toString());
                                    exportFile.setReadable(true);
                                    exportFile.setWritable(true);
                                    getPrefManager().exportToFile(exportFile, sectionArrayList);
                                    dialog.dismiss();
                                } else {
                                    if (!exportNameIsValid) {
                                        exportName.setError(getResources().getString(R.string.required_error));
                                    } else {
                                        showToast(R.string.no_section_selected);
                                    }
                                }
                            }
                        });
                    } else {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Imports selectedFile with the checked sections and closes; with
                                // none checked the dialog stays open with a toast.
                                if (validateExportImportSectionSelect(sectionArrayList)) {
                                    getPrefManager().importFromFile(selectedFile, sectionArrayList);
                                    dialog.dismiss();
                                } else {
                                    showToast(R.string.no_section_selected);
                                }
                            }
                        });
                    }
                }
            });

            alertDialog.show();
            // Stored after showing so the next call can dismiss it.
            lastExportOrImportDialog = alertDialog;
        }

        /**
         * True when at least one section has defaultUse set; an empty list gives false.
         */
        private boolean validateExportImportSectionSelect(ArrayList<PreferenceManager.XmlSection> sections) {
            boolean result = false;
            for (PreferenceManager.XmlSection section : sections) {
                if (section.defaultUse) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * File targeted by import and rename; set by showRenameDialog and read by
         * RenameButtonClickListener through the fragment.
         */
        File selectedFile = null;

        private void onExportButtonClick() {
            showToast(R.string.available_in_pro_version);
        }

        /**
         * Sends the file as text/xml through a chooser with an empty title; when no app can handle
         * it a toast is shown.
         */
        private void onShareFile(File file) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/xml");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(Intent.createChooser(intent, ""));
            } catch (ActivityNotFoundException anfe) {
                showToast(R.string.no_app_for_share);
            }
        }

        /**
         * Edit field of the rename dialog, read by RenameButtonClickListener through
         * RenameDialogShowListener.
         */
        EditText newName = null;

        private void onImportFile(File file) {
            showToast(R.string.available_in_pro_version);
        }

        private void onRenameFile(File file) {
            showToast(R.string.available_in_pro_version);
        }

        /**
         * Stores the file and a new edit field, prefilled with the current name, on the fragment
         * for the rename handler. The positive button starts without a listener, and
         * RenameDialogShowListener installs one once the dialog is shown, so a rejected name keeps
         * the dialog open.
         */
        private void showRenameDialog(File file) {
            selectedFile = file;
            newName = new EditText(getActivity());
            newName.setText(file.getName());
            MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.label_rename);
            builder.setView(newName);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new RenameDialogShowListener(this));
            dialog.show();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Restarts the observer stopped in onPause; before setExportDir has run there is none.
            if (fileObserver != null) {
                fileObserver.startWatching();
            }
            FragmentSettingsActivity.activePosition = 8;
            // Registers this instance so the activity forwards tags to be read to it.
            FragmentSettingsActivity.importExportPreference = this;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Unregisters so onNewIntent no longer forwards tags to a detached fragment.
            FragmentSettingsActivity.importExportPreference = null;
        }

    }

    /**
     * Draws headers with a custom row layout: the icon resource's text in the icon font, the
     * title, and a summary shown only when it is non-empty.
     */
    private static class MyHeaderAdapter extends ArrayAdapter<Header> {
        private LayoutInflater mInflater;
        private int mLayoutResId;
        private Typeface mIconFont;

        /**
         * Keeps the row's three views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        static class HeaderViewHolder {
            TextView icon;
            TextView title;
            TextView summary;
        }

        public MyHeaderAdapter(Context context, List<Header> objects,
                               int layoutResId, Typeface iconfont) {
            // Resource id 0 because getView inflates the rows itself.
            super(context, 0, objects);

            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mLayoutResId = layoutResId;
            mIconFont = iconfont;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            View view;

            if (convertView == null) {
                view = mInflater.inflate(mLayoutResId, parent, false);
                holder = new HeaderViewHolder();
                holder.icon = (TextView) view.findViewById(R.id.icon);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.summary = (TextView) view.findViewById(R.id.summary);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }

            Header header = getItem(position);
            // iconRes 0 means the header has no icon, so the icon view is hidden; otherwise the
            // resource's text is drawn in mIconFont.
            if (header.iconRes == 0) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setText(getContext().getText(header.iconRes));
                holder.icon.setTypeface(mIconFont);
            }
            holder.title.setText(header.getTitle(getContext().getResources()));
            CharSequence summary = header.getSummary(getContext().getResources());
            // Both branches set visibility because a recycled row may carry the state of another
            // header.
            if (!TextUtils.isEmpty(summary)) {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(summary);
            } else {
                holder.summary.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
