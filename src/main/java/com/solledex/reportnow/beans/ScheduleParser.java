/*
 * Converts a report schedule between ScheduleBean and an XML form made of SCHEDULEOPTION elements,
 * each with an OPTION_NAME and an OPTION_VALUE, under a ReportNOWDataSet root. The String
 * constructor sets up a KXmlParser over the input, and getScheduleBean then walks the pull events
 * once to fill a new bean. getScheduleXml goes the other way and needs no parser. The element
 * names it writes are the ones createScheduleBean looks for.
 */
package com.solledex.reportnow.beans;

import com.solledex.reportnow.util.RFormUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScheduleParser {
	private KXmlParser parser;
	/**
	 * Raw XML passed to the String constructor; initParser reads from it.
	 */
	private String res;
	/**
	 * Bean filled by the latest createScheduleBean call and returned by getScheduleBean.
	 */
	private ScheduleBean scheduleBean;
	/**
	 * Scratch buffer for getScheduleXml, reset to empty at the start of each call.
	 */
	private String scheduleXML;
	private String xmlRootStart = "<ReportNOWDataSet xmlns=\"http://reportserver.example/ReportNOWDataSet.xsd\">";
	/**
	 * These three fragments wrap each option; for a SCHEDULE_FREQUENCY of 2 they produce
	 * <SCHEDULEOPTION><OPTION_NAME>SCHEDULE_FREQUENCY</OPTION_NAME><OPTION_VALUE>2</OPTION_VALUE></SCHEDULEOPTION>.
	 */
	private String elementStart = "<SCHEDULEOPTION><OPTION_NAME>";
	private String elementMiddle = "</OPTION_NAME><OPTION_VALUE>";
	private String elementEnd = "</OPTION_VALUE></SCHEDULEOPTION>";
	private String xmlRootEnd = "</ReportNOWDataSet>";

	public ScheduleParser(String input) {
		res = input;
		this.initParser();
	}

	/**
	 * Leaves res and parser null; getScheduleXml works without either of them.
	 */
	public ScheduleParser() {
		super();
	}

	/**
	 * Replaces scheduleBean with a fresh one, then pulls events until END_DOCUMENT. curTag records
	 * the last start tag and is cleared on each end tag, so a TEXT event counts as an option name
	 * only while directly inside OPTION_NAME. Names are matched after trim() and are
	 * case-sensitive, unlike ScheduleBean.fromJson.
	 */
	private void createScheduleBean() throws XmlPullParserException, IOException {
		scheduleBean = new ScheduleBean();
		int event;
		String curTag = null;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			String text;
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
			// Moves to the root start tag and then one event further, so neither of them sets
			// curTag before the loop's own next().
			parser.nextTag();
			parser.next();
				break;
				
			case XmlPullParser.START_TAG:
				curTag = parser.getName();
				break;
			case XmlPullParser.TEXT:
				text = parser.getText();
				if (curTag.equals("OPTION_NAME")) {
					if (text.trim().equals("SCHEDULE_FREQUENCY")) {
						// From the name text, the first nextTag lands on </OPTION_NAME>, the
						// second on <OPTION_VALUE>, and next on the value text. Every branch below
						// repeats these three steps. Integer.parseInt throws NumberFormatException
						// on non-numeric text, and getScheduleBean does not catch that unchecked
						// exception.
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setSCHEDULE_FREQUENCY(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("DS_DAYS")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setDS_DAYS(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("WS_WEEKS")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setWS_WEEKS(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("WS_WEEKDAYS")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						// Text-valued options are stored as read, without trimming.
						scheduleBean.setWS_WEEKDAYS(parser
								.getText());
					} else if (text.trim().equals("MS_METHOD")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setMS_METHOD(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("MS0_DAY")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setMS0_DAY(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("MS0_MONTHS")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setMS0_MONTHS(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("MS1_PREFIX")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setMS1_PREFIX(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("MS1_DAYNAME")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setMS1_DAYNAME(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("MS1_MONTHS")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setMS1_MONTHS(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("DF_METHOD")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setDF_METHOD(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("DF0_TIME")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setDF0_TIME(parser
								.getText());
					} else if (text.trim().equals("DF1_INTERVAL")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setDF1_INTERVAL(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("DF1_UNIT")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setDF1_UNIT(Integer.parseInt(parser
								.getText()));
					} else if (text.trim().equals("DF1_STARTING_AT")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setDF1_STARTING_AT(parser
								.getText());
					} else if (text.trim().equals("DF1_ENDING_AT")) {
						parser.nextTag();
						parser.nextTag();
						parser.next();
						scheduleBean.setDF1_ENDING_AT(parser
								.getText());
					}

				}
				break;
				
			case XmlPullParser.END_TAG:
				// Cleared on end tags so that text after </OPTION_NAME> is never taken as a name.
				curTag = "";
				break;
			default:

				break;
			}
			// After a matched option this steps past the value text to </OPTION_VALUE>, which then
			// clears curTag.
			event = parser.next();
		}
	}

	/**
	 * Builds the parser only when RFormUtil.isEmpty reports res as non-empty; otherwise parser
	 * stays null. getBytes and InputStreamReader both use the platform default charset. Namespace
	 * processing is on, so getName returns local names such as OPTION_NAME even though the root
	 * declares a default namespace.
	 */
	private void initParser() {
		try {
			if (!RFormUtil.isEmpty(res)) {
				ByteArrayInputStream is = new ByteArrayInputStream(res.getBytes());
				InputStreamReader ir = new InputStreamReader(is);
				parser = new KXmlParser();
				parser.setFeature(
						KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(ir);
			} 
		} catch (XmlPullParserException e) {
			// Errors are logged rather than thrown, so the constructor completes even with bad
			// input.
			RFormUtil.logException("ScheduleParser.initParser", e);
		}
	}

	/**
	 * Parses into a new bean on each call. If a checked exception stops parsing halfway, it still
	 * returns the bean with whatever fields were set by then. A second call finds the parser
	 * already at END_DOCUMENT and returns a bean holding only defaults.
	 */
	public ScheduleBean getScheduleBean() {
		try {
			this.createScheduleBean();
		} catch (XmlPullParserException e) {
			RFormUtil.logException("ScheduleParser.getScheduleBean", e);
		} catch (IOException e) {
			RFormUtil.logException("ScheduleParser.getScheduleBean", e);
		}
		return scheduleBean;
	}

	/**
	 * Emits the sixteen schedule fields in a fixed order inside the root element; the enabled
	 * flag, reportCode, reportDes and scheduleDes are not included. Values are joined by string
	 * concatenation, so ints appear as decimal digits and a null String field becomes the text
	 * null, which a later parse reads back as that text.
	 */
	public String getScheduleXml(ScheduleBean scheduleBean) {
		scheduleXML = "";
		scheduleXML += xmlRootStart;
		scheduleXML += elementStart;
		scheduleXML += "SCHEDULE_FREQUENCY";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getSCHEDULE_FREQUENCY();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "DS_DAYS";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getDS_DAYS();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "WS_WEEKS";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getWS_WEEKS();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "WS_WEEKDAYS";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getWS_WEEKDAYS();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "MS_METHOD";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getMS_METHOD();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "MS0_DAY";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getMS0_DAY();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "MS0_MONTHS";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getMS0_MONTHS();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "MS1_PREFIX";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getMS1_PREFIX();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "MS1_DAYNAME";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getMS1_DAYNAME();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "MS1_MONTHS";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getMS1_MONTHS();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "DF_METHOD";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getDF_METHOD();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "DF0_TIME";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getDF0_TIME();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "DF1_INTERVAL";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getDF1_INTERVAL();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "DF1_UNIT";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getDF1_UNIT();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "DF1_STARTING_AT";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getDF1_STARTING_AT();
		scheduleXML += elementEnd;

		scheduleXML += elementStart;
		scheduleXML += "DF1_ENDING_AT";
		scheduleXML += elementMiddle;
		scheduleXML += scheduleBean.getDF1_ENDING_AT();
		scheduleXML += elementEnd;

		scheduleXML += xmlRootEnd;

		return scheduleXML;
	}
}
