/*
 * Builds a picker that lists the operator codes, each with its own icon, and reports the tapped
 * code to a callback. newInstance puts the report code and option id into the fragment arguments
 * and keeps the listener in a field. onCreateDialog then turns the arrays into an AlertDialog
 * list.
 */
package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solledex.reportnow.R;

/**
 * Lets the user pick a report option's operator: ALL (no value), IN / NOT (a from-to range) or
 * INC / EXC (a list of values). The pick goes to the listener and the dialog closes.
 */
public class OperatorPickerDialog extends DialogFragment {

	public interface OperatorSelectListener {
		void onOperatorSelected(String operator);
	}

	private static final String[] OPERATORS = { "ALL", "IN", "NOT", "INC", "EXC" };
	/**
	 * Kept parallel to OPERATORS, because getView indexes this array by the same row position.
	 */
	private static final int[] ICONS = { R.drawable.op_all, R.drawable.op_in, R.drawable.op_not, R.drawable.op_inc, R.drawable.op_exc };

	/**
	 * Not stored in the arguments, so a recreated instance starts with null and a tap only
	 * dismisses.
	 */
	private OperatorSelectListener listener = null;

	public static OperatorPickerDialog newInstance(String reportCode, int optionId, OperatorSelectListener listener) {
		OperatorPickerDialog dialog = new OperatorPickerDialog();
		Bundle arguments = new Bundle();
		arguments.putString("REPORT_CODE", reportCode);
		arguments.putInt("OPTION_ID", optionId);
		dialog.setArguments(arguments);
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.select_dialog_item, OPERATORS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The cast relies on select_dialog_item's root view being a TextView.
				TextView view = (TextView) super.getView(position, convertView, parent);
				// Zeros leave the top, right and bottom sides without a drawable.
				view.setCompoundDrawablesWithIntrinsicBounds(ICONS[position], 0, 0, 0);
				view.setCompoundDrawablePadding(16);
				return view;
			}
		};
		return new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.select_operator)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// which is the row position, so tapping row 3 reports "INC".
							listener.onOperatorSelected(OPERATORS[which]);
						}
						// Closes the dialog whether or not a listener was called.
						dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
