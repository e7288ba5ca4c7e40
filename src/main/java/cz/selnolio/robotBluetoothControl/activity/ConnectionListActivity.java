/*
 * Keeps a user-edited list of connections (name, host, port, protocol) and returns the one the
 * user taps: a tap puts the item into a RESULT_OK intent and finishes, a long press opens an edit
 * dialog, a swipe removes rows, and the add button opens the same form empty. The list lives in
 * the adapter and is stored as a JSON string in default shared preferences, read back in onResume
 * and written in onPause. Each dialog inflates a fresh form into connectionFormBuilderContent, and
 * the validation and getConnectionFromForm calls in the OK handlers read whichever form was built
 * last. Banner lifecycle calls are forwarded from onCreate, onResume, onPause and onDestroy.
 */
package cz.selnolio.robotBluetoothControl.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.Banner;
import cz.selnolio.robotBluetoothControl.BannerInterface;
import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionListAdapter;
import cz.selnolio.robotBluetoothControl.adapter.ConnectionProtocol;
import cz.selnolio.robotBluetoothControl.widget.ListView.SwipeDismissListViewTouchListener;
import cz.selnolio.robotBluetoothControl.widget.MyAlertDialogBuilder;

import java.util.ArrayList;

/**
 * Obrazovka se seznamem spojení, vrací vybrané spojení.
 *
 */
public class ConnectionListActivity extends BaseActivity {
    /**
     * Key under which connect stores the chosen item in the result intent.
     */
    public static final String EXTRA_CONNECTION = "extra_connection"; // vracene spojeni

    /**
     * Preference key of the list's JSON, written in saveConnectionList and read in
     * restoreConnectionList.
     */
    private static final String PREF_CONNECTION_LIST_JSON = "pref_connection_list_json";

