/*
 * Shows the details of one message taken from the report element in the intent. onCreate fetches
 * the message body, action note, action options and attached articles on a worker thread, then
 * fills the fields and buttons on the UI thread. The options button opens a list. Picking an
 * enabled option asks for a comment, posts the action on a worker thread and then reloads the
 * options and note through refreshMessage. The details button lists the articles. Picking one
 * fetches the article, reads its report code and hands a new element to executeReport. The
 * options, articles, reportValue and reportElement fields are shared between worker threads and
 * the UI thread. onDestroy clears several of them.
 */
package com.solledex.reportnow.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.MessageArticles;
import com.solledex.reportnow.beans.MessageOptions;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.ParseManager;
import app.files.MessageArticlesAdapter;
import app.files.MessageOptionsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageScreen  extends BaseActivity implements View.OnClickListener{

	/**
	 * Set from the intent in onCreate and cleared in onDestroy. The fill-in runnable checks it for
	 * null before touching the views.
	 */
	private RnElement reportElement;
	private String msgId;
	private String reportCode;
	/**
	 * Null until loaded. Indices match the rows of the options dialog and the ids of the context
	 * menu items.
	 */
	private ArrayList<MessageOptions> options=null;
	/**
	 * Null until loaded, or when the server returns no articles. Row positions in the attachment
	 * dialog index into this list.
	 */
	private ArrayList<MessageArticles> articles=null;
	private String messageBody;
	
	/**
	 * The action note. It is shown in the messageValue field, which is hidden when the note is
	 * empty.
	 */
	private String reportValue;
	private Button detailsButton;
	private Button optionsButton;
	
	
	/**
	 * Builds one row per article, with the attach icon and its description. Tapping row n calls
	 * openAttachment(n); with three articles, tapping the second opens index 1. onClick passes the
	 * field itself, so the parameter and this.articles are the same list.
	 */
	private AlertDialog createAttachmentDialog(final ArrayList<MessageArticles> articles) {	

		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView contentView = (ListView)li.inflate(R.layout.options, null);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<articles.size();i++){
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("title", articles.get(i).getDescription());
			item.put("img", R.drawable.attach);
			
			listItem.add(item);			
		}

		// The key and id arrays pair by index, so "img" fills R.id.attach and "title" fills
		// R.id.optionsItem.
		MessageArticlesAdapter simpleAdapter = new MessageArticlesAdapter(this.articles,this,listItem,R.layout.optionsitem,new String[] {"img","title"}, new int[] {R.id.attach,R.id.optionsItem});

		contentView.setAdapter(simpleAdapter);
		contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAttachment(position);
				
			}
			
		});
		layout.addView(contentView);

		AlertDialog dialog = new AlertDialog.Builder(this)		
			.setTitle(getResources().getString(R.string.messageAttachment))
			.setView(layout)
			.create();
		
		return dialog;
	}
	
	/**
	 * Builds a list dialog showing only each option's description. A click goes through the
	 * enabled check below before asking for a comment.
	 */
	private AlertDialog createOptionsDialog (final ArrayList<MessageOptions> options) {
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView contentView = (ListView)li.inflate(R.layout.options, null);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<options.size();i++){
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("title", options.get(i).getDescription());
			listItem.add(item);			
		}
		
		// The single key "title" maps to R.id.optionsItem, so option rows show no icon.
		MessageOptionsAdapter simpleAdapter = new MessageOptionsAdapter(this.options,this,listItem,R.layout.optionsitem,new String[] {"title"}, new int[] {R.id.optionsItem});

		contentView.setAdapter(simpleAdapter);
		contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An option whose enabled value is "0", after trimming, ignores clicks. Any other
				// value, including an empty one, counts as enabled. Once a refresh has cleared the
				// options, a row of a dialog still open ignores clicks too.
				if(MessageScreen.this.options != null && ! MessageScreen.this.options.get(position).getEnabled().trim().equals("0")){
					showCommentDialog(position);
				}
				
			}
			
		});
		layout.addView(contentView);


		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.messageOptions))
			.setView(layout)
			.create();
		
		return dialog;
	}
	
	/**
	 * This method runs on a background thread after a submit. It reloads the options and report
	 * value, but it does not refresh the buttons or the value field. The options list is replaced
	 * on the UI thread, which reads it.
	 */
	private void refreshMessage(){
		try{
			// An empty reply sets the options to null, so later clicks on the options button show
			// no dialog.
			String OptionsXml = WebServiceUtil.getInstance().getActionOptions(reportElement.getReportCode(),reportElement.getReportOption());
			final ArrayList<MessageOptions> refreshed;
			if(!RFormUtil.isEmpty(OptionsXml)){
				refreshed=ParseManager.getInstance().parseActionOptions(OptionsXml);
			}else{
				refreshed=null;
			}
			runOnUiThread(new Runnable(){
				public void run(){
					options=refreshed;
				}
			});
			
			reportValue =WebServiceUtil.getInstance().getActionNote(reportElement.getReportCode(),reportElement.getReportOption());
			
		}catch(Exception e){
			RFormUtil.logException("MessageScreen.refreshMessage", e);
			// refreshMessage swallows its exception, so the caller's own hideBusyDialog still runs
			// after it returns.
			hideBusyDialog();

			showException(e);
		}
	}
	
	/**
	 * The dialog title is the chosen option's description. OK starts a worker thread that posts
	 * the action with the screen's report code, the element's report option, the option's action
	 * code and the typed comment. Cancel just closes the dialog.
	 */
	public void showCommentDialog(final int position){
		
		TextView textView = new TextView(this);
		textView.setText(getResources().getString(R.string.yourComment)+":");
		final EditText input = new EditText(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout.addView(textView);
		linearLayout.addView(input);
		linearLayout.setGravity(Gravity.LEFT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(options.get(position).getDescription());
		builder.setView(linearLayout);
		builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {	     
		       public void onClick(DialogInterface dialog, int whichButton){
					showBusy();
					
		 			Thread t = new Thread(){
		 				public void run(){
		 					try{
		 						// options.get(position) is read when the thread runs, not when the
		 						// dialog was built. A true result reloads the options and note;
		 						// false shows an alert instead.
		 						if(WebServiceUtil.getInstance().postAction(MessageScreen.this.reportCode,reportElement.getReportOption(),options.get(position).getActionCode(),String.valueOf(input.getText()))){
		 							
		 							refreshMessage();
		 							hideBusyDialog();
		 						}else{
		 							hideBusyDialog();
		 							// The alert is built from the option_alert and succesRemind
		 							// resource ids, and the busy dialog is hidden first.
		 							showMessageResIds(R.string.option_alert,R.string.succesRemind);
		 	  					
		 						}
		 						
		 					}catch(Exception e){
		 						RFormUtil.logException("MessageScreen.eventResponse", e);
		 						hideBusyDialog();
		 						showException(e);
		 					}
		 				}
		 			};
		 			t.start();		 		   	     

		       }});
		
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		
		AlertDialog customDialog = builder.create();
		customDialog.show();
		
	}
	
	/**
	 * Does nothing while offline. Otherwise it fetches the article on a worker thread, parses the
	 * report code out of its body and builds a new element with that code and the article's code
	 * and description. That element goes to executeReport with this screen and the request code
	 * 1002.
	 */
	public void openAttachment(final int position){
		if(RFormUtil.isOnlineAvailable())
		{
			showBusy();
	 			Thread t = new Thread(){
	 				public void run(){
	 					
	 					try{	
	 						
	 						MessageArticles article = articles.get(position);
	 						String reportBody=WebServiceUtil.getInstance().getArticleByArticleCode(article.getArticleCode());
	 						String reportCode=ParseManager.getInstance().getReportCode(reportBody);
	 						
	 						RnElement reportElement = new RnElement();
	 						reportElement.setArticalCode(article.getArticleCode());
	 						reportElement.setArticalDesp(article.getDescription());
	 						reportElement.setReportCode(reportCode);
	 						executeReport(reportElement,null, 1002,MessageScreen.this);
	 						
	 					}catch(Exception e){
	 						RFormUtil.logException("MessageScreen.openAttachment", e);
	 						hideBusyDialog();
	 						showException(e);
	 					}
	 				}
	 			};
	 			t.start();		
		}
}
	
	/**
	 * Picks the dialog by view id. Either list being null or empty means no dialog opens.
	 */
	@Override
	public void onClick(View view) {
		
		
		if (view.getId() == R.id.details){
			if(articles!= null && articles.size()!=0){
			AlertDialog detailsDialog= createAttachmentDialog(articles);
			 detailsDialog.show();
			}
	    }
		
		else if(view.getId()==R.id.options){
			if(options != null && options.size()!=0){
			AlertDialog detailsDialog = createOptionsDialog(options);
			detailsDialog.show();
			}
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.messagedetail);
		
		reportElement = getIntent().getParcelableExtra("REPORT_ELEMENT");
		
		if(reportElement!=null){
			msgId=reportElement.getMsgId();
			reportCode=reportElement.getReportCode();
			
			// The web service calls below run on a worker thread, since the platform refuses network
			// calls on the UI thread. The screen is filled on the UI thread only after every one of
			// them returns or one throws.
			showBusy();
			new Thread(){
				public void run(){
					try{
						// Web service call to get message details
						messageBody=WebServiceUtil.getInstance().getMessageBody(msgId);
				
						// The note and options are fetched only when both the report code and the
						// report option are non-empty. Otherwise both stay null.
						if(!RFormUtil.isEmpty(reportElement.getReportCode()) && !RFormUtil.isEmpty(reportElement.getReportOption())){
					
							reportValue =WebServiceUtil.getInstance().getActionNote(reportElement.getReportCode(),reportElement.getReportOption());
							String OptionsXml=WebServiceUtil.getInstance().getActionOptions(reportElement.getReportCode(),reportElement.getReportOption());
							if(!RFormUtil.isEmpty(OptionsXml)){
								options=ParseManager.getInstance().parseActionOptions(OptionsXml);
							}
														
						}
						if(!RFormUtil.isEmpty(reportElement.getMsgId())){
							String msgArticles=WebServiceUtil.getInstance().getMessageArticles(reportElement.getMsgId());
							if(!RFormUtil.isEmpty(msgArticles)){
								articles=ParseManager.getInstance().parseArticles(msgArticles);
							}
						}
				
						// The && short-circuits, so the status update is sent only when the
						// element has a non-empty status. The local status is cleared only if the
						// server reports success.
						if(!RFormUtil.isEmpty(reportElement.getStatus())
								&& WebServiceUtil.getInstance().updateMessageStatus(reportElement.getMsgId(), "")) 
						{
							reportElement.setStatus("");
						}
					}catch(Exception e){
				

						RFormUtil.logException("MessageScreen.onCreate", e);
						hideBusyDialog();
						showException(e);	
					}
					finally{
						hideBusyDialog();				
					}
					
					// This is posted after the try block whether or not it threw. A failure part
					// way still fills the screen with whatever loaded before it.
					runOnUiThread(new Runnable(){
						public void run(){
							// Nothing is filled once the screen has been closed.
							if(reportElement==null)
								return;
							
							detailsButton=(Button)findViewById(R.id.details);
							optionsButton=(Button)findViewById(R.id.options);
							if(options == null || options.size() == 0){		
								optionsButton.setEnabled(false);
								optionsButton.setVisibility(View.GONE);
								}else{
									// The first option not equal to "0" attaches the click
									// listener and stops the loop. If the last option is reached
									// and is also "0", the button is disabled but stays visible.
									// For values "0","1" the listener is set at i=1; for "0","0"
									// the button is disabled at i=1.
									for(int i=0;i<options.size();i++){
										if(!options.get(i).getEnabled().trim().equals("0")){
											optionsButton.setOnClickListener(MessageScreen.this);
											break;
										}else if(i==options.size()-1){
											optionsButton.setEnabled(false);
										}
									}		
					
							}
							if(articles==null || articles.size()==0){				
								detailsButton.setEnabled(false);				
								detailsButton.setVisibility(View.GONE);
							}else{
								detailsButton.setOnClickListener(MessageScreen.this);
							}
			
							// An empty note hides the value field. Otherwise the field shows the
							// note.
							if(RFormUtil.isEmpty(reportValue))
								findViewById(R.id.messageValue).setVisibility(View.GONE);
							else
								((EditText)findViewById(R.id.messageValue)).setText(reportValue);
			
							setTitle(buildTitle(null, R.string.Message_Detail));
							((EditText)findViewById(R.id.Msg_EditText1)).setText(reportElement.getSender());
							((EditText)findViewById(R.id.Msg_EditText2)).setText(reportElement.getMsgSubject());
							((EditText)findViewById(R.id.Msg_EditText3)).setText(reportElement.getCreateDate());
							((EditText)findViewById(R.id.Msg_EditText4)).setText(reportElement.getScheduleDesp());
							((EditText)findViewById(R.id.Msg_EditText5)).setText(reportElement.getReportDesp());
							((EditText)findViewById(R.id.Msg_EditText6)).setText(messageBody);
						}
					});
				}
			}.start();
		}	
		
	}
	
	/**
	 * For the options view, adds one item per option when the list is non-empty and the device is
	 * online. Each item id is the option's index, and an enabled value of "0" disables the item.
	 * super is called in every case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (v.getId() == R.id.options) {	
			if(options != null && options.size()!=0){
				if(RFormUtil.isOnlineAvailable()){
					for(int i=0;i<options.size();i++){
							MenuItem item = menu.add(0, i, 0, options.get(i).getDescription());
							boolean enabled = (options.get(i).getEnabled().trim().equals("0"))?false:true;
							item.setEnabled(enabled);
					}		
					
					}
				}
			}
		
		super.onCreateContextMenu(menu, v, menuInfo);

	}
	
	@Override
	protected void onDestroy() {
		
		// Clearing reportElement makes a fill-in runnable that is still pending return without
		// touching the views.
		reportElement=null;
		reportValue=null;
		articles=null;
		super.onDestroy();
	}
	
}
