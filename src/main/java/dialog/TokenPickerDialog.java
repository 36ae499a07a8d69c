/*
 * Shows a dialog listing the values a ReportSuggestionAdapter loads for one report code and option
 * id, and hands the tapped item to a callback. The report code and option id travel in the
 * fragment arguments. The callback is held in a plain field that only newInstance sets.
 */
package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.ReportBean;

import adapter.ReportSuggestionAdapter;

/**
 * Lists every lookup value of one report option (loaded in the background); the value picked
 * goes to the listener as a token and the dialog closes.
 */
public class TokenPickerDialog extends DialogFragment {

	public interface TokenSelectListener {
		void onTokenSelected(ReportBean bean);
	}

	/**
	 * This is not kept in the arguments, so a dialog the system recreates from its arguments has
	 * no listener, and the click handler then skips the callback.
	 */
	private TokenSelectListener listener = null;

	public static TokenPickerDialog newInstance(TokenSelectListener listener, String reportCode, int optionId) {
		TokenPickerDialog dialog = new TokenPickerDialog();
		Bundle arguments = new Bundle();
		arguments.putString("REPORT_CODE", reportCode);
		arguments.putInt("OPTION_ID", optionId);
		dialog.setArguments(arguments);
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ReportSuggestionAdapter adapter = new ReportSuggestionAdapter(requireActivity(), android.R.layout.simple_list_item_2,
				getArguments().getString("REPORT_CODE"), getArguments().getInt("OPTION_ID"));
		// An empty filter loads the whole list.
		adapter.getFilter().filter("");
		// The dialog is built at once with the adapter, and its list fills in once the filter
		// started above delivers its results.
		return new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.select_value)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// which is the tapped row's position, so getItem returns the bean
							// shown on that row.
							listener.onTokenSelected(adapter.getItem(which));
						}
						// Closes the dialog whether or not a listener was set.
						dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