    private ConnectionListAdapter connectionLa;
    private ListView connectionLv;
    private Button addConnectionBtn;
    /**
     * Loaded lazily together with addConnectionBtn on the first add click.
     */
    private Animation rotateAnimation;
    private MyAlertDialogBuilder connectionFormBuilder = null;
    /**
     * Form view of the most recently built dialog; replaced by each getConnectionFormBuilder call.
     */
    private View connectionFormBuilderContent = null;
    private final BannerInterface banner = new Banner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        banner.onCreate(this);
        connectionLv = (ListView) findViewById(R.id.connection_list);
        // Starts empty; entries arrive from restoreConnectionList in onResume.
        connectionLa = new ConnectionListAdapter(this, new ArrayList<ConnectionListAdapter.Item>());
        connectionLv.setAdapter(connectionLa);
        connectionLv.setOnItemLongClickListener(createConnectionLongClickListener());
        connectionLv.setOnItemClickListener(createConnectionClickListener());
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        connectionLv,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            // Every row may be swiped away.
                            @Override public boolean canDismiss(int position) {
                                return true;
                            }
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions come highest first, so removing them in order keeps
                                // lower indices valid: for [5, 2], removing row 5 leaves row 2
                                // where it was.
                                for (int position : reverseSortedPositions) {
                                    connectionLa.remove(connectionLa.getItem(position));
                                }
                                connectionLa.notifyDataSetChanged();
                            }
                        });
        connectionLv.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        connectionLv.setOnScrollListener(touchListener.makeScrollListener());
    }

    private AdapterView.OnItemLongClickListener createConnectionLongClickListener() {
        return new  AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                editConnection(position);
                return true;
            }
        };
    }

    private void editConnection(int position) {
        final ConnectionListAdapter.Item editedItem = connectionLa.getItem(position);
        // The OK handler is attached after show() because getButton needs a shown dialog;
        // replacing the button's own click listener means the dialog closes only through the
        // explicit dismiss after validation passes.
        final AlertDialog editDialog = getConnectionFormBuilder(editedItem).create();
        editDialog.show();
        editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateConnectionForm(connectionFormBuilderContent)) {
                    ConnectionListAdapter.Item item = getConnectionFromForm();
                    // The existing item object is updated in place, so it keeps its position and
                    // reference in the adapter.
                    editedItem.host = item.host;
                    editedItem.name = item.name;
                    editedItem.port = item.port;
                    editedItem.protocol = item.protocol;
                    connectionLa.notifyDataSetChanged();
                    editDialog.dismiss();
                }
            }
        });
    }

    /**
     * A null item is ignored and the screen stays open; otherwise the result is set before finish,
     * which also plays the back transition from BaseActivity.
     */
    private void connect(ConnectionListAdapter.Item connection) {
        if (connection != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_CONNECTION, connection);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onCancelWaitMsg(View v) {
        // do nothing
    }

    private AdapterView.OnItemClickListener createConnectionClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConnectionListAdapter.Item connection
                        = (ConnectionListAdapter.Item) parent.getItemAtPosition(position);
                connect(connection);
            }
        };
    }

    @Override
    public void onPause() {
        banner.onPause();
        // Saving on every pause writes adds, edits and swipes made since the last resume.
        saveConnectionList();
        super.onPause();
    }

    private void saveConnectionList() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString(PREF_CONNECTION_LIST_JSON,
                connectionLa.exportToJsonString(connectionLv));
        edit.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        banner.onResume();
        restoreConnectionList();
    }

    private void restoreConnectionList() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String json = mPrefs.getString(PREF_CONNECTION_LIST_JSON, null);
        // On a first run the key is absent, so null is passed to the adapter.
        connectionLa.restoreFromJsonString(json, connectionLv);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        banner.onDestroy();
    }

    private void addButtonClickAnimation() {
        // Looked up once; later clicks reuse the button and animation.
        if (addConnectionBtn == null) {
            addConnectionBtn = (Button) findViewById(R.id.addConnectionBtn);
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.view_rotate_360_once);
        }
        addConnectionBtn.startAnimation(rotateAnimation);
    }

    /**
     * A missing view counts as valid. Otherwise the text must be non-empty and an integer from 0
     * to 65535: "70000" parses but gets the range error, "80a" fails parsing and gets the same
     * error, and empty text gets the required error from validateRequired.
     */
    private boolean validatePort(TextView componentView) {
        if (componentView != null) {
            CharSequence value = componentView.getText();
            if (validateRequired(componentView)) {
                try {
                    Integer port = Integer.parseInt(value.toString());
                    if (port >= 0 && port <= 65535) {
                        return true;

                    } else {
                        componentView.setError(getString(R.string.tcp_udp_port_range_error));
                    }
                } catch (NumberFormatException ex) {
                    componentView.setError(getString(R.string.tcp_udp_port_range_error));
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Nastaví chybu u prázdného pole.
     * @param componentView kontrolované pole
     * @return true - je vyplněn
     */
    private boolean validateRequired(TextView componentView) {
        if (componentView != null) {
            CharSequence value = componentView.getText();
            // Text of only spaces counts as empty.
            if (value == null || value.toString().trim().isEmpty()) {
                componentView.setError(getString(R.string.required_error));
                return false;
            }
        }
        return true;
    }

    boolean validateConnectionForm(View form) {
        if (form == null) {
            return false;
        }
        // Each check runs even after an earlier one fails, because valid stands right of &&, so
        // every invalid field shows its error at once.
        boolean valid = validateRequired((TextView) form.findViewById(R.id.name));
        valid = validateRequired((TextView) form.findViewById(R.id.host)) && valid;
        valid = validatePort((TextView) form.findViewById(R.id.port)) && valid;
        return valid;
    }

    protected int getLayout() {
        return R.layout.activity_connection_list;
    }

    private MyAlertDialogBuilder getConnectionFormBuilder(ConnectionListAdapter.Item editedItem) {
        connectionFormBuilder = new MyAlertDialogBuilder(this);
        // A new builder and form are made on every call, so values typed into an earlier dialog
        // never carry over.
        connectionFormBuilderContent = getLayoutInflater().inflate(R.layout.connection_form, null);
        // Apply the adapter to the spinner
        Spinner spinner = (Spinner) connectionFormBuilderContent.findViewById(R.id.protocol);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.connection_protocol, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0); // výchozí protokol
        connectionFormBuilder.setView(connectionFormBuilderContent);
        // No listener here; the add and edit paths install their own OK handlers after show().
        connectionFormBuilder.setPositiveButton(R.string.button_ok, null);
        connectionFormBuilder.setNegativeButton(R.string.button_cancel, null);
        if (editedItem == null) {
            connectionFormBuilder.setTitle(R.string.new_connection);
        } else {
            connectionFormBuilder.setTitle(R.string.edit_connection);
            Spinner protocolSpinner = (Spinner) connectionFormBuilderContent.findViewById(R.id.protocol);
            // TCP selects index 0 and every other protocol index 1, matching the order of the
            // connection_protocol array this depends on.
            protocolSpinner.setSelection(editedItem.protocol.compareTo(ConnectionProtocol.TCP) == 0 ? 0 : 1);
            ((TextView) connectionFormBuilderContent.findViewById(R.id.name)).setText(editedItem.name);
            ((TextView) connectionFormBuilderContent.findViewById(R.id.host)).setText(editedItem.host);
            ((TextView) connectionFormBuilderContent.findViewById(R.id.port)).setText(editedItem.port != null ? editedItem.port.toString() : "" );
        }
        return connectionFormBuilder;

    }

    private ConnectionListAdapter.Item getConnectionFromForm() {
        CharSequence portString = ((TextView) connectionFormBuilderContent.findViewById(R.id.port)).getText();
        // Empty text gives a null port; after validatePort has passed the text is a valid number,
        // so parseInt does not throw on the OK path.
        Integer numPort  = portString != null && !portString .toString().isEmpty()
                ? Integer.valueOf(Integer.parseInt(portString .toString())) : null;
        // The protocol comes from the spinner's selected string through valueOf, so each array
        // entry must equal a ConnectionProtocol constant name or valueOf throws
        // IllegalArgumentException.
        return new ConnectionListAdapter.Item(
                ((TextView) connectionFormBuilderContent.findViewById(R.id.name)).getText().toString(),
                ((TextView) connectionFormBuilderContent.findViewById(R.id.host)).getText().toString(),
                numPort,
                ConnectionProtocol.valueOf((String) ((Spinner) connectionFormBuilderContent.findViewById(R.id.protocol)).getSelectedItem()));
    }

    /**
     * Přidá spojení, které je vloženo do {@code connectionFormBuilder}
     * @param v kliknuté tlačítko
     */
    public void onAddConnectionButtonClick(View v) {
        addButtonClickAnimation();
        final AlertDialog addDialog = getConnectionFormBuilder(null).create();
        addDialog.show();
        addDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateConnectionForm(connectionFormBuilderContent)) { // valid
                    // The new item is added to the adapter and the list scrolls to its end so the
                    // new entry comes into view; the dialog stays open until validation passes.
                    connectionLa.add(getConnectionFromForm());
                    connectionLv.smoothScrollToPosition(connectionLv.getCount());
                    addDialog.dismiss();
                }
            }
        });
    }

}
