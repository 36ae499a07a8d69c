/*
 * Supplies autocomplete suggestions for one report option. Each filter pass asks the web service
 * for the option's lookup rows that match the typed text and turns the rows into ReportBean items.
 * performFiltering calls loadBeans off the UI thread, and publishResults then swaps the items in
 * on the UI thread. The items start empty and only ever arrive through that path.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.reportnow.beans.ReportBean;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookup values of one report option, filtered by the typed text. The values come from the
 * option's lookup data set (online, or the offline copy): the first column is the value (the
 * bean's name, shown in text1), the second, when there is one, its caption (text2).
 */
public class ReportSuggestionAdapter extends ArrayAdapter<ReportBean> {
	/** Rows asked for while typing; an empty filter asks for the whole list. */
	private static final int MAX_SUGGESTIONS = 50;

	/**
	 * Together these choose which lookup the service is asked for; both are fixed at construction.
	 */
	private String reportCode = null;
	private int optionId = 0;

	public ReportSuggestionAdapter(Context context, int resource, String reportCode, int optionId) {
		super(context, resource, android.R.id.text1, new ArrayList<ReportBean>());
		this.reportCode = reportCode;
		this.optionId = optionId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Only layouts with a text2 view show the caption. Writing an empty string for a null
		// caption stops a recycled row from still showing an earlier item's caption.
		TextView caption = (TextView) view.findViewById(android.R.id.text2);
		if (caption != null) {
			String text = getItem(position).getCaption();
			caption.setText(text != null ? text : "");
		}
		return view;
	}

	/**
	 * Reads the lookup data set into beans, keeping those whose value or caption contains the
	 * filter (ignoring case).
	 */
	private List<ReportBean> loadBeans(String filter) {
		List<ReportBean> beans = new ArrayList<ReportBean>();
		ObjectNode dataSet = WebServiceUtil.getInstance().getReportOptionLookup(reportCode, optionId,
				RFormUtil.isEmpty(filter) ? 0 : MAX_SUGGESTIONS, filter != null ? filter : "");
		JsonNode rows = dataSet != null ? dataSet.get("Rows") : null;
		if (rows == null || !rows.isArray()) {
			return beans;
		}
		// The rows are filtered again here on the trimmed, lower-cased text. With "ab", a row with
		// value "XAB1" is kept, and so is a row with value "X" and caption "Abc"; a row that
		// matches in neither is dropped.
		String mask = filter != null ? filter.trim().toLowerCase() : "";
		for (JsonNode row : rows) {
			if (row == null || !row.isArray() || row.size() == 0) {
				continue;
			}
			String value = row.get(0).isNull() ? "" : row.get(0).asText();
			String caption = row.size() > 1 && !row.get(1).isNull() ? row.get(1).asText() : null;
			if (mask.length() > 0 && !value.toLowerCase().contains(mask)
					&& (caption == null || !caption.toLowerCase().contains(mask))) {
				continue;
			}
			ReportBean bean = new ReportBean();
			bean.setName(value);
			bean.setValue(value);
			bean.setCaption(caption);
			beans.add(bean);
		}
		return beans;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private final Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<ReportBean> beans = new ArrayList<ReportBean>();
			try {
				// Any failure in the lookup or parsing is logged and gives an empty suggestion
				// list instead of an error.
				beans = loadBeans(constraint != null ? constraint.toString() : null);
			} catch (Exception e) {
				RFormUtil.logException("ReportSuggestionAdapter.performFiltering", e);
			}
			results.values = beans;
			results.count = beans.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// With change notices off, clear and addAll stay silent, so the list view is told only
			// once, at the end; notifyDataSetChanged also turns the notices back on.
			setNotifyOnChange(false);
			clear();
			if (results != null && results.values != null) {
				addAll((List<ReportBean>) results.values);
			}
			notifyDataSetChanged();
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// This is the text placed in the input when a suggestion is picked.
			return resultValue instanceof ReportBean ? ((ReportBean) resultValue).getName() : super.convertResultToString(resultValue);
		}
	};
}
