/*
 * Turns XML text into beans and lists with a kXML pull parser, and pulls a media address out of
 * raw bytes. Each parse method builds its own parser over the string's bytes with namespace
 * processing on, walks the events, fills one bean per record element and wraps
 * XmlPullParserException and IOException in ParserException; input that RFormUtil.isEmpty accepts
 * gives null or an empty list. The class is one shared instance, and its single mutable field,
 * currentTag, is written only by parseElements, so overlapping parseElements calls on that
 * instance share it.
 */
package app.files;

import android.util.Log;

import com.solledex.reportnow.beans.MessageArticles;
import com.solledex.reportnow.beans.MessageOptions;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.beans.SysGen;
import com.solledex.reportnow.util.ParserException;
import com.solledex.reportnow.util.RFormUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseManager  {
	
	/**
	 * Created once at class load; the private constructor leaves getInstance as the only way to
	 * get a ParseManager from outside this class.
	 */
	private static final ParseManager instance = new ParseManager();
	/**
	 * Tag name last seen by parseElements, which assigns text to the most recent start or end tag;
	 * the other parse methods declare a local of the same name that hides this field.
	 */
	private String currentTag;

	private ParseManager() {
	}

	public static ParseManager getInstance() {
		return instance;
	}
	
	/**
	 * Returns the trimmed text of the last REPORT_CODE element in the document, or null when the
	 * input is empty or has no such element with text.
	 */
	public String getReportCode (String data) throws ParserException {
		String reportCode = null;
		
		try {
			if (!RFormUtil.isEmpty(data)) {
				// getBytes and the reader both use the platform default charset, so the text
				// decodes back as it was encoded.
				ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
				InputStreamReader reader=new InputStreamReader(bais);
				
				KXmlParser parser = new KXmlParser();
			    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(reader);
			    
				int eventType = parser.getEventType(); 
				String currentTag = "";
			
				while (eventType != XmlPullParser.END_DOCUMENT) { 
					if(eventType==XmlPullParser.START_DOCUMENT) { 
						// eventType is not updated here, so the next() at the loop's end moves
						// past the root start tag without it ever being handled as START_TAG.
						parser.nextTag();
					} 
					else if(eventType==XmlPullParser.START_TAG) { 
						currentTag = parser.getName().trim();
					} 
					else if(eventType==XmlPullParser.TEXT) { 
						String value = parser.getText();
						if (value != null) value = value.trim();
						// Only the first text event after a REPORT_CODE start tag counts, because
						// currentTag is cleared right after any text.
						if (currentTag.trim().equals("REPORT_CODE")) {
							// Moves to the closing REPORT_CODE tag so the loop's next() steps
							// beyond it.
							parser.nextTag();
							reportCode = value;
						}
						currentTag = ""; 
					} 
					else if(eventType==XmlPullParser.END_TAG) { 
						currentTag = ""; 
					} 
					eventType = parser.next(); 
				}
				reader.close();
				bais.close();
			}
		}
		catch(XmlPullParserException e) {
			throw new ParserException(e.getMessage());
		}
		catch (IOException e) {
			throw new ParserException(e.getMessage());
		}
		
		return reportCode;
	}
	
	/**
	 * Returns one MessageArticles per RNMESSAGE2ARTICLE element, in document order, each filled
	 * from its children's raw, untrimmed text.
	 */
	public ArrayList<MessageArticles> parseArticles(String data) throws ParserException {
		ArrayList<MessageArticles> list = new ArrayList<MessageArticles>();
		
		try {
			if (!RFormUtil.isEmpty(data)) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
				InputStreamReader reader=new InputStreamReader(bais);
				
				KXmlParser parser = new KXmlParser();
			    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(reader);
			    
				MessageArticles article = new MessageArticles();
				int eventType = parser.getEventType(); 
				String currentTag = null;
			
				while (eventType != XmlPullParser.END_DOCUMENT) { 
					if(eventType==XmlPullParser.START_DOCUMENT) { 
						// Unlike getReportCode the result is kept, so a document whose root is
						// itself RNMESSAGE2ARTICLE is matched by the check below.
						eventType = parser.nextTag();
					} 
					
					// Only RNMESSAGE2ARTICLE start tags make an article; a wrapping root or other
					// tags are stepped over.
					if(eventType==XmlPullParser.START_TAG && parser.getName().trim().equals("RNMESSAGE2ARTICLE")) { 
						currentTag = parser.getName().trim();
						// Reads children until LAST_UPDATE_DATE is read or nextTag returns the
						// record's end tag; either case clears currentTag and ends the record.
						while (currentTag.trim().equals("RNMESSAGE2ARTICLE")) {
							// nextTag skips whitespace and stops on the next start or end tag;
							// non-whitespace text here makes it throw, which surfaces as
							// ParserException.
							int nextTag = parser.nextTag();
							if (nextTag!=XmlPullParser.END_DOCUMENT && nextTag==XmlPullParser.START_TAG) {
								String childTag = parser.getName();
								childTag = childTag.trim();
								// Moves from the child's start tag onto its text, which getText
								// then returns.
								parser.next();
								if (childTag.equals("MESSAGE_ID")) {
									article.setMessageID(parser.getText());
								}
								else if (childTag.equals("ARTICLE_CODE")) {
									article.setArticleCode(parser.getText());
								}
								else if (childTag.equals("DESCRIPTION")) {
									article.setDescription(parser.getText());
								}
								else if (childTag.equals("CREATE_BY")) {
									article.setCraeteBy(parser.getText());
								}
								else if (childTag.equals("CREATE_DATE")) {
									article.setCraeteDate(parser.getText());
								}
								else if (childTag.equals("LAST_UPDATE_DATE")) {
									article.setLastUpdateDate(parser.getText());
									// LAST_UPDATE_DATE is treated as the record's last child, so
									// any sibling after it is not read into this bean.
									currentTag = "";
								}
								// Steps to the child's end tag and one event beyond it, leaving
								// the cursor for the nextTag call at the top of the loop.
								parser.nextTag();
								parser.next();
							}
							else {
								currentTag = ""; 
							}
						}
						// A new bean replaces the added one so list entries never share an object.
						list.add(article);
						article = new MessageArticles();
					} 
					
					eventType = parser.next(); 
				}
				reader.close();
				bais.close();
			}
		}
		catch(XmlPullParserException e) {
			throw new ParserException(e.getMessage());
		}
		catch (IOException e) {
			throw new ParserException(e.getMessage());
		}
		return list;
	}

	
	/**
	 * Returns one MessageOptions per ACTIONOPTION element with ACTION_CODE, DESCRIPTION and
	 * ENABLED as raw text; MessageOptionsAdapter disables a row when that ENABLED text trims to
	 * "0".
	 */
	public ArrayList<MessageOptions> parseActionOptions(String data) throws ParserException {
		ArrayList<MessageOptions> list = new ArrayList<MessageOptions>();
		
		try {
			if (!RFormUtil.isEmpty(data)) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
				InputStreamReader reader=new InputStreamReader(bais);
				
				KXmlParser parser = new KXmlParser();
			    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(reader);
			    
				MessageOptions msgOpts = new MessageOptions();
				int eventType = parser.getEventType(); 
				String currentTag = null;
			
				while (eventType != XmlPullParser.END_DOCUMENT) { 
					if(eventType==XmlPullParser.START_DOCUMENT) { 
						eventType = parser.nextTag();
					} 
					
					if(eventType==XmlPullParser.START_TAG && parser.getName().trim().equals("ACTIONOPTION")) { 
						currentTag = parser.getName().trim();
						// Only an ENABLED child ends this loop; there is no branch for the
						// record's end tag, so each ACTIONOPTION is expected to contain ENABLED.
						while (currentTag.trim().equals("ACTIONOPTION")) {
							int nextTag = parser.nextTag();
							if (nextTag!=XmlPullParser.END_DOCUMENT && nextTag==XmlPullParser.START_TAG) {
								String childTag = parser.getName();
								childTag = childTag.trim();
								parser.next();
								if (childTag.equals("ACTION_CODE")) {
									msgOpts.setActionCode(parser.getText());
									Log.d("1", msgOpts.getActionCode() + "     actionCode");
								}
								else if (childTag.equals("DESCRIPTION")) {
									msgOpts.setDescription(parser.getText());
									Log.d("2", msgOpts.getDescription() + "     description");
								}
								else if (childTag.equals("ENABLED")) {
									msgOpts.setEnabled(parser.getText());
									currentTag = "";
									Log.d("2", msgOpts.getEnabled() + "     enabled");
								}
								parser.nextTag();
								parser.next();
							}
						}
						list.add(msgOpts);
						msgOpts = new MessageOptions();
					} 
					
					eventType = parser.next(); 
				}
				reader.close();
				bais.close();
			}
		}
		catch(XmlPullParserException e) {
			throw new ParserException(e.getMessage());
		}
		catch (IOException e) {
			throw new ParserException(e.getMessage());
		}
		return list;
	}
	
	
	/**
	 * Returns one SysGen per SYSGEN element, set field by field with the walk used by
	 * parseActionOptions; only a LAST_UPDATE_DATE child ends each record.
	 */
	public ArrayList<SysGen> parseSysGen(String data) throws ParserException{
		ArrayList<SysGen> list = new ArrayList<SysGen>();
		
		try {
			if (!RFormUtil.isEmpty(data)) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
				InputStreamReader reader=new InputStreamReader(bais);
				SysGen sgBean = new SysGen();
				
				KXmlParser parser = new KXmlParser();
			    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(reader);
			    
				int eventType = parser.getEventType(); 
				String currentTag = null;
			
				while (eventType != XmlPullParser.END_DOCUMENT) { 
					if(eventType==XmlPullParser.START_DOCUMENT) { 
						eventType = parser.nextTag();
					} 
					
					if(eventType==XmlPullParser.START_TAG && parser.getName().trim().equals("SYSGEN")) { 
						currentTag = parser.getName().trim();
						while (currentTag.trim().equals("SYSGEN")) {
							int nextTag = parser.nextTag();
							if (nextTag!=XmlPullParser.END_DOCUMENT && nextTag==XmlPullParser.START_TAG) {
								String childTag = parser.getName();
								childTag = childTag.trim();
								parser.next();
								
								if (childTag.equals("COMPANY_ID")) {
									sgBean.companyId = parser.getText();
								}
								else if (childTag.equals("COMPANY_NAME")) {
									sgBean.companyName = parser.getText();
								}
								else if (childTag.equals("ADDRESS")) {
									sgBean.address = parser.getText();
								}
								else if (childTag.equals("TELEPHONE_NO")) {
									sgBean.telephoneNo = parser.getText();
								}
								else if (childTag.equals("FAX_NO")) {
									sgBean.faxNo = parser.getText();
								}
								else if (childTag.equals("IS_PASSCODE_REQUESTED")) {
									// Boolean.parseBoolean is true only for "true" in any letter
									// case; "1", "yes" or null all give false.
									sgBean.isPasscodeRequested = Boolean.parseBoolean(parser.getText());
								}
								else if (childTag.equals("APPLICATION_INTERNET_LINK")) {
									sgBean.applicationInternetLink = parser.getText();
								}
								else if (childTag.equals("VALID_APPLICATION_VERSION")) {
									sgBean.validApplicationVersion = parser.getText();
								}
								else if (childTag.equals("LATEST_APPLICATION_VERSION")) {
									sgBean.latestApplicationVersion = parser.getText();
								}
								else if (childTag.equals("CREATE_BY")) {
									sgBean.createBy = parser.getText();
								}
								else if (childTag.equals("CREATE_DATE")) {
									sgBean.createDate = parser.getText();
								}
								else if (childTag.equals("LAST_UPDATE_BY")) {
									sgBean.lastUpdateBy = parser.getText();
								}
								else if (childTag.equals("LAST_UPDATE_DATE")) {
									sgBean.lastUpdateDate = parser.getText();
									currentTag = ""; 
								}
								parser.nextTag();
								parser.next();
							}
						}
						list.add(sgBean);
						sgBean = new SysGen();
					} 
					
					eventType = parser.next(); 
				}
				reader.close();
				bais.close();
			}
		}
		catch(XmlPullParserException e) {
			throw new ParserException(e.getMessage());
		}
		catch (IOException e) {
			throw new ParserException(e.getMessage());
		}
		return list;
	}
	
	
	/**
	 * Builds one RnElement per record whose tag name is chosen by category, stamping each with
	 * that category. Lombok's SneakyThrows lets the checked ParserException thrown below leave the
	 * method without a throws clause.
	 */
	@SneakyThrows
	public ArrayList<RnElement> parseElements(String data, int category) {
		ArrayList<RnElement> list = new ArrayList<RnElement>();
		
		if (!RFormUtil.isEmpty(data)) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
			InputStreamReader reader=new InputStreamReader(bais);
			
			KXmlParser parser = new KXmlParser();
			try {
				String rootTokenStr = null;
				// Codes 1000 to 1004 select the record tag; any other category leaves it null, so
				// no start tag matches and the list comes back empty.
				if (category==1000) rootTokenStr = "RNREPORT";
				else if (category==1001) rootTokenStr = "RNFAVORITE";
				else if (category==1002) rootTokenStr = "RNARTICLE";
				else if (category==1003) rootTokenStr = "RNSCHEDULE";
				else if (category==1004) rootTokenStr = "RNMESSAGE";
				
			    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(reader);
				
				int eventType = parser.getEventType();
				RnElement reBean = null;
				// True outside a record, so text before the first record or between records is
				// dropped.
				boolean isBlankTag = true;

				while (eventType != XmlPullParser.END_DOCUMENT) { 
					if (eventType == XmlPullParser.START_TAG) {
						currentTag = parser.getName();
						// A record start opens a new bean; children are matched by the most recent
						// tag name, not by nesting depth.
						if (currentTag.equals(rootTokenStr)) {
							isBlankTag = false;
							reBean = new RnElement();
						}
					} 
					else if (eventType == XmlPullParser.END_TAG) {
						// Recording end tags too means text after a closing child tag is matched
						// against that child's name; the trimmed-length check below drops such
						// text when it is only whitespace.
						currentTag = parser.getName();
						// On the record's end tag the bean gets its category and is added, and
						// isBlankTag goes back to true.
						if (currentTag.equals(rootTokenStr)) {
							reBean.setListCategory(category);
							list.add(reBean);
							isBlankTag = true;
						}
					} 
					else if (eventType == XmlPullParser.TEXT) {
						String value = parser.getText().trim();
						// Whitespace-only text trims to length 0 and is skipped, so indentation
						// never overwrites a value.
						if (isBlankTag == false && value.length()>0) {
							switch (category) {
							case 1000:
								if (currentTag.equals("REPORT_CODE")) {
									reBean.setReportCode(value);
								}
								else if (currentTag.equals("DESCRIPTION")) {
									reBean.setReportDesp(value);
								}
								else if (currentTag.equals("CATEGORY")) {
									reBean.setCategory(value);
								}
								else if (currentTag.equals("FILE_EXTENSION")) {
									reBean.setReportType(value);
								}
								else if (currentTag.equals("INVISIBLE")) {
									// Exactly "1" marks the element invisible; any other text
									// leaves it visible.
									reBean.setInvisible((value.contentEquals("1")) ? true : false);
								}
								break;
							case 1001:
								if (currentTag.equals("FAVORITE_CODE")) {
									reBean.setFavorCode(value);
								}
								else if (currentTag.equals("DESCRIPTION")) {
									reBean.setFavorDesp(value);
								}
								else if (currentTag.equals("REPORT_CODE")) {
									reBean.setReportCode(value);
								}
								else if (currentTag.equals("REPORT_DESCRIPTION")) {
									reBean.setReportDesp(value);
								}
								else if (currentTag.equals("REPORT_OPTIONS")) {
									reBean.setReportOption(value);
								}
								else if (currentTag.equals("FILE_EXTENSION")) {
									reBean.setReportType(value);
								}
								else if (currentTag.equals("INVISIBLE")) {
									reBean.setInvisible((value.contentEquals("1")) ? true : false);
								}
								break;
							case 1003:
								if (currentTag.equals("SCHEDULE_CODE")) {
									reBean.setScheduleCode(value);
								}
								else if (currentTag.equals("DESCRIPTION")) {
									reBean.setScheduleDesp(value);
								}
								else if (currentTag.equals("OPTIONS")) {
									reBean.setScheduleOption(value);
								}
								else if (currentTag.equals("REPORT_DESCRIPTION")) {
									reBean.setReportDesp(value);
								}
								else if (currentTag.equals("REPORT_CODE")) {
									reBean.setReportCode(value);
								}
								else if (currentTag.equals("STATUS")) {
									reBean.setStatus(value);
								}
								else if (currentTag.equals("REPORT_OPTIONS")) {
									reBean.setReportOption(value);
								}
								else if (currentTag.equals("FILE_EXTENSION")) {
									reBean.setReportType(value);
								}
								break;
							case 1004:
								if (currentTag.equals("MESSAGE_ID")) {
									reBean.setMsgId(value);
								}
								else if (currentTag.equals("SUBJECT")) {
									reBean.setMsgSubject(value);
								}
								else if (currentTag.equals("SCHEDULE_CODE")) {
									reBean.setScheduleCode(value);
								}
								else if (currentTag.equals("REPORT_DESCRIPTION")) {
									reBean.setReportDesp(value);
								}
								else if (currentTag.equals("REPORT_CODE")) {
									reBean.setReportCode(value);
								}
								else if (currentTag.equals("SCHEDULE_DESCRIPTION")) {
									reBean.setScheduleDesp(value);
								}
								else if (currentTag.equals("RECIPIENTS")) {
									reBean.setRecipients(value);
								}
								else if (currentTag.equals("SENDER")) {
									reBean.setSender(value);
								}
								else if (currentTag.equals("STATUS")) {
									reBean.setStatus(value);
								}	
								else if (currentTag.equals("ARTICLE_CODE")) {
									reBean.setArticalCode(value);
								}
								else if (currentTag.equals("REPORT_OPTIONS")) {
									reBean.setReportOption(value);
								}
								break;
							case 1002:
								if (currentTag.equals("ARTICLE_CODE")) {
									reBean.setArticalCode(value);
								}
								else if (currentTag.equals("DESCRIPTION")) {
									reBean.setArticalDesp(value);
								}
								else if (currentTag.equals("REPORT_CODE")) {
									reBean.setReportCode(value);
								}
								else if (currentTag.equals("REPORT_DESCRIPTION")) {
									reBean.setReportDesp(value);
								}
								else if (currentTag.equals("FILE_STATUS")) {
									reBean.setStatus(value);
								}
								else if (currentTag.equals("FILE_NAME")) {
									reBean.setFileName(value);
								}
								else if (currentTag.equals("FILE_SIZE")) {
									// A non-numeric FILE_SIZE makes Integer.valueOf throw
									// NumberFormatException, which is not caught here.
									reBean.setFileSize(Integer.valueOf(value));
								}
								else if (currentTag.equals("FILE_EXTENSION")) {
									reBean.setReportType(value);
								}
								break;
							default:
								break;
							}
							
							// COMMON FIELDS FOR ALL ELEMENTS
							if (currentTag.equals("USER_ID"))
								reBean.setUserID(value);
							else if (currentTag.equals("CREATE_BY"))
								reBean.setCreateBy(value);
							else if (currentTag.equals("CREATE_DATE")) {
								// Every T and Z becomes a space, so a timestamp shaped like
								// yyyy-MM-ddTHH:mm:ssZ ends as yyyy-MM-dd HH:mm:ss followed by one
								// space.
								String valueCreate = value.replace('T', ' ');
								valueCreate = valueCreate.replace('Z', ' ');
								reBean.setCreateDate(valueCreate);
							}
							else if (currentTag.equals("LAST_UPDATE_BY"))
								reBean.setLastUpdateBy(value);
							else if (currentTag.equals("LAST_UPDATE_DATE"))
								reBean.setLastUpdateDate(value);
						}
					}
					eventType = parser.next(); 
				}
			
				reader.close();
				bais.close();
				// Clears the shared field after a completed parse; an exception skips this line
				// and leaves the last tag name in place.
				currentTag = null;
			}
			catch (IOException e) {
				throw new ParserException(e.getMessage());
			}
			catch(XmlPullParserException e) {
				throw new ParserException(e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Fields are set as their tags appear and VALUE2 closes the bean, so VALUE2 must be the last
	 * field of each option; anything after it lands in the next bean.
	 */
	public ArrayList<ReportOptionsBean> parseReportOptions(String data) throws ParserException {
		ArrayList<ReportOptionsBean> list = new ArrayList<ReportOptionsBean>();
		
		try {
			if (!RFormUtil.isEmpty(data)) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
				InputStreamReader reader=new InputStreamReader(bais);
				
				KXmlParser parser = new KXmlParser();
			    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(reader);
			    
				ReportOptionsBean rpBean = new ReportOptionsBean();
				int eventType = parser.getEventType(); 
				String currentTag = "";
			
				while (eventType != XmlPullParser.END_DOCUMENT) { 
					if(eventType==XmlPullParser.START_DOCUMENT) { 
						// As in getReportCode, eventType is not updated, so the root start tag is
						// never handled as START_TAG.
						parser.nextTag();
					} 
					else if(eventType==XmlPullParser.START_TAG) { 
						currentTag = parser.getName().trim();
						if (currentTag.trim().equals("VALUE1")) {
							// VALUE1 and VALUE2 are read on their start tag: next() moves onto the
							// text, which is URL-decoded as UTF-8 but not trimmed, so "a%20b+c"
							// becomes "a b c".
							parser.next();
							String value = parser.getText();
							try {
								if (!RFormUtil.isEmpty(value)) value = URLDecoder.decode(value, "utf-8");
							} catch (UnsupportedEncodingException e) {
								// An unsupported encoding is only logged, and the undecoded text
								// is stored instead.
								RFormUtil.logException("ParseManager.parseReportOption", e);
							}
							rpBean.setValue1(value);
						} 
						else if (currentTag.trim().equals("VALUE2")) {
							parser.next();
							String value = parser.getText();
							try {
								if (!RFormUtil.isEmpty(value)) value = URLDecoder.decode(value, "utf-8");
							} catch (UnsupportedEncodingException e) {
								RFormUtil.logException("ParseManager.parseReportOption", e);
							}
							rpBean.setValue2(value);
							
							list.add(rpBean);
							rpBean = new ReportOptionsBean();
						}
					} 
					else if(eventType==XmlPullParser.TEXT) { 
						String value = parser.getText();
						if (value != null) value = value.trim();
						// OPTION_ID and DATA_LENGTH go through Integer.parseInt on trimmed text,
						// so " 12 " gives 12 and non-numeric text throws NumberFormatException out
						// of the method.
						if (currentTag.trim().equals("OPTION_ID")) {
							parser.nextTag();
							rpBean.setId(Integer.parseInt(value));
						} 
						else if (currentTag.trim().equals("OPTION_NAME")) {
							parser.nextTag();
							rpBean.setName(value);
						}
						else if (currentTag.trim().equals("DATA_TYPE")) {
							parser.nextTag();
							rpBean.setType(value);
						}
						else if (currentTag.trim().equals("DATA_LENGTH")) {
							parser.nextTag();
							rpBean.setLength(Integer.parseInt(value));
						}
						else if (currentTag.trim().equals("OPERATOR")) {
							parser.nextTag();
							rpBean.setOperator(value);
						}
						currentTag = ""; 
					} 
					else if(eventType==XmlPullParser.END_TAG) { 
						currentTag = ""; 
					} 
					eventType = parser.next(); 
				}
				reader.close();
				bais.close();
			}
		}
		catch(XmlPullParserException e) {
			throw new ParserException(e.getMessage());
		}
		catch (IOException e) {
			throw new ParserException(e.getMessage());
		}
		return list;
	}
	
	/**
	 * Decodes the bytes with the platform default charset and returns the text after "URL=" up to
	 * an end marker, or null when the end falls at or before the start.
	 */
	public String extractMediaUrl (byte[] contentBytes) {
		String content = new String(contentBytes);
		String mediaUrl = null;
		// When "URL=" is missing, indexOf gives -1, so startIndex is 3 and the text from the
		// fourth character on is used.
		int startIndex = content.indexOf("URL=") + "URL=".length();
		int endIndex = 0;
		
		// The end is chosen in order: the first CR LF after the start, else just past the first
		// .mp4, else just past the first .3gp, else the end of the text; for "URL=abc.mp4" start
		// is 4 and end is 7 + 4 = 11, giving "abc.mp4".
		if (content.contains("\r\n")) {
			// A CR LF that appears only before the start gives -1 here, which makes the result
			// null.
			endIndex = content.indexOf("\r\n", startIndex);
		}
		else if (content.contains(".mp4")) {
			endIndex = content.indexOf(".mp4") + ".mp4".length();
		}
		else if (content.contains(".3gp")) {
			endIndex = content.indexOf(".3gp") + ".3gp".length();
		}
		else {
			endIndex = content.length();
		}
		
		if (endIndex > startIndex) {
			mediaUrl = content.substring(startIndex, endIndex);
		}
		
		return mediaUrl;
	}
}
