/*
 * A title-less dialog fragment that shows a menu of actions for one file (rename, share, import,
 * delete and, if the device has NFC, an NFC tag action). The host sets the file and a
 * ClickListener before showing it. Each tap dismisses the dialog and forwards the stored file to
 * the matching callback. The icons are text glyphs drawn with two icon fonts loaded from the
 * assets.
 */
package cz.selnolio.robotBluetoothControl.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;

import java.io.File;

/**
 * Zobrazuje menu tlacidiel rename/share/import/delete/nfc pre aktivitu import.
 */
public class ImportMenuFragmentDialog extends DialogFragment {

    /**
     * Implemented by the host. Each method receives the file stored through setSelectedFile.
     */
    public interface ClickListener {
        void onRename(File selectedFile);
        void onShare(File selectedFile);
        void onImport(File selectedFile);
        void onDelete(File selectedFile);
        void onNfcTag(File selectedFile);
    }
    /**
     * These fields are plain instance fields, so they are not restored if the system recreates the
     * fragment and stay null until they are set again.
     */
    private ClickListener clickListener=null;
    private File selectedFile=null;
    //-------------------------------
    public File getSelectedFile() {
        return selectedFile;
    }
    //-------------------------------
    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }
    //-------------------------------
    public ClickListener getClickListener() {
        return clickListener;
    }
    //-------------------------------
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
    //-------------------------------
    private final View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu closes before the callback runs, even when no listener is set.
            ImportMenuFragmentDialog.this.dismiss();
            if (clickListener==null)
                return;
            // Dispatch is by the id of the tapped row. Rows with other ids only close the menu.
            switch (v.getId()) {
                case R.id.menu_rename:
                    clickListener.onRename(selectedFile);
                    break;
                case R.id.menu_share:
                    clickListener.onShare(selectedFile);
                    break;
                case R.id.menu_import:
                    clickListener.onImport(selectedFile);
                    break;
                case R.id.menu_delete:
                    clickListener.onDelete(selectedFile);
                    break;
                case R.id.menu_nfc:
                    clickListener.onNfcTag(selectedFile);
            }
        }
    };
    //-------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows' click listeners and icon fonts are set on this inflated menu layout.
        ViewGroup view=(ViewGroup)inflater.inflate(R.layout.export_menu,container);

        // Export-style glyphs use one font and the delete glyph uses the other. Both fonts are
        // reloaded from the assets each time the view is created.
        Typeface exportIcons=Typeface.createFromAsset(getActivity().getAssets(), "fonts/export_import_icons.ttf");
        Typeface rbcIcons=Typeface.createFromAsset(getActivity().getAssets(), "fonts/rbc_icons.ttf");

        view.findViewById(R.id.menu_rename).setOnClickListener(onClickListener);
        ((TextView)view.findViewById(R.id.menu_icon_rename)).setTypeface(exportIcons);

        view.findViewById(R.id.menu_share).setOnClickListener(onClickListener);
        ((TextView)view.findViewById(R.id.menu_icon_share)).setTypeface(exportIcons);

        view.findViewById(R.id.menu_import).setOnClickListener(onClickListener);
        ((TextView)view.findViewById(R.id.menu_icon_import)).setTypeface(exportIcons);

        view.findViewById(R.id.menu_delete).setOnClickListener(onClickListener);
        ((TextView)view.findViewById(R.id.menu_icon_delete)).setTypeface(rbcIcons);

        // Without an NFC adapter the NFC row is removed from the layout and gets no click
        // listener.
        if (NfcAdapter.getDefaultAdapter(getActivity())==null)
            view.findViewById(R.id.menu_nfc).setVisibility(View.GONE);
        else {
            view.findViewById(R.id.menu_nfc).setVisibility(View.VISIBLE);
            view.findViewById(R.id.menu_nfc).setOnClickListener(onClickListener);
            ((TextView) view.findViewById(R.id.menu_icon_nfc)).setTypeface(exportIcons);
        }

        return view;
    }
    //-------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window title must be turned off before the dialog is shown, so this is done right
        // after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    //-------------------------------
}
