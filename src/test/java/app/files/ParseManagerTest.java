/*
 * Feeds text payloads of each list kind to the ParseManager singleton and checks the fields it
 * maps into beans. The first three tests parse hand-built XML only. The last saves a favourite
 * over REST against the AppDriver's server and reads it back. It then parses the returned option
 * text the same way as the SOAP payload.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.beans.SysGen;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;

/** The server's SOAP text payloads (shaped as stubs/server writes them) read by ParseManager. */
@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {
    private final ParseManager parser = ParseManager.getInstance();

    /** A list data set: one record element per item, one text child per line. */
    private static String dataSet(String tag, String[]... items) {
        StringBuilder sb = new StringBuilder("<ReportNOWDataSet>\n");
        for (String[] fields : items) {
            sb.append('<').append(tag).append(">\n");
            // fields alternate tag name and text, so {"A", "1", "B", "2"} gives one record with
            // child elements A and B, each on its own line.
            for (int i = 0; i < fields.length; i += 2) {
                sb.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append(">\n");
            }
            sb.append("</").append(tag).append(">\n");
        }
        return sb.append("</ReportNOWDataSet>").toString();
    }

    /**
     * The option values are form-encoded: + stands for a space, %26 for &, %2B for + and %25 for
     * %. VALUE2 of the first option is empty.
     */
    private static final String OPTIONS = "<ReportNOWDataSet><REPORTOPTION><OPTION_ID>1</OPTION_ID>"
            + "<OPTION_NAME>REGION</OPTION_NAME><DATA_TYPE>STRING</DATA_TYPE><DATA_LENGTH>20</DATA_LENGTH>"
            + "<OPERATOR>INC</OPERATOR><VALUE1>North+%26+East</VALUE1><VALUE2></VALUE2></REPORTOPTION>"
            + "<REPORTOPTION><OPTION_ID>4</OPTION_ID><OPTION_NAME>AMOUNT</OPTION_NAME><DATA_TYPE>NUMBER</DATA_TYPE>"
            + "<DATA_LENGTH>12</DATA_LENGTH><OPERATOR>IN</OPERATOR><VALUE1>1%2B1</VALUE1><VALUE2>50%25</VALUE2>"
            + "</REPORTOPTION></ReportNOWDataSet>";

    @Test
    public void listsOfEveryCategory() throws Exception {
        List<RnElement> reports = parser.parseElements(dataSet("RNREPORT",
                new String[] {"REPORT_CODE", "SALES", "DESCRIPTION", "Sales", "FILE_EXTENSION", "GRD", "INVISIBLE", "0",
                        "CREATE_DATE", "2024-05-01T08:00:00"},
                new String[] {"REPORT_CODE", "VISITLINE", "INVISIBLE", "1"}), 1000);
        // The second argument of parseElements is the list category. Each kind below is parsed
        // with its own number, and that number is stored on every element.
        RnElement sales = reports.get(0);
        // INVISIBLE 0 reads as false, the category comes back as 1000, and the T in the create
        // date becomes a space.
        assertEquals("SALES|Sales|GRD|false|1000|2024-05-01 08:00:00", sales.getReportCode() + "|" + sales.getReportDesp() + "|"
                + sales.getReportType() + "|" + sales.isInvisible() + "|" + sales.getListCategory() + "|" + sales.getCreateDate().trim());
        // A record with only a code and INVISIBLE 1 still parses, so missing fields do not stop
        // the list.
        assertTrue(reports.size() == 2 && reports.get(1).isInvisible());

        // a favourite carries its option XML escaped inside the list
        RnElement favourite = parser.parseElements(dataSet("RNFAVORITE", new String[] {"FAVORITE_CODE", "FAV1",
                "REPORT_OPTIONS", OPTIONS.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}), 1001).get(0);
        // & is escaped first, so the entities made for < and > are not escaped twice. Once the XML
        // parser unescapes the element text, the report option equals OPTIONS exactly.
        assertEquals("FAV1" + OPTIONS, favourite.getFavorCode() + favourite.getReportOption());

        // Schedules use category 1003, messages 1004 and articles 1002, each paired with its own
        // record tag.
        RnElement schedule = parser.parseElements(dataSet("RNSCHEDULE",
                new String[] {"SCHEDULE_CODE", "SCH1", "STATUS", "R", "REPORT_CODE", "SALES"}), 1003).get(0);
        assertEquals("SCH1|R|SALES", schedule.getScheduleCode() + "|" + schedule.getStatus() + "|" + schedule.getReportCode());
        RnElement message = parser.parseElements(dataSet("RNMESSAGE",
                new String[] {"MESSAGE_ID", "2", "SUBJECT", "Large order", "ARTICLE_CODE", "ART1"}), 1004).get(0);
        assertEquals("2|Large order|ART1", message.getMsgId() + "|" + message.getMsgSubject() + "|" + message.getArticalCode());
        RnElement article = parser.parseElements(dataSet("RNARTICLE",
                new String[] {"ARTICLE_CODE", "ART1", "FILE_NAME", "SALES.json", "FILE_SIZE", "1234"}), 1002).get(0);
        assertEquals("ART1|SALES.json|1234", article.getArticalCode() + "|" + article.getFileName() + "|" + article.getFileSize());
    }

    @Test
    public void systemSettingsWithOrWithoutAWrappingRoot() throws Exception {
        String sysGen = "<SYSGEN>\n<COMPANY_ID>1</COMPANY_ID>\n<COMPANY_NAME>Demo Co</COMPANY_NAME>\n"
                + "<IS_PASSCODE_REQUESTED>true</IS_PASSCODE_REQUESTED>\n"
                + "<LAST_UPDATE_DATE>2024-05-01T08:00:00</LAST_UPDATE_DATE>\n</SYSGEN>\n";
        // The bare SYSGEN element and the same element inside the dataset root must each give one
        // settings object.
        for (String xml : new String[] {sysGen, "<ReportNOWDataSet>\n" + sysGen + "</ReportNOWDataSet>"}) {
            List<SysGen> list = parser.parseSysGen(xml);
            SysGen settings = list.get(0);
            // The leading 1 is list.size(), not the company id. LAST_UPDATE_DATE stays as sent,
            // with its T, unlike a report's create date.
            assertEquals("1|Demo Co|true|2024-05-01T08:00:00", list.size() + "|" + settings.companyName + "|"
                    + settings.isPasscodeRequested + "|" + settings.lastUpdateDate);
        }
    }

    @Test
    public void reportOptionsAreDecoded() throws Exception {
        List<ReportOptionsBean> options = parser.parseReportOptions(OPTIONS);
        assertEquals(2, options.size());
        ReportOptionsBean region = options.get(0);
        // + decodes to a space and %26 to &, which gives "North & East".
        assertEquals("1|REGION|STRING|20|INC|North & East", region.getId() + "|" + region.getName() + "|"
                + region.getType() + "|" + region.getLength() + "|" + region.getOperator() + "|" + region.getValue1());
        // An empty VALUE2 element reads as null, not as an empty string.
        assertNull(region.getValue2());
        // %2B decodes to + and %25 to %, so a literal plus is not turned into a space.
        assertEquals("4|IN|1+1|50%", options.get(1).getId() + "|" + options.get(1).getOperator() + "|"
                + options.get(1).getValue1() + "|" + options.get(1).getValue2());
    }

    /** REST mode: a favourite's options come back as JSON that RnElement writes out as option XML. */
    @Test
    public void favouriteOptionsSurviveTheRestRoundTrip() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            // AppEntrance's start against the server's REST web client
            WebServiceUtil ws = WebServiceUtil.getInstance();
            // The web service is pointed at the server that the new AppDriver started.
            ws.setServiceUrl(driver.server.getBaseUrl());
            // Registration and a session come first, and saveFavorite runs in that session.
            ws.registerDevice();
            ws.createDeviceSession();
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            // The value mixes +, & and %, and each must pass through the form encoding and the XML
            // escaping unchanged.
            values.put("REGION", "A+B & Co 50%");
            assertTrue(ws.saveFavorite("Odd values", "SALES", RFormUtil.buildReportOptionsXml(values)));

            String saved = null;
            // Keeps the option text of the last favourite whose description matches.
            for (RnElement element : ws.getFavorites()) {
                saved = "Odd values".equals(element.getFavorDesp()) ? element.getReportOption() : saved;
            }
            ReportOptionsBean option = parser.parseReportOptions(saved).get(0);
            // VALUE1 and VALUE2 must both come back as the text that was saved.
            assertEquals("REGION|A+B & Co 50%|A+B & Co 50%", option.getName() + "|" + option.getValue1() + "|" + option.getValue2());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            driver.stop();
        }
    }
}
