/*
 * Shows one event's details as a single text message with an OK button. The caller passes a list
 * of caption/value pairs, which are stored in the arguments as a Serializable so they survive the
 * fragment being recreated, and onCreateDialog joins them one per line.
 */
package eventinfo;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A dialog that lists the caption and value of each column of one calendar event.
 */
public class EventInfoFragment extends DialogFragment {
    private static final String DETAILS = "DETAILS";

    /**
     * Each array is read as {caption, value}, and only its first two entries are used.
     */
    public static EventInfoFragment newInstance(ArrayList<String[]> details) {
        EventInfoFragment fragment = new EventInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(DETAILS, details);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        ArrayList<String[]> details = getArguments() != null ? (ArrayList<String[]>) getArguments().getSerializable(DETAILS) : null;
        if (details != null) {
            for (String[] detail : details) {
                // The separator goes only between entries, so the text has no leading or trailing
                // newline.
                if (text.length() > 0)
                    text.append("\n");
                // A null value prints as empty, so {"Place", null} gives "Place: ". With no
                // arguments or no list the message stays empty.
                text.append(detail[0]).append(": ").append(detail[1] != null ? detail[1] : "");
            }
        }

        return new AlertDialog.Builder(requireActivity())
                .setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
