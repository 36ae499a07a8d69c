/*
 * Token-entry field whose tokens are ReportBean items. Typed text becomes a bean with that name
 * through defaultObject, and each token is drawn from the token layout showing the trimmed name. A
 * bean already in the field is ignored, and text still pending is turned into a token when focus
 * leaves, unless the view is temporarily detached; the two detach callbacks track that in a flag.
 */
package com.solledex.reportnow.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.ReportBean;
import com.tokenautocomplete.TokenCompleteTextView;

public class ReportOptionLookupView extends TokenCompleteTextView<ReportBean> {
	/**
	 * True between onStartTemporaryDetach and onFinishTemporaryDetach; read only by
	 * onFocusChanged.
	 */
	private boolean temporarilyDetached;

	public ReportOptionLookupView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Turns off the library's best-guess completion, so pending text is completed through
		// defaultObject rather than the first suggestion.
		performBestGuess(false);
		initAttributes(attrs, 0);
	}

	@Override
	protected ReportBean defaultObject(String itemName) {
		ReportBean bean = new ReportBean();
		bean.setName(itemName);
		return bean;
	}

	@Override
	public void onFocusChanged(boolean hasFocus, int direction, Rect previous) {
		super.onFocusChanged(hasFocus, direction, previous);
		// Text still pending when the view loses focus becomes a token, as on Done; not while a list
		// lays the view out again, as TextView does.
		if (!hasFocus && !temporarilyDetached) {
			performCompletion();
		}
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		temporarilyDetached = true;
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		temporarilyDetached = false;
	}

	@Override
	protected View getViewForObject(ReportBean bean) {
		LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout)l.inflate(R.layout.token, (ViewGroup)getParent(), false);

		TextView textView = (TextView)view.findViewById(R.id.value);
		textView.setText(bean.getName().trim());
		
		return textView;
	}

	@Override
	public boolean shouldIgnoreToken(ReportBean bean) {
		// Uses the list's contains, so ReportBean's equals decides what counts as a duplicate
		// token.
		return getObjects().contains(bean);
	}
	
	private void initAttributes(AttributeSet attrs, int defStyle) {

		
	}
}
