/*
 * Reads chart settings and per-category values from an XML byte array with a pull parser. The same
 * read loop runs twice over the stored bytes. The constructor stops at the first ROW, so it fills
 * only the settings. parse clears the row collections and reads the whole document, filling
 * rowKeys in document order and one of the two value maps. The row getters return nothing until
 * parse has run.
 */
package support;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the chart data sent by web clients older than 2.8. The data is an XML document whose
 * elements carry the chart settings under the names the newer format uses for its settings rows
 * (CHART_TYPE, LEGEND_ALIGN, LABEL_SERIES, DATA_SERIES), followed by one ROW element per category:
 * a KEY element with the category text and one VALUE element per data series, e.g.
 * &lt;ROW&gt;&lt;KEY&gt;Jan&lt;/KEY&gt;&lt;VALUE&gt;10&lt;/VALUE&gt;&lt;VALUE&gt;12&lt;/VALUE&gt;&lt;/ROW&gt;.
 * The settings are read when the parser is made, the rows by parse().
 */
public class ChartDataParser {
    /**
     * The bytes are kept so parse can read the document again from the start.
     */
    private final byte[] data;
    private String chartType = "";
    private String legendPosition = "";
    private String labels = "";
    private String dataSeries = "";
    private final List<String> rowKeys = new ArrayList<>();
    // Rows of charts with several data series: category -> its values
    private final Map<String, Vector<String>> multiValues = new Hashtable<>();
    // Rows of charts with one data series: category -> its value
    private final Map<String, String> singleValues = new Hashtable<>();

    public ChartDataParser(byte[] data) throws Exception {
        this.data = data;
        read(false);
    }

    /**
     * The settings are read again here as well, overwriting the constructor's values with the same
     * text.
     */
    public void parse() throws Exception {
        rowKeys.clear();
        multiValues.clear();
        singleValues.clear();
        read(true);
    }

    private void read(boolean withRows) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new ByteArrayInputStream(data), null);

        String rowKey = null;
        Vector<String> rowValues = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Names are trimmed and upper-cased, so tag matching ignores case.
                String tag = parser.getName().trim().toUpperCase();
                if (tag.equals("ROW")) {
                    // The constructor's pass ends at the first row, so only settings placed before
                    // the rows are read then.
                    if (!withRows)
                        break;
                    // A new row starts with no key. KEY and VALUE elements outside a ROW are
                    // ignored, because rowValues is null there.
                    rowKey = null;
                    rowValues = new Vector<>();
                } else if (tag.equals("KEY") && rowValues != null) {
                    rowKey = parser.nextText().trim();
                } else if (tag.equals("VALUE") && rowValues != null) {
                    rowValues.add(parser.nextText().trim());
                } else if (tag.equals("CHART_TYPE")) {
                    chartType = parser.nextText().trim();
                } else if (tag.equals("LEGEND_ALIGN")) {
                    legendPosition = parser.nextText().trim();
                } else if (tag.equals("LABEL_SERIES")) {
                    labels = parser.nextText().trim();
                } else if (tag.equals("DATA_SERIES")) {
                    dataSeries = parser.nextText().trim();
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().trim().equalsIgnoreCase("ROW")) {
                // A row without a category text is left out
                if (rowKey != null && rowValues != null) {
                    // A repeated category is listed twice in rowKeys, while the map keeps only the
                    // later row's values.
                    rowKeys.add(rowKey);
                    // The map is chosen by how many comma-separated names DATA_SERIES holds.
                    // "Sales,Cost" splits into 2, so the row's whole vector goes to multiValues.
                    // "Sales" or an empty setting splits into 1, so only the first value goes to
                    // singleValues. A row with no VALUE is then kept in rowKeys but appears in
                    // neither map.
                    if (dataSeries.split(",").length > 1)
                        multiValues.put(rowKey, rowValues);
                    else if (!rowValues.isEmpty())
                        singleValues.put(rowKey, rowValues.get(0));
                }
                // Cleared after every row end, so KEY or VALUE elements between rows are ignored.
                rowValues = null;
            }
            eventType = parser.next();
        }
    }

    public String getChartType() {
        return chartType;
    }

    public String getLegendPosition() {
        return legendPosition;
    }

    /**
     * Label series names, comma separated.
     */
    public String getLabels() {
        return labels;
    }

    /**
     * Data series names, comma separated.
     */
    public String getDataSeries() {
        return dataSeries;
    }

    /**
     * The raw List returned holds the category Strings. getMultiValues maps each category to a
     * Vector<String>, and getSingleValues maps it to a String.
     */
    public List getRowKeys() {
        return rowKeys;
    }

    public Map getMultiValues() {
        return multiValues;
    }

    public Map getSingleValues() {
        return singleValues;
    }
}
