/*
 * Builds list rows from the given maps through SimpleAdapter; when an option list was supplied,
 * each row is then enabled or disabled from the ENABLED text of the option at the same position.
 */
package app.files;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.solledex.reportnow.beans.MessageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageOptionsAdapter extends SimpleAdapter{
	
	/**
	 * Stays null with the second constructor, and then getView leaves each row's enabled state as
	 * SimpleAdapter made it.
	 */
	private ArrayList<MessageOptions> options = null;
	
	public MessageOptionsAdapter(ArrayList<MessageOptions> optList, Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		options = optList;
	}
	
	public MessageOptionsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (options != null) {
			// Position indexes both the maps and this list, so the list needs at least as many
			// entries as rows; " 0 " trims to "0" and disables the row, any other text enables it.
			if (options.get(position).getEnabled().trim().equals("0")) {
				view.setEnabled(false);
			}
			else {
				view.setEnabled(true);
			}
		}
		return view;
	}
}
