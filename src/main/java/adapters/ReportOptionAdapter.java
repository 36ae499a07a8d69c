/*
 * Keeps one row view per report option and returns that same view every time its position is asked
 * for, ignoring the recycled view the list offers. Values typed into a row therefore live only in
 * that cached view until commitEdits copies them to the hosting screen by index.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solledex.reportnow.activity.ReportOptionsScreen;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.widget.ReportOptionRowView;

import java.util.ArrayList;

/**
 * One ReportOptionRowView per report option. A row is built the first time its position is
 * shown and then kept, so the values typed into it survive scrolling; commitEdits hands every
 * built row's values back to the ReportOptionsScreen.
 */
public class ReportOptionAdapter extends BaseAdapter {
	private Activity activity = null;
	private ArrayList<ReportOptionsBean> options = null;
	/**
	 * Same length as options at construction; an entry stays null until its position is first
	 * drawn.
	 */
	private ReportOptionRowView[] rows = null;
	private String reportCode = null;

	public ReportOptionAdapter(Activity activity, ArrayList<ReportOptionsBean> options) {
		this.activity = activity;
		this.options = options;
		this.rows = new ReportOptionRowView[options.size()];
	}

	/**
	 * Must be set before the rows are built, because each row reads the code only when it is
	 * created.
	 */
	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}

	/**
	 * Writes the values of every row built so far into the screen's option at the same index.
	 */
	public void commitEdits() {
		// A host other than ReportOptionsScreen gets nothing written back.
		if (!(activity instanceof ReportOptionsScreen)) {
			return;
		}
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) {
				((ReportOptionsScreen) activity).updateOption(rows[i].getOptions(), i);
			}
		}
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (rows[position] == null) {
			ReportOptionRowView row = new ReportOptionRowView(activity);
			row.setOptionsBean(options.get(position));
			row.setReportCode(reportCode);
			row.initialize();
			rows[position] = row;
		}
		return rows[position];
	}
}
