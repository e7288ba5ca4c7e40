/*
 * Shows a modal folder browser at construction time and reports the folder chosen with OK to the
 * subclass through onDirectoryChoosen. The current folder lives in currentPath. setPath updates
 * it, renames the dialog title, moves a FileObserver to the new folder and refreshes the list. The
 * observer fires on changes made outside the dialog, and refreshList posts the rebuild to the UI
 * thread. The list holds writable, non-hidden subfolders plus a ".." entry for going up. A new
 * subfolder can be created from the text field and is opened at once. Closing the dialog in any
 * way stops the observer and empties the list.
 */
package cz.selnolio.robotBluetoothControl.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cz.selnolio.robotBluetoothControl.R;
import cz.selnolio.robotBluetoothControl.adapter.AlertDialogListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class DirectoryChooser {
    private Activity activity;
    /**
     * The folder whose contents are listed. Set only through setPath and returned on OK.
     */
    private File currentPath;
    /**
     * The external storage root. No ".." entry is offered there, so browsing stops at that level.
     */
    private String basePath;
    /**
     * Watches only currentPath. It is replaced on each navigation and stopped when the dialog
     * closes.
     */
    private FileObserver observer;
    private AlertDialogListAdapter listAdapter;
    private MyAlertDialogBuilder alertDialogBuilder;
    private EditText newFolderName;
    /**
     * The last toast is kept so that a new message cancels the previous one instead of queueing
     * behind it.
     */
    private Toast toast=null;
    private LayoutInflater inflater;
    //----------------
    private void showToast(int stringID) {
        if (toast!=null)
            toast.cancel();
        toast=Toast.makeText(activity, stringID, Toast.LENGTH_SHORT);
        toast.show();
    }
    //----------------
    private void createNewFolder() {
        String newFolderName=this.newFolderName.getText().toString();
        // A blank or whitespace-only name marks the field with an error and creates nothing.
        if (newFolderName==null || newFolderName.trim().isEmpty()) {
            this.newFolderName.setError(activity.getString(R.string.required_error));
            return;
        }

        // The name is trimmed, so " data " creates currentPath/data.
        File newFolder=new File(currentPath+"/"+newFolderName.trim());

        if (newFolder.exists()) {
            showToast(R.string.folder_already_exists);
            return;
        }

        if (newFolder.mkdir()) {
            // The media scanner is told about the new folder, and the chooser then moves into it
            // and clears the name field.
            MediaScannerConnection.scanFile(activity, new String[]{ newFolder.getAbsolutePath() },
                                            null, null);
            setPath(newFolder);
            this.newFolderName.setText("");
            showToast(R.string.new_folder_created);
        } else
            showToast(R.string.cant_create_new_folder);
    }
    //----------------
    private void onDialogClose(DialogInterface dialog) {
        // Shared by cancel, Cancel and OK, so the observer never keeps running after the dialog is
        // gone.
        stopDirObserver();
        if (dialog!=null)
            dialog.dismiss();
        if (listAdapter!=null)
            listAdapter.clear();
    }
    //----------------
    public DirectoryChooser(Activity activity,File defaultPath) {
        inflater= LayoutInflater.from(activity);
        View view=inflater.inflate(R.layout.alert_dialog_folder_chooser, null);
        ListView listView = (ListView) view.findViewById(R.id.folder_list);
        Button addFolder= (Button) view.findViewById(R.id.add_folder_btn);
        newFolderName= (EditText) view.findViewById(R.id.new_folder_name);

        this.activity = activity;
        // Used by refreshList to hide ".." at the storage root.
        basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        listAdapter = new AlertDialogListAdapter(activity, new ArrayList<String>());

        listView.setAdapter(listAdapter);

        // Item Click Event
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String selectedDirectory = listAdapter.getItem(position);
                changeDirectoryPath(selectedDirectory);
            }
        });

        // The add button's label is drawn with an icon font loaded from the assets.
        addFolder.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/export_import_icons.ttf"));
        addFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewFolder();
            }
        });

        alertDialogBuilder = new MyAlertDialogBuilder(activity);
        alertDialogBuilder.setView(view);

        // The title is first set to the starting folder and is rewritten by setPath on each
        // navigation.
        alertDialogBuilder.setTitle(defaultPath.getAbsolutePath());
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogClose(dialog);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogClose(dialog);
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The subclass is given the folder before cleanup clears the list.
                onDirectoryChoosen(currentPath);
                onDialogClose(dialog);
            }
        });

        // The first listing and observer are set up before the dialog appears.
        setPath(defaultPath);
        alertDialogBuilder.show();
    }

    /**
     * Receives currentPath when the user presses OK.
     */
    protected abstract void onDirectoryChoosen(File selectedFile);
    //----------------
    private void changeDirectoryPath(String selectedDirectory) {
        // ".." moves to the parent folder. Any other entry is a subfolder name of the current
        // folder.
        if (selectedDirectory.equals(".."))
            setPath(currentPath.getParentFile());
        else
            setPath(new File(currentPath.getAbsolutePath()+"/"+selectedDirectory));
    }
    //----------------
    private void stopDirObserver() {
        if (observer!=null) {
            observer.stopWatching();
        }
    }
    //----------------
    private FileObserver makeFileObserver(File path) {
        // The observer reacts to entries being created, deleted or moved in or out, and to the
        // watched folder itself being deleted or moved.
        return new FileObserver(path.getAbsolutePath(),
                                    FileObserver.DELETE | FileObserver.MOVED_FROM | 
                                    FileObserver.MOVED_TO | FileObserver.CREATE |
                                    FileObserver.DELETE_SELF | FileObserver.MOVE_SELF)  {
            @Override
            public void onEvent(int event, String path) {
                // FileObserver events arrive off the UI thread, which is why refreshList posts its
                // work through runOnUiThread.
                refreshList();
            }
        };
    }
    //----------------
    private void setPath(File newPath) {
        currentPath = newPath;
        // The title is changed on the live dialog view, because MyAlertDialogBuilder.setTitle
        // writes into a TextView the shown dialog already uses.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialogBuilder.setTitle(currentPath.getAbsolutePath());
            }
        });
        // The old observer is stopped before it is replaced, so only one folder is watched at a
        // time.
        stopDirObserver();
        // Start file observer
        observer=makeFileObserver(currentPath);
        observer.startWatching();
        refreshList();
    }
    //----------------
    private void refreshList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentPath!=null) {
                    File[] files = currentPath.listFiles();
                    listAdapter.clear();

                    // ".." is offered unless the folder has no parent or is the storage root.
                    if (currentPath.getParentFile()!=null &&
                            !currentPath.getAbsolutePath().equals(basePath))
                        listAdapter.add("..");

                    if (files!=null) {
                        // File.compareTo orders entries by path, so the names appear in a stable
                        // order.
                        Arrays.sort(files);

                        for (File f : files) {
                            // Only directories that are writable and not hidden are listed, since
                            // plain files cannot be chosen.
                            if (f.isDirectory() && f.canWrite())
                                if (!f.isHidden())
                                    listAdapter.add(f.getName());
                        }
                    }
                }
            }
        });
    }
}
