package com.solledex.rForm.activity;

import android.webkit.WebView;

/**
 * Makes sure the calculation WebView exists before evaluating.
 */
class CalcWebViewRunnable implements Runnable {

	final CalcPostRunnable post;

	CalcWebViewRunnable(CalcPostRunnable post) {
		this.post = post;
	}

	@Override
	public void run() {
		Runnable evaluateRunnable = new CalcEvaluateRunnable(this);

		// The WebView is created once and reused; isDirty marks that the initial wait has already
		// happened.
		if (post.updater.screen.webView == null || !post.updater.screen.isDirty) {
			if (post.updater.screen.webView == null) {
				post.updater.screen.webView = new WebView(post.updater.screen);
				post.updater.screen.webView.getSettings().setJavaScriptEnabled(true);
				// The page only defines calc, which returns its argument, so the value of the
				// formula expression is the result.
				post.updater.screen.webView.loadData("<html><head>" +
					"<script type='text/javascript'>" +
					"var calc=function(formula){ return formula; };" +
					"</script>" +
					"</head></html>", "text/html", null);
			}

			if (!post.updater.screen.isDirty) {
				// The first evaluation is posted again two seconds later so the page can load
				// before calc is called; isDirty is set so the repeated run evaluates directly.
				post.updater.screen.isDirty = true;
				post.updater.screen.handler.postDelayed(this, 2000);
				return;
			}
		}

		try {
			evaluateRunnable.run();
		} catch (Exception ex) {
			//noop
		}
	}
}
