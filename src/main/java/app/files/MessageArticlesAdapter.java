/*
 * Fills list rows from the given maps exactly as SimpleAdapter does, and keeps the article list
 * passed to the first constructor in a field; getView hands back the base row without changes.
 */
package app.files;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.solledex.reportnow.beans.MessageArticles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageArticlesAdapter extends SimpleAdapter{
	
	private ArrayList<MessageArticles> articles = null;
	
	public MessageArticlesAdapter(ArrayList<MessageArticles> maList, Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		articles = maList;
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
}
