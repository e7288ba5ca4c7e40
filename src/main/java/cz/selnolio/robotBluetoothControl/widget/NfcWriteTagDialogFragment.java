package cz.selnolio.robotBluetoothControl.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cz.selnolio.robotBluetoothControl.R;

import java.io.File;

/**
 * NFC Write dialog.
 * 
 */
public class NfcWriteTagDialogFragment extends DialogFragment {

	private static final String TAG = NfcWriteTagDialogFragment.class.getName();

	private OnDialogShowHideListener onDialogShowHideListener = null;
	private File selectedFile = null;

	private TextView icon = null;
	private TextView msg = null;
	private CheckBox writeAbsolutePath = null;

	/**
	 * Current toast.
	 */
	private Toast toast = null;

	/**
	 * Show the specified text as a toast.
	 * 
	 * @param resId
	 *            Resource ID of the text resource.
	 */
	private void showToast(final int resId) {
		// Cancel the previous toast so rapid status changes replace each other instead of
		// queueing.
		if (toast != null) {
			// cancel currently shown toast if any
			toast.cancel();
		}

		toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Show the specified text as a toast.
	 * 
	 * @param text
	 *            Text to display.
	 */
	private void showToast(final CharSequence text) {
		if (toast != null) {
			// cancel currently shown toast if any
			toast.cancel();
		}

		toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * This dialog show/hide event listener.
	 * 
	 * @return The event listener.
	 * @see OnDialogShowHideListener
	 */
	public OnDialogShowHideListener getOnDialogShowHideListener() {
		return onDialogShowHideListener;
	}

	/**
	 * This dialog show/hide event listener.
	 * 
	 * @param onDialogShowHideListener
	 *            The event listener.
	 * @see OnDialogShowHideListener
	 */
	public void setOnDialogShowHideListener(final OnDialogShowHideListener onDialogShowHideListener) {
		this.onDialogShowHideListener = onDialogShowHideListener;
	}

	/**
	 * File selected by the user.
	 * 
	 * @return The file selected by the user.
	 */
	public File getSelectedFile() {
		return selectedFile;
	}

	/**
	 * File selected by the user.
	 * 
	 * @param selectedFile
	 *            The file selected by the user.
	 */
	public void setSelectedFile(final File selectedFile) {
		this.selectedFile = selectedFile;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// Attach and detach are used as the show/hide signals, so the listener must be set before
		// the fragment is shown to receive onShowDialog.
		if (onDialogShowHideListener != null) {
			// inform listener about the show dialog event
			onDialogShowHideListener.onShowDialog(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (onDialogShowHideListener != null) {
			// inform listener about the hide dialog event
			onDialogShowHideListener.onHideDialog(this);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// create a typeface specific for export/import dialog
		final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/export_import_icons.ttf");

		// Inflating into the container lets the dialog window host the layout directly.
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.export_write_nfc_tag, container);
		icon = (TextView) rootView.findViewById(R.id.icon);
		// The icon view may be absent from the layout, so the typeface is applied only when found.
		if (icon != null) {
			// set specific font for the icon
			icon.setTypeface(typeface);
		}
		msg = (TextView) rootView.findViewById(R.id.msg);

		writeAbsolutePath = (CheckBox) rootView.findViewById(R.id.write_absolute_path);

		return rootView;
	}

	/**
	 * Create a message containing a single text/plain record with the absolute path or the name of the selected file.
	 * 
	 * @return The new message instance.
	 */
	protected NdefMessage createMessage() {
		// Requires setSelectedFile to have been called and the view created; null selectedFile or
		// writeAbsolutePath throws. Unchecked box writes only the file name, e.g. "map.txt"
		// instead of "/sdcard/map.txt".
		final String pathOrName = (writeAbsolutePath.isChecked() ? selectedFile.getAbsolutePath() : selectedFile.getName());

		// create a MIME type record
		final NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), null, pathOrName.getBytes());
		// create a message containing a single NDEF record
		return new NdefMessage(new NdefRecord[] { mimeRecord });
	}

	/**
	 * Write the message to the tag.
	 * 
	 * @param tag
	 *            The tag to write the message to.
	 */
	public void WriteNfcTag(final Tag tag) {
		// No file selected: nothing is written and no toast is shown.
		if (selectedFile == null) {
			return;
		}

		showToast(R.string.write_to_nfc_tag);

		// Ndef.get returns null for tags without NDEF support, which selects the format branch
		// below.
		final Ndef ndef = Ndef.get(tag);
		final NdefMessage ndefMessage = createMessage();

		try {
			if (ndef != null) {
				// the tag is already formatted - write message
				ndef.connect();

				if (!ndef.isWritable()) {
					ndef.close();
					showToast(R.string.nfc_tag_is_not_writable);
					return;
				}

				// check free space
				int size = ndefMessage.toByteArray().length;
				if (ndef.getMaxSize() < size) {
					// On insufficient space the dialog stays open so the user can try another tag.
					ndef.close();
					showToast(getString(R.string.nfc_tag_no_space, ndef.getMaxSize(), size));
				} else {
					ndef.writeNdefMessage(ndefMessage);
					ndef.close();
					showToast(R.string.nfc_tag_write_success);
					dismiss();
				}
			} else {
				// the tag is not NDEF formatted - format and write message
				final NdefFormatable ndefFormatable = NdefFormatable.get(tag);
				if (ndefFormatable != null) {
					ndefFormatable.connect();
					// Formatting writes the message in the same step, so no separate write call
					// follows.
					ndefFormatable.format(ndefMessage);
					ndefFormatable.close();
					showToast(R.string.nfc_tag_write_success);
					dismiss();
				} else {
					// Thrown only to reach the shared catch below, giving the same failure toast
					// as an I/O error.
					throw new RuntimeException("Can't write and format tag.");
				}
			}
		} catch (final Exception ex) {
			Log.e(TAG, ex.toString());
			showToast(R.string.cant_write_to_nfc_tag);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// disable title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * This dialog show/hide event listener.
	 */
	public interface OnDialogShowHideListener {
		/**
		 * Called when the dialog is shown.
		 * 
		 * @param exportDialog
		 *            Dialog instance displayed.
		 */
		void onShowDialog(final NfcWriteTagDialogFragment exportDialog);

		/**
		 * Called when the dialog is dismissed.
		 * 
		 * @param exportDialog
		 *            Dialog instance hiding.
		 */
		void onHideDialog(final NfcWriteTagDialogFragment exportDialog);
	}
}
