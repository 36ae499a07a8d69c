/*
 * Builds the about screen. It puts the app version into the about text, turns the end of that text
 * into a link, and wires two image buttons and an underlined privacy-policy label to open web
 * pages in an outside viewer. All of this is set up in onCreate. Each click handler logs a failure
 * to start the viewer instead of letting it escape.
 */
package com.solledex.reportnow.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;

public class AboutScreen extends BaseActivity  {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(buildTitle(null, R.string.menu_about));
		
		setContentView(R.layout.about);
		
		// initialize display
		TextView tv = (TextView) this.findViewById(R.id.TextView_About);

		String aboutContent=getResources().getString(R.string.aboutContent);
		// String.replace swaps every occurrence of the placeholder, not just the first, and it
		// matches literally rather than as a regex.
		aboutContent=aboutContent.replace("{version}", AppConfig.getInstance().getApplicationVersion());
		
		
		SpannableString contentSpan = new SpannableString(aboutContent);
		contentSpan.setSpan(new URLSpan("http://www.vendor.example"), aboutContent.indexOf("http://"), aboutContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(contentSpan);
		// Without LinkMovementMethod, the TextView does not pass taps to the URLSpan, so the link
		// would only look like one.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		ImageButton ReportNowButton=(ImageButton) this.findViewById(R.id.ibReportNow);
		ReportNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// The catch covers failures to start the viewing activity, such as an
					// ActivityNotFoundException when no installed app handles the view intent.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.product.example"));
					AboutScreen.this.startActivity(intent);
				}catch(Exception e){
					RFormUtil.logException("AboutScreen.reportNowButton", e);
				}
				
			}
		});
		
		ImageButton VendorButton = (ImageButton) this.findViewById(R.id.ibTeraAge);
		VendorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example"));
					AboutScreen.this.startActivity(intent);
				}catch(Exception e){
					RFormUtil.logException("AboutScreen.vendorButton", e);
				}
				
			}
		});
		
		
		final TextView tvPrivacyPolicy = (TextView)findViewById(R.id.tvPrivacyPolicy);
		tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					String url = "";
					// Language codes 1 and 2 each select their own page path. Any other value,
					// including codes not listed here, falls back to the en page.
					int lang = AppConfig.getInstance().getLanguage();
					if(lang == 1){
						url = "https://www.product.example/tc/privacy.htm";
					}else if(lang ==2){
						url = "https://www.product.example/sc/privacy.htm";
					}else{
						url = "https://www.product.example/en/privacy.htm";
					}
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					AboutScreen.this.startActivity(intent);
				}catch(Exception e){
					RFormUtil.logException("AboutScreen.tvPrivacyPolicy", e);
				}
			}
		});
		
		// Copies the label's current text into a spannable and underlines all of it, so the label
		// reads as a link. It must come after the layout is set so the text exists.
		SpannableString string = new SpannableString(tvPrivacyPolicy.getText());
		string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
		tvPrivacyPolicy.setText(string);
		
	}
	
}
