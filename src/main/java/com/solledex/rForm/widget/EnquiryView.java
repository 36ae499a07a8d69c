/*
 * Shows a report's dataset inside this layout as a filterable grid, a month calendar of events, a
 * map of markers and paths, or a chart drawn either by Google Charts in a WebView or natively with
 * MPAndroidChart. applyDataSource drives everything: it parses the dataset bytes, picks the
 * presentation from the report type and its calendar or map settings, builds it, and then detaches
 * the views of every presentation not chosen this time. The view fields and the four shown flags
 * are the state carried from one call to the next. Map markers and their row indexes are built on
 * a background thread and read again when a marker is tapped or colored. Grid drill-down, calendar
 * date taps and marker taps open a linked report or a details screen for the matching rows.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.solledex.rForm.beans.CalendarViewSettings;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLink;
import com.solledex.rForm.beans.ColumnLinkPair;
import com.solledex.rForm.beans.Geo;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.ReportType;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.activity.EnquiryActivity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import io.realm.Realm;

import calendar.DayCellView;
import calendarevents.CalendarEvent;
import calendarevents.CalendarEventStore;
import calendarview.CalendarFragment;
import calendarview.OnDateClickListener;
import calendarview.OnEventClickListener;
import eventinfo.EventInfoFragment;
import support.ChartDataParser;
import app.files.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class EnquiryView extends RFormView {
    public EnquiryView(Context context) {
        super(context);
    }

    public EnquiryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Which presentation the latest applyDataSource chose. All four are cleared at its start, and
     * its finally block detaches the view of each one still false, so a refresh that switches from
     * grid to map also removes the old grid.
     */
    private boolean gridShown, calendarShown, mapShown, chartShown;
    /**
     * Chart settings filled from the settings rows or from ChartDataParser. applyDataSource does
     * not clear them at its start; each is overwritten only when a new value is read, so a setting
     * missing from a later dataset keeps its earlier value.
     */
    private String chartType, legendPosition;
    /**
     * labels holds the category captions and dataSeries the value series names, both split on
     * commas. The scatter and gauge lists are split on semicolons and read by position in
     * renderGoogleChart: title, min, max for an axis; color, from, to for a gauge band; suffix,
     * digits for the number format.
     */
    private List<String> labels, dataSeries, scatterHAxis, scatterVAxis, gaugeMinMax,
            gaugeMajorTicks, gaugeGreen, gaugeYellow, gaugeRed, gaugeNumFormat;
    private String gaugeMinorTicks, pieIs3D;

    /**
     * Created on first use by renderGrid and reused afterwards, which is what lets the grid carry
     * its filters and sortings across refreshes.
     */
    private GridView gridView;
    /**
     * Added to the activity with this view's id as its container; showCalendar replaces it each
     * time and applyDataSource removes it through the fragment manager when the calendar is not
     * chosen.
     */
    private CalendarFragment calendarFragment;
    /**
     * Created once with JavaScript and the bridge enabled, then reloaded with new HTML on every
     * online chart render.
     */
    private WebView webView;
    /**
     * Chart data whose "Rows" array holds one array per category: the category text first, then
     * one value per series in dataSeries order.
     */
    private ObjectNode dataset;
    /**
     * Point into chartLayout and are cleared with it by removeChartLayout.
     */
    private BarChart barChart;
    private LineChart lineChart;
    private PieChart pieChart;
    // The inflated layout that holds the native chart and its axis title
    private View chartLayout;

    /**
     * Created by showMap; RowDetailsFetcher also reaches it through enquiryView to turn row
     * locations into addresses.
     */
    MapView mapView;
    // Markers keyed by location text, each holding the indexes of the rows at that location.
    private Hashtable<String, MapPoint> geoPoints;
    // Paths keyed by the upper-cased concatenation of the path column values of their rows.
    private Hashtable<String, GeoCluster> geoClusters;
    /**
     * Index of the location column within each jsonData row, set by showMap and read later by the
     * marker tap and address lookup classes.
     */
    int locationColumnIndex;
    /**
     * Indexes of the configured path columns that exist in the dataset; rowKey builds the path
     * keys from the cells at these positions.
     */
    private List<Integer> pathColumnIndexes;

    /**
     * The report given to the latest applyDataSource call that had a non-null report.
     */
    Report report;
    /**
     * Enquiry dataset after unwrapping: "Columns" holds objects with "ColumnName" and "Caption",
     * and each "Rows" entry is an array aligned with those columns by index.
     */
    JsonNode jsonData;

    /**
     * Thirteen colors given out by series index modulo the array length, so the fourteenth series
     * reuses the first color; pie charts pass the whole array and color slices in turn.
     */
    private static final int[] CHART_COLORS = {
            Color.rgb(1, 129, 255), Color.rgb(255, 127, 64), Color.rgb(102, 255, 64), Color.rgb(161, 0, 0), Color.rgb(145, 83, 255),
            Color.rgb(127, 152, 255), Color.rgb(178, 139, 48), Color.rgb(139, 215, 115), Color.rgb(250, 104, 138), Color.rgb(250, 187, 201),
            Color.rgb(110, 164, 239), Color.rgb(156, 153, 0), Color.rgb(38, 72, 120)
    };

    /**
     * Allows both calendar and map; a caller that wants only the grid or chart calls
     * applyDataSource with the flags false.
     */
    public void setDataSource(Report report, byte[] dataset) {
        applyDataSource(report, dataset, true, true);
    }

    /**
     * Any exception thrown while parsing or rendering is logged, and the finally block still
     * detaches views for flags left false, so a failure part way can leave this view empty.
     */
    public void applyDataSource(Report report, byte[] dataset, boolean allowCalendar, boolean allowMap) {
        // The return is before the try, so on a null report the finally block does not run and the
        // previous presentation stays on screen unchanged.
        if (report == null) return;
        try {
            this.report = report;
            gridShown = calendarShown = mapShown = chartShown = false;

            // Starts from the type stored in the report; the version check below may replace it.
            ReportType type = report.getType();

            // When the web client version is unknown or below 2.7, the type recorded in the stored
            // report entity wins: "GRD" gives Enquiry, "CHT" gives Chart, any other text keeps the
            // report's own type.
            if (RFormUtil.isEmpty(AppConfig.getInstance().getWebClientVersion()) ||
                    !RFormUtil.isVersionAtLeast(AppConfig.getInstance().getWebClientVersion(), "2.7")) {
                // Older web clients: take the report type (GRD or CHT) from the stored report entity.
                Realm realm = RealmUtil.getRealmInstance();
                String reportExtension = null;
                try {
                    ReportEntity reportEntity = RealmUtil.getReportEntity(realm, this.report.getReportCode());
                    if (reportEntity != null && !RFormUtil.isEmpty(reportEntity.getReportType()))
                        reportExtension = reportEntity.getReportType();
                }
                finally {
                    // Closed in finally so the Realm instance is released even when the entity
                    // lookup throws.
                    realm.close();
                }
                if (RFormUtil.isEmpty(reportExtension))
                    WebServiceUtil.getInstance().getReportExtension(this.report.getReportCode());

                if (!RFormUtil.isEmpty(reportExtension))
                    if (reportExtension.equalsIgnoreCase("GRD"))
                        type = ReportType.Enquiry;
                    else if (reportExtension.equalsIgnoreCase("CHT"))
                        type = ReportType.Chart;
            }

            // With a null dataset no branch runs, every flag stays false and the finally block
            // detaches all presentation views.
            if (dataset != null) {
                // Enquiries are shown as a calendar, a map or a grid
                if (type == ReportType.Enquiry) {
                    // A new mapper per call; the whole byte array is read as one JSON tree.
                    ObjectMapper objectMapper = new ObjectMapper();
                    this.jsonData = objectMapper.reader().readTree(new ByteArrayInputStream(dataset));
                    if (this.jsonData != null) {
                        // The dataset may come as an object or as an array whose first item is
                        // that object; an array whose first item is not an object stays as the
                        // array itself.
                        if (this.jsonData.isArray()) {
                            ArrayNode arrayDataset = (ArrayNode) this.jsonData;
                            if (arrayDataset.size() > 0 && arrayDataset.get(0).isObject())
                                this.jsonData = arrayDataset.get(0);
                        }

                        // The calendar takes priority: the map is considered only when calendars
                        // are not allowed or the report has no calendar settings. Column names are
                        // compared case-insensitively, and only start date and title are required
                        // here.
                        if (allowCalendar && report.getCalendarView() != null){
                            CalendarViewSettings calendarSettings = report.getCalendarView();
                            JsonNode columns = this.jsonData.get("Columns");
                            int startDateIndex = -1, titleIndex = -1;
                            for (int j = 0; j < columns.size(); j++) {
                                JsonNode column = columns.get(j);
                                String columnName = JsonHelper.getText(column, "ColumnName");
                                if (columnName.equalsIgnoreCase(calendarSettings.getStartDateColumnName()))
                                    startDateIndex = j;
                                if (columnName.equalsIgnoreCase(calendarSettings.getTitleColumnName()))
                                    titleIndex = j;
                            }
                            // Both columns must exist for the calendar to be attempted; an end
                            // date column is checked only inside showCalendar.
                            calendarShown = startDateIndex >= 0 && titleIndex >= 0;
                        }
                        else if (allowMap && report.getMapView() != null){
                            // The map needs only the configured location column to be present;
                            // showMap finds its index again.
                            JsonNode columns = this.jsonData.get("Columns");
                            for (int j = 0; j < columns.size(); j++) {
                                JsonNode column = columns.get(j);
                                if (JsonHelper.getText(column, "ColumnName").equalsIgnoreCase(report.getMapView().getLocationColumn())) {
                                    // If has a location column, we can show this on a map.
                                    mapShown = true;
                                    break;
                                }
                            }
                        }

                        // If showCalendar returns false the grid is shown, never the map, because
                        // mapShown can only have been set when the calendar branch was skipped.
                        if (calendarShown)
                            calendarShown = showCalendar();
                        if (!calendarShown && mapShown)
                            showMap();
                        else if (!calendarShown) {
                            gridShown = true;
                            renderGrid();
                        }
                    }
                }
                // Enquiries of type "Chart" can be rendered as actual charts
                else if (type == ReportType.Chart) {
                    // Web clients from 2.8 send the chart as a JSON array of two objects, settings
                    // first and data second; older ones send a format that ChartDataParser reads.
                    if (!RFormUtil.isEmpty(AppConfig.getInstance().getWebClientVersion()) &&
                            RFormUtil.isVersionAtLeast(AppConfig.getInstance().getWebClientVersion(), "2.8")) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode jsonChart = objectMapper.reader().readTree(new ByteArrayInputStream(dataset));
                        if (jsonChart != null && jsonChart.isArray()) {
                            ArrayNode arrayChart = (ArrayNode) jsonChart;
                            // With fewer than two items, or items that are not objects, nothing is
                            // read and chartShown stays false.
                            if (arrayChart.size() >= 2 && arrayChart.get(0).isObject() && arrayChart.get(1).isObject()) {
                                ObjectNode chartSettings = (ObjectNode) arrayChart.get(0);
                                ObjectNode chartData = (ObjectNode) arrayChart.get(1);
                                // Read the chart settings (first object, one name/value pair per row)
                                if (chartSettings.has("Rows")) {
                                    // Each settings row is [name, value] and names match
                                    // case-insensitively. Rows with fewer than two cells or an
                                    // empty name or value are skipped, TITLE is ignored, and
                                    // unknown names fall through all branches. Example:
                                    // ["DATA_SERIES", "Sales,Cost"] gives dataSeries [Sales,
                                    // Cost].
                                    ArrayNode settings = (ArrayNode) chartSettings.get("Rows");
                                    for (JsonNode row : settings) {
                                        ArrayNode arrayRow = (ArrayNode) row;
                                        if (arrayRow.size() < 2) continue;
                                        String settingName = arrayRow.get(0).asText("");
                                        String settingValue = arrayRow.get(1).asText("");
                                        if (RFormUtil.isEmpty(settingName) || RFormUtil.isEmpty(settingValue))
                                            continue;
                                        if (settingName.equalsIgnoreCase("CHART_TYPE"))
                                            chartType = settingValue;
                                        else if (settingName.equalsIgnoreCase("TITLE"))
                                            continue;
                                        else if (settingName.equalsIgnoreCase("LEGEND_ALIGN"))
                                            legendPosition = settingValue;
                                        else if (settingName.equalsIgnoreCase("LABEL_SERIES"))
                                            labels = Arrays.asList(settingValue.split(","));
                                        else if (settingName.equalsIgnoreCase("DATA_SERIES"))
                                            dataSeries = Arrays.asList(settingValue.split(","));
                                        else if (settingName.equalsIgnoreCase("SCATTER_HAXIS"))
                                            scatterHAxis = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("SCATTER_VAXIS"))
                                            scatterVAxis = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("GAUGE_MINMAX"))
                                            gaugeMinMax = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("GAUGE_MAJORTICKS"))
                                            gaugeMajorTicks = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("GAUGE_MINORTICKS"))
                                            gaugeMinorTicks = settingValue;
                                        else if (settingName.equalsIgnoreCase("GAUGE_GREEN"))
                                            gaugeGreen = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("GAUGE_YELLOW"))
                                            gaugeYellow = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("GAUGE_RED"))
                                            gaugeRed = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("GAUGE_NUMFORMAT"))
                                            gaugeNumFormat = Arrays.asList(settingValue.split(";"));
                                        else if (settingName.equalsIgnoreCase("PIE_IS3D"))
                                            pieIs3D = settingValue;
                                    }
                                }
                                // Read the data
                                if (chartData.has("Rows")) {
                                    // The data object is used as it is, so its rows must already
                                    // have the category first and then one value per series.
                                    this.dataset = chartData;
                                    chartShown = true;
                                }
                            }
                        }
                    }
                    else {
                        // The legacy bytes are parsed into row keys plus either multi values or
                        // single values per key, along with the chart type, legend and
                        // comma-separated labels and series.
                        ChartDataParser parser = new ChartDataParser(dataset);
                        chartType = parser.getChartType();
                        parser.parse();
                        legendPosition = parser.getLegendPosition();
                        labels = Arrays.asList(parser.getLabels().split(","));
                        dataSeries = Arrays.asList(parser.getDataSeries().split(","));

                        if (!labels.isEmpty() && !dataSeries.isEmpty()) {
                            // Create the "Rows" structure for parsed data
                            ObjectMapper mapper = new ObjectMapper();
                            ArrayNode rows = mapper.createArrayNode();
                            // Each row key becomes one row: the key, then all its multi values, or
                            // its single value when there are no multi values. Example: labels
                            // [Month] and series [A, B] need three cells, so ["Jan", "4", "7"] is
                            // kept and ["Feb", "4"] is dropped.
                            for (int j = 0; j < parser.getRowKeys().size(); j++) {
                                ArrayNode row = mapper.createArrayNode();
                                String rowKey = (String) parser.getRowKeys().get(j);
                                row.add(rowKey);
                                // Add all the data
                                if (parser.getMultiValues() != null && !parser.getMultiValues().isEmpty()) {
                                    for (String value : (Vector<String>) parser.getMultiValues().get(rowKey))
                                        row.add(value);
                                } else if (parser.getSingleValues() != null && !parser.getSingleValues().isEmpty())
                                    row.add((String) parser.getSingleValues().get(rowKey));

                                // Only add rows that have a value for every label and series
                                if (row.size() == (labels.size() + dataSeries.size())) rows.add(row);
                            }
                            if (rows.size() > 0) {
                                ObjectNode parsedDataset = mapper.createObjectNode();
                                // The rebuilt rows take the same shape as the settings path's data
                                // object, so both paths render alike.
                                parsedDataset.set("Rows", rows);
                                this.dataset = parsedDataset;
                                this.chartShown = true;
                            }
                        }
                    }

                    // Rendering needs labels, series and data. When online the chart is drawn by
                    // Google Charts in the WebView; otherwise natively, where only pie, line and
                    // bar charts exist.
                    if (labels != null && !labels.isEmpty() && dataSeries != null && !dataSeries.isEmpty() && this.dataset != null) {
                        if (RFormUtil.isOnlineAvailable()) {
                            renderGoogleChart();
                        } else {
                            renderChart();
                        }
                    }
                }
            }
        }
        catch (Exception error) {
            // The tag names setDataSource, which calls this method with both calendar and map
            // allowed.
            RFormUtil.logException("EnquiryView.setDataSource", error);
        }
        finally {
            // Each unused view is detached from its parent and its field nulled, so the next call
            // that needs it creates a new one.
            if (!gridShown && gridView != null) {
                ((ViewGroup) gridView.getParent()).removeView(gridView);
                this.gridView = null;
            }
            // The calendar is a fragment, so it is removed through a transaction rather than with
            // removeView.
            if (!calendarShown && this.calendarFragment != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(this.calendarFragment);
                transaction.commit();
                this.calendarFragment = null;
            }
            if (!mapShown && mapView != null) {
                ((ViewGroup) mapView.getParent()).removeView(mapView);
                this.mapView = null;
            }
            // Both chart forms are dropped: the native chart layout and the WebView.
            if (!chartShown) {
                removeChartLayout();
                if (this.webView != null) {
                    ((ViewGroup) this.webView.getParent()).removeView(this.webView);
                    this.webView = null;
                }
            }
        }
    }

    /**
     * Shows jsonData in the grid, creating the grid the first time and otherwise refreshing the
     * existing one in place.
     */
    private void renderGrid() {
        LinkedHashMap rowFilters = null, columnSortings = null;
        if (gridView == null) {
            gridView = new GridView(getContext());
            gridView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            addView(gridView);
        } else {
            // Keep the current filters and sortings for the new dataset
            if (gridView.getColumnFilters() != null)
                rowFilters = (LinkedHashMap) gridView.getColumnFilters().clone();
            if (gridView.getColumnSortings() != null)
                columnSortings = (LinkedHashMap) gridView.getColumnSortings().clone();
        }

        gridView.setAutoSizeColumnWidth(false);
        gridView.setReport(report);
        // Drill-down cells go to drillDownListener, which opens the linked report with values from
        // the tapped row.
        gridView.setOnDrillDownCellClickedListener(drillDownListener);
        gridView.setDataset(jsonData);
        if (rowFilters != null)
            gridView.setColumnFilters(rowFilters);
        if (columnSortings != null)
            gridView.setColumnSortings(columnSortings);
    }

    /**
     * Bridge exposed to the page as window.JSInterface; initChart calls onChartInit after the
     * first drawChart. WebView calls such methods on a background thread of its own, so the
     * visibility change is posted to the UI thread.
     */
    class ChartJsInterface {
        @JavascriptInterface
        public void onChartInit() {
            try {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null)
                            webView.setVisibility(VISIBLE);
                    }
                });
            }
            catch (Exception error) {
                RFormUtil.logException("GoogleChartJsInterface.onChartInit", error);
            }
        }
    }

    /**
     * Builds a complete HTML page as one string, with the chart data embedded as a JavaScript
     * array literal and the options chosen by chart type, and loads it into the WebView.
     */
    private void renderGoogleChart() {
        // Maps the chart type to a Google Charts class: LINE to LineChart, PIE and DONUT to
        // PieChart (DONUT also sets the subtype), SCATTER to ScatterChart, GAUGE to Gauge, HBAR
        // and STACKEDHBAR stay BarChart, and any other type, such as BAR or STACKEDBAR, becomes
        // ColumnChart.
        String chartClass = "BarChart";
        String subType = "";
        if (chartType.equalsIgnoreCase("LINE"))
            chartClass = "LineChart";
        else if (chartType.equalsIgnoreCase("PIE"))
            chartClass = "PieChart";
        else if (chartType.equalsIgnoreCase("DONUT")) {
            chartClass = "PieChart";
            subType = "DonutChart";
        }
        // Horizontal bars (HBAR, STACKEDHBAR) stay "BarChart", other bar types become "ColumnChart"
        else if (!chartType.equalsIgnoreCase("HBAR")) {
            if (chartType.equalsIgnoreCase("SCATTER"))
                chartClass = "ScatterChart";
            else if (chartType.equalsIgnoreCase("GAUGE"))
                chartClass = "Gauge";
            else if (!chartType.equalsIgnoreCase("STACKEDHBAR"))
                chartClass = "ColumnChart";
        }

        String chartLegendAlignment;
        // NONE, TOP, BOTTOM and LEFT map to Google Charts legend positions; RIGHT and any
        // unrecognised value give "right".
        if (legendPosition.equalsIgnoreCase("NONE"))
            chartLegendAlignment = "none";
        else if (legendPosition.equalsIgnoreCase("TOP"))
            chartLegendAlignment = "top";
        else if (legendPosition.equalsIgnoreCase("BOTTOM"))
            chartLegendAlignment = "bottom";
        else if (legendPosition.equalsIgnoreCase("LEFT"))
            chartLegendAlignment = "left";
        else
            chartLegendAlignment = "right";

        StringBuilder chartDataJson = new StringBuilder();
        if (labels != null && !labels.isEmpty() && dataSeries != null && !dataSeries.isEmpty()) {
            // Add the labels
            chartDataJson.append("[");
            for (int i = 0; i < labels.size(); i++) {
                if (i == 0)
                    chartDataJson.append(jsString(labels.get(i)));
                else
                    chartDataJson.append(",").append(jsString(labels.get(i)));
            }
            // Add the series
            for (int i = 0; i < dataSeries.size(); i++)
                chartDataJson.append(",").append(jsString(dataSeries.get(i)));
            chartDataJson.append("]");

            // Now add the data
            ArrayNode rows = null;
            if (this.dataset != null && this.dataset.has("Rows") && this.dataset.get("Rows").isArray())
                rows = (ArrayNode) this.dataset.get("Rows");
            if (rows != null && rows.size() > 0) {
                for (JsonNode node : rows) {
                    ArrayNode row = (ArrayNode) node;
                    // Scatter cells keep their JSON type through jsValue, numbers unquoted and
                    // text quoted; for every other chart the first cell is quoted as the category
                    // and the rest go through jsNumber.
                    if(chartClass=="ScatterChart") {
                        for (int j = 0; j < row.size(); j++) {
                            if (j == 0)
                                chartDataJson.append(",[").append(jsValue(row.get(j)));
                            else
                                chartDataJson.append(",").append(jsValue(row.get(j)));
                        }
                    }
                    else{
                        for (int j = 0; j < row.size(); j++) {
                            if (j == 0)
                                chartDataJson.append(",[").append(jsString(row.get(j).asText("")));
                            else
                                chartDataJson.append(",").append(jsNumber(row.get(j).asText("")));
                        }
                    }
                    chartDataJson.append("]");
                }
            } else {
                // Add an empty row with a zero for each series
                chartDataJson.append(",[''");
                for (int i = 0; i < dataSeries.size(); i++)
                    chartDataJson.append(",0");
                chartDataJson.append("]");
            }
        }

        // From applyDataSource this is always true, since rendering is only reached with labels
        // and series; the else branch merely hides a WebView that already exists.
        if (chartDataJson.length() > 0) {
            StringBuilder htmlBuilder = new StringBuilder();
            htmlBuilder.append("<html>");
            htmlBuilder.append("<head>");
            // Fixes the page scale and disables zooming so the chart fills the view width.
            htmlBuilder.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/>");
            htmlBuilder.append("<script type=''text/javascript' src='https://www.gstatic.com/charts/loader.js'></script>");
            htmlBuilder.append("<script type=''text/javascript'>");
            htmlBuilder.append("var data = undefined;");
            htmlBuilder.append("var chart = undefined;");
            // Both the corechart and gauge packages are requested, and setOnLoadCallback runs
            // initChart once loading finishes.
            htmlBuilder.append("google.charts.load('current', {'packages':['corechart']});");
            htmlBuilder.append("google.charts.load('current', {'packages':['gauge']});");
            htmlBuilder.append("google.charts.setOnLoadCallback(initChart);");
            htmlBuilder.append("function initChart() {");
            htmlBuilder.append("   drawChart();");
            htmlBuilder.append("   if (window.JSInterface !== undefined) {");
            htmlBuilder.append("       window.JSInterface.onChartInit();");
            htmlBuilder.append("   }");
            htmlBuilder.append("}");
            htmlBuilder.append("function drawChart() {");
            // Margins start at 5% of the body size. Example: a 400 by 300 body gives 20 on the
            // left and right and 15 on the top and bottom.
            htmlBuilder.append("  let leftMargin=(document.body.clientWidth*5/100), rightMargin=leftMargin, topMargin=(document.body.clientHeight*5/100), bottomMargin=topMargin;");
            // For pies a side legend widens the margin on the opposite side by 25% of the width;
            // other charts first add 10% on the left and bottom for their axes and then widen the
            // legend's side by 15%. Example: width 400, pie, legend right: left margin 20 + 100 =
            // 120.
            htmlBuilder.append(String.format("  if ('%s'==='PieChart') {", chartClass));
            htmlBuilder.append(String.format("    switch ('%s') {", chartLegendAlignment));
            htmlBuilder.append("      case 'left': { rightMargin+=(document.body.clientWidth*25/100); break; }");
            htmlBuilder.append("      case 'right': { leftMargin+=(document.body.clientWidth*25/100); break; }");
            htmlBuilder.append("      case 'top': { topMargin+=(document.body.clientHeight*5/100); break; }");
            htmlBuilder.append("      case 'bottom': { bottomMargin+=(document.body.clientHeight*5/100); break; }");
            htmlBuilder.append("    }");
            htmlBuilder.append("  } else {");
            htmlBuilder.append("      leftMargin+=(document.body.clientWidth*10/100); bottomMargin+=(document.body.clientHeight*10/100);");
            htmlBuilder.append(String.format("    switch ('%s') {", chartLegendAlignment));
            htmlBuilder.append("      case 'left': { leftMargin+=(document.body.clientWidth*15/100); break; }");
            htmlBuilder.append("      case 'right': { rightMargin+=(document.body.clientWidth*15/100); break; }");
            htmlBuilder.append("      case 'top': { topMargin+=(document.body.clientHeight*5/100); break; }");
            htmlBuilder.append("      case 'bottom': { bottomMargin+=(document.body.clientHeight*5/100); break; }");
            htmlBuilder.append("    }");
            htmlBuilder.append("  }");
            // data and chart are built once per page load; resizeChart calls drawChart again,
            // which recomputes the margins from the new body size and reuses both.
            htmlBuilder.append(String.format("  if (!data) data = google.visualization.arrayToDataTable([%s]);", chartDataJson));
            htmlBuilder.append("                   let options = undefined;");

            // Options are chosen in order: plain pie, donut, scatter, gauge, stacked bars, and a
            // default with only legend and chart area.
            if (chartClass.compareToIgnoreCase("PieChart") == 0 && subType.compareToIgnoreCase("DonutChart") != 0) {
                htmlBuilder.append("                       options = {");
                htmlBuilder.append(String.format("             legend:{position:'%s'},", chartLegendAlignment));
                htmlBuilder.append("                           chartArea:{left:leftMargin,right:rightMargin,top:topMargin,bottom:bottomMargin},");
                // is3D is true only when PIE_IS3D is exactly "1"; a missing setting or any other
                // text gives false.
                htmlBuilder.append(String.format("             is3D:%s,",(pieIs3D == null ? false : (pieIs3D.compareTo("1") == 0 ? "true" : "false"))));
                htmlBuilder.append("                       };");
            }
            else if (subType.compareToIgnoreCase("DonutChart") == 0) {
                htmlBuilder.append("                      options = {");
                htmlBuilder.append(String.format("             legend:{position:'%s'},", chartLegendAlignment));
                htmlBuilder.append("                           chartArea:{left:leftMargin,right:rightMargin,top:topMargin,bottom:bottomMargin},");
                // A non-zero pieHole draws the pie with a hollow centre, which is the donut form
                // in Google Charts.
                htmlBuilder.append("                           pieHole: 0.4,");
                htmlBuilder.append("                       };");
            }

            else if (chartClass.compareToIgnoreCase("ScatterChart") == 0){
                // SCATTER_HAXIS and SCATTER_VAXIS are read as title;min;max, for example
                // "Age;0;100". Without the setting all three are empty strings.
                htmlBuilder.append(String.format("         let hTitle = %s;",jsString(scatterHAxis==null ? "" : scatterHAxis.get(0))));
                htmlBuilder.append(String.format("         let hMin = %s;",jsString(scatterHAxis==null ? "" : scatterHAxis.get(1))));
                htmlBuilder.append(String.format("         let hMax = %s;",jsString(scatterHAxis==null ? "" : scatterHAxis.get(2))));
                htmlBuilder.append(String.format("         let vTitle = %s;",jsString(scatterVAxis==null ? "" : scatterVAxis.get(0))));
                htmlBuilder.append(String.format("         let vMin = %s;",jsString(scatterVAxis==null ? "" : scatterVAxis.get(1))));
                htmlBuilder.append(String.format("         let vMax = %s;",jsString(scatterVAxis==null ? "" : scatterVAxis.get(2))));
                htmlBuilder.append("                       options = {");
                htmlBuilder.append(String.format("             legend:{position:'%s'},", chartLegendAlignment));
                htmlBuilder.append("                           chartArea:{left:leftMargin,right:rightMargin,top:topMargin,bottom:bottomMargin},");
                htmlBuilder.append("                           hAxis: { title: hTitle, minValue: hMin, maxValue: hMax }, ");
                htmlBuilder.append("                           vAxis: { title: vTitle, minValue: vMin, maxValue: vMax }, ");
                htmlBuilder.append("                       };");
            }
            else if (chartClass.compareToIgnoreCase("Gauge") ==0){
                // GAUGE_MAJORTICKS becomes a JavaScript array of strings: "0;50;100" gives
                // ['0','50','100'].
                String majorTicks = "[";
                for(int i=0;i<gaugeMajorTicks.size();i++)
                    if(i==0)
                        majorTicks += jsString(gaugeMajorTicks.get(i));
                    else
                        majorTicks += ","+jsString(gaugeMajorTicks.get(i));
                majorTicks += "]";
                // GAUGE_MINMAX is read as min;max and GAUGE_NUMFORMAT as suffix;digits.
                htmlBuilder.append(String.format("         let gMin = %s;",jsString(gaugeMinMax==null ? "" : gaugeMinMax.get(0))));
                htmlBuilder.append(String.format("         let gMax = %s;",jsString(gaugeMinMax==null ? "" : gaugeMinMax.get(1))));
                htmlBuilder.append(String.format("         let gMajorTicks = %s;",majorTicks));
                htmlBuilder.append(String.format("         let gMinorTicks = %s;",jsString(gaugeMinorTicks==null ? "" : gaugeMinorTicks)));
                htmlBuilder.append(String.format("         let gNumFormatSuffix = %s;",jsString(gaugeNumFormat==null ? "" : gaugeNumFormat.get(0))));
                htmlBuilder.append(String.format("         let gNumFormatDigit = %s;",jsString(gaugeNumFormat==null ? "" : gaugeNumFormat.get(1))));

                htmlBuilder.append(String.format("         if (%s !== '') {",jsString(String.valueOf(gaugeNumFormat))));
                htmlBuilder.append(String.format("             gNumFormatSuffix = gNumFormatSuffix;"));
                // The formatter rewrites column 1 of the data table, the gauge's value column,
                // with the suffix and fraction digits before the chart is drawn.
                htmlBuilder.append(String.format("             var formatter = new google.visualization.NumberFormat({"));
                htmlBuilder.append(String.format("             suffix: gNumFormatSuffix,"));
                htmlBuilder.append(String.format("             fractionDigits: gNumFormatDigit"));
                htmlBuilder.append("                       });");
                htmlBuilder.append("                       formatter.format(data, 1);");
                htmlBuilder.append("                       }");

                htmlBuilder.append("                       options = {");
                htmlBuilder.append("                           chartArea: {");
                htmlBuilder.append("                               left: leftMargin,");
                htmlBuilder.append("                               right: rightMargin,");
                htmlBuilder.append("                               top: topMargin,");
                htmlBuilder.append("                               bottom: bottomMargin");
                htmlBuilder.append("                           },");
                htmlBuilder.append("                           min: gMin, max: gMax,");
                htmlBuilder.append("                           majorTicks: gMajorTicks,");
                htmlBuilder.append("                           minorTicks: gMinorTicks,");
                // GAUGE_GREEN, GAUGE_YELLOW and GAUGE_RED are each color;from;to. An empty color
                // part falls back to a fixed hex default, while empty bounds are passed as empty
                // strings.
                htmlBuilder.append(String.format("             greenColor: %s,",jsString(gaugeGreen.get(0).isEmpty() ? "109618" : gaugeGreen.get(0))));
                htmlBuilder.append(String.format("             greenFrom: %s,",jsString(gaugeGreen.get(1).isEmpty() ? "" : gaugeGreen.get(1))));
                htmlBuilder.append(String.format("             greenTo: %s,",jsString(gaugeGreen.get(2).isEmpty() ? "" : gaugeGreen.get(2))));
                htmlBuilder.append(String.format("             yellowColor: %s,",jsString(gaugeYellow.get(0).isEmpty() ? "FF9900" : gaugeYellow.get(0))));
                htmlBuilder.append(String.format("             yellowFrom: %s,",jsString(gaugeYellow.get(1).isEmpty() ? "" : gaugeYellow.get(1))));
                htmlBuilder.append(String.format("             yellowTo: %s,",jsString(gaugeYellow.get(2).isEmpty() ? "" : gaugeYellow.get(2))));
                htmlBuilder.append(String.format("             redColor: %s,",jsString(gaugeRed.get(0).isEmpty() ? "DC3912" : gaugeRed.get(0))));
                htmlBuilder.append(String.format("             redFrom: %s,",jsString(gaugeRed.get(1).isEmpty() ? "" : gaugeRed.get(1))));
                htmlBuilder.append(String.format("             redTo: %s,",jsString(gaugeRed.get(2).isEmpty() ? "" : gaugeRed.get(2))));
                htmlBuilder.append("                       };");
            }
            else if (chartType.equalsIgnoreCase("STACKEDBAR")||chartType.equalsIgnoreCase("STACKEDHBAR")){
                htmlBuilder.append("                       options = {");
                // Same legend and chart area as the default options, plus stacking of the series
                // in each bar.
                htmlBuilder.append(String.format("             legend:{position:'%s'},chartArea:{left:leftMargin,right:rightMargin,top:topMargin,bottom:bottomMargin},", chartLegendAlignment));
                htmlBuilder.append("                       isStacked: true");
                htmlBuilder.append("                       };");
            }

            else {
                htmlBuilder.append("                       options = {");
                htmlBuilder.append(String.format("             legend:{position:'%s'},chartArea:{left:leftMargin,right:rightMargin,top:topMargin,bottom:bottomMargin},", chartLegendAlignment));
                htmlBuilder.append("                       };");
            }

            // The class name is spliced into the constructor, so chartClass must be one of the
            // Google Charts class names chosen above.
            htmlBuilder.append(String.format("  if (!chart) chart = new google.visualization.%s(document.getElementById('chart_div'));", chartClass));
            htmlBuilder.append("  chart.draw(data, options);");
            htmlBuilder.append("}");
            htmlBuilder.append("function getImage() {");
            // Exposes the drawn chart as an image data URI for scripts run inside the page.
            htmlBuilder.append(String.format("  if (chart) return chart.getImageURI();"));
            htmlBuilder.append("}");
            htmlBuilder.append("function resizeChart () {");
            htmlBuilder.append("  if (chart) drawChart();");
            htmlBuilder.append("}");
            // Registers resizeChart through whichever event API the page's browser offers.
            htmlBuilder.append("if (document.addEventListener) {");
            htmlBuilder.append("  window.addEventListener('resize', resizeChart);");
            htmlBuilder.append("}");
            htmlBuilder.append("else if (document.attachEvent) {");
            htmlBuilder.append("  window.attachEvent('onresize', resizeChart);");
            htmlBuilder.append("}");
            htmlBuilder.append("else {");
            htmlBuilder.append("  window.resize = resizeChart;");
            htmlBuilder.append("}");
            htmlBuilder.append("</script>");
            htmlBuilder.append("</head>");
            htmlBuilder.append("<body style='height:100%;overflow:hidden;'>");
            // The chart div takes 95% of the body, and drawChart's margins are measured against
            // the body size.
            htmlBuilder.append("<div id='chart_div' style='width:95%;height:95%;'></div>");
            htmlBuilder.append("</body>");
            htmlBuilder.append("</html>");

            // a native chart drawn while offline gives way to the web chart
            removeChartLayout();
            if (webView == null) {
                // Created once: JavaScript is enabled so the page can run, and the bridge name
                // "JSInterface" matches window.JSInterface in initChart.
                webView = new WebView(getContext());
                webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new ChartJsInterface(), "JSInterface");
                addView(webView);
            } else {
                webView.setVisibility(View.VISIBLE);
            }

            // With a null base URL the page has no origin of its own; the Google Charts loader is
            // fetched from its absolute https address, which is why this path runs only when
            // online.
            webView.loadDataWithBaseURL(null, htmlBuilder.toString(), "text/html", "UTF-8", null);
        } else {
            if (webView != null)
                webView.setVisibility(View.GONE);
        }
    }

    private static String jsString(String value) {
        StringBuilder builder = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"')
                builder.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
                builder.append(String.format("\\u%04x", (int) c));
            else
                builder.append(c);
        }
        return builder.append("'").toString();
    }

    /**
     * Normalises one value through BigDecimal. Example: " 12.50 " gives 12.50, "1,200" throws and
     * gives null, and an empty cell gives an empty string, which leaves an empty slot between two
     * commas in the array literal.
     */
    private static String jsNumber(String value) {
        String text = value.trim();
        if (text.isEmpty())
            return "";
        try {
            return new BigDecimal(text).toString();
        } catch (NumberFormatException error) {
            return "null";
        }
    }

    /**
     * JSON nulls become null, numbers and booleans keep their JSON text, and everything else is
     * quoted through jsString.
     */
    private static String jsValue(JsonNode node) {
        if (node == null || node.isNull())
            return "null";
        if (node.isNumber() || node.isBoolean())
            return node.toString();
        return jsString(node.asText(""));
    }

    /**
     * Detaches the inflated native chart and forgets the chart references; safe to call when
     * nothing is shown, since only the layout is checked for null.
     */
    private void removeChartLayout() {
        if (this.chartLayout != null) {
            removeView(this.chartLayout);
            this.chartLayout = null;
        }
        this.barChart = null;
        this.lineChart = null;
        this.pieChart = null;
    }

    /**
     * Draws the chart natively from the "Rows" of the dataset, replacing any earlier native or web
     * chart.
     */
    private void renderChart() {
        ArrayNode rows = (ArrayNode) this.dataset.get("Rows");

        // The chart of an earlier redraw, native or web, is replaced, not stacked
        removeChartLayout();
        if (this.webView != null) {
            removeView(this.webView);
            this.webView = null;
        }

        List<String> categories = new ArrayList<>();
        List<List<String>> data = new ArrayList<>();
        // The first cell of each row becomes a category and the remaining cells its values, so
        // data.get(i) always belongs to categories.get(i).
        for (JsonNode node : rows) {
            ArrayNode row = (ArrayNode) node;
            List<String> rowValues = new ArrayList<>();

            for (int i = 0; i < row.size(); i++) {
                if (i == 0)
                    categories.add(node.get(i).asText(""));
                else
                    rowValues.add(node.get(i).asText(""));
            }
            data.add(rowValues);
        }

        // Only PIE and LINE have their own native charts; every other type, including DONUT,
        // SCATTER and GAUGE, is drawn as bars while offline.
        if (chartType.equalsIgnoreCase("PIE")) {
            drawPieChart(categories, data);
        } else if (chartType.equalsIgnoreCase("LINE")) {
            drawLineChart(categories, data);
        } else {
            drawBarChart(categories, data);
        }
    }

    /**
     * Builds one bar data set per series, grouped side by side when there is more than one series,
     * with category names on the x axis.
     */
    private void drawBarChart(List<String> categories, List<List<String>> data) {
        List<IBarDataSet> dataSets = new ArrayList<>();
        float axisMinVal = 0;
        final float barSpace = 0.01f;
        // The 0.6 of each slot kept for bars is shared among the series: two series give bars 0.3
        // wide.
        final float barWidth = 0.6f / dataSeries.size();
        final float groupSpace = 0.08f;
        for (int j = 0; j < dataSeries.size(); j++) {
            String series = dataSeries.get(j);
            ArrayList<BarEntry> entries = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                List<String> serieList = data.get(i);
                float value = 0;
                // A category with fewer values than series gets 0 for the missing ones. A value
                // that is not a number makes parseFloat throw, which ends in applyDataSource's
                // catch. axisMinVal becomes the smaller of 0 and the lowest value, so bars start
                // at zero unless a value is negative.
                if (j < serieList.size()) {
                    value = Float.parseFloat(serieList.get(j));
                    if (value < axisMinVal)
                        axisMinVal = value;
                }
                // For grouped bars the x given here is replaced when groupBars lays the entries
                // out later; a single series uses the category index directly.
                if (dataSeries.size() > 1){
                    int k = (i+1) * (j+1);
                    entries.add(new BarEntry(k, value));
                }
                else
                    entries.add(new BarEntry(i, value));
            }

            // Series color by index, wrapping round the palette.
            int color = CHART_COLORS[j % CHART_COLORS.length];
            BarDataSet set = new BarDataSet(entries, series);
            set.setColor(color);
            dataSets.add(set);
        }
        BarData barChartData = new BarData(dataSets);

        // The chart layout is added to this view; the chart is then found by id inside it.
        chartLayout = LayoutInflater.from(getContext()).inflate(R.layout.chart_bar, this, false);
        addView(chartLayout);
        barChart = chartLayout.findViewById(R.id.chart);
        barChart.setDescription(null);
        barChart.setNoDataText("");
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true);
        barChart.setScaleXEnabled(true);
        barChart.setScaleYEnabled(false);
        barChart.setPinchZoom(true);
        barChart.setDrawGridBackground(false);
        barChart.setData(barChartData);

        YAxis yAxis = barChart.getAxisLeft();
        // The left axis starts at axisMinVal; the right axis is turned off so values show on one
        // side only.
        yAxis.setAxisMinimum(axisMinVal);
        yAxis.setSpaceTop(15f);
        yAxis.setTextSize(getResources().getInteger(R.integer.chart_axis_label_size));
        barChart.getAxisRight().setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(categories.size());
        xAxis.setGranularityEnabled(true);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setTextSize(getResources().getInteger(R.integer.chart_axis_label_size));
        // Maps an x value back to its category name. With groups, for two series of width 0.3 the
        // group width is (0.3 + 0.01) * 2 + 0.08 = 0.70, so x = 1.05 gives floor(1.5) = 1, the
        // second category; with one series the value is rounded. Values outside the categories
        // give an empty label.
        xAxis.setValueFormatter(new DefaultAxisValueFormatter(1){
            @Override
            public int getDecimalDigits() {
                return 1;
            }

            @Override
            public String getFormattedValue(float value) {
                int index = dataSeries.size() > 1
                        ? (int) Math.floor(value / barChartData.getGroupWidth(groupSpace, barSpace))
                        : Math.round(value);
                return index >= 0 && index < categories.size() ? categories.get(index) : "";
            }
        });

        Legend legend = barChart.getLegend();
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setTextSize(getResources().getInteger(R.integer.chart_legend_label_size));

        // Grouped layout: the axis runs from 0 to group width times category count, such as 0.70 *
        // 3 = 2.1, labels are centred in each group, and groupBars then places each series' bars
        // inside its group.
        if (dataSets.size() > 1) {
            barChartData.setBarWidth(barWidth);
            xAxis.setAxisMinimum(0);
            // Labels step one group width, so each falls in its own category's group.
            xAxis.setGranularity(barChartData.getGroupWidth(groupSpace, barSpace));
            xAxis.setAxisMaximum(barChartData.getGroupWidth(groupSpace, barSpace) * categories.size());
            xAxis.setCenterAxisLabels(true);
            barChart.groupBars(0f, groupSpace, barSpace);
        } else {
            // One series: bars 0.6 wide at each integer index, with the axis from -0.5 to n - 0.5
            // so every bar has half a slot of room; three categories give -0.5 to 2.5.
            barChartData.setBarWidth(.6f);
            xAxis.setGranularity(1f);
            xAxis.setAxisMinimum(-1f/2f);
            xAxis.setAxisMaximum(categories.size() - 1f/2f);
        }

        barChartData.setValueTextSize(getResources().getInteger(R.integer.chart_value_label_size));

        barChart.invalidate();

        // The title under the x axis is the first label, that is the category column's name.
        TextView xAxisTitle = chartLayout.findViewById(R.id.xAxisTitle);
        xAxisTitle.setText(labels.get(0));
    }

    /**
     * Draws one line per series over the category indexes, with the same colors and value rules as
     * the bar chart.
     */
    private void drawLineChart(List<String> categories, List<List<String>> data) {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        float axisMinVal = 0;
        for (int j = 0; j < dataSeries.size(); j++) {
            String series = dataSeries.get(j);
            ArrayList<Entry> entries = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                List<String> serieList = data.get(i);
                float value = 0;
                if (j < serieList.size()) {
                    value = Float.parseFloat(serieList.get(j));
                    if (value < axisMinVal)
                        axisMinVal = value;
                }
                // Points sit at the integer index of their category, which the value formatter
                // below rounds back to a name.
                entries.add(new Entry(i, value));
            }
            int color = CHART_COLORS[j % CHART_COLORS.length];
            LineDataSet set = new LineDataSet(entries, series);
            set.setColor(color);
            set.setCircleColor(color);
            dataSets.add(set);
        }
        LineData lineChartData = new LineData(dataSets);

        chartLayout = LayoutInflater.from(getContext()).inflate(R.layout.chart_line, this, false);
        addView(chartLayout);
        lineChart = chartLayout.findViewById(R.id.chart);
        lineChart.setDescription(null);
        lineChart.setNoDataText("");
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setPinchZoom(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setData(lineChartData);

        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setAxisMinimum(axisMinVal);
        yAxis.setSpaceTop(15f);
        yAxis.setTextSize(getResources().getInteger(R.integer.chart_axis_label_size));
        lineChart.getAxisRight().setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        // A quarter slot of padding on each side: four categories give an axis from -0.25 to 3.25.
        xAxis.setAxisMinimum(-1f/4f);
        xAxis.setAxisMaximum(categories.size() - 3f/4f);
        xAxis.setGranularityEnabled(true);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setTextSize(getResources().getInteger(R.integer.chart_axis_label_size));
        xAxis.setValueFormatter(new DefaultAxisValueFormatter(0){
            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value) {
                int index = Math.round(value);
                return index >= 0 && index < categories.size() ? categories.get(index) : "";
            }
        });

        Legend legend = lineChart.getLegend();
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setTextSize(getResources().getInteger(R.integer.chart_legend_label_size));

        lineChartData.setValueTextSize(getResources().getInteger(R.integer.chart_value_label_size));

        lineChart.invalidate();

        TextView xAxisTitle = chartLayout.findViewById(R.id.xAxisTitle);
        xAxisTitle.setText(labels.get(0));
    }

    /**
     * Draws the first series as a pie, each slice being the category's share of the total in
     * percent.
     */
    private void drawPieChart(List<String> categories, List<List<String>> data) {
        // The total uses only the first value of each row; any further series are ignored by the
        // pie.
        float sum = 0;
        for (int i = 0; i < categories.size(); i++) {
            String category = categories.get(i);
            if (i < data.size()) {
                List<String> serieList = data.get(i);
                if (serieList.size() > 0) {
                    sum += Float.parseFloat(serieList.get(0));
                }
            }
        }

        ArrayList<PieEntry> entries = new ArrayList<>();
        // The data set is labelled with the first label, the category column's name.
        String series = labels.get(0);
        for (int i = 0; i < categories.size(); i++) {
            String category = categories.get(i);
            float value = 0;
            if (i < data.size()) {
                List<String> serieList = data.get(i);
                // Share of the total in percent
                value = (serieList.size() > 0 ? Float.parseFloat(serieList.get(0)) : 0) / sum * 100;
            }
            entries.add(new PieEntry(value, category));
        }

        PieDataSet pieDataSet = new PieDataSet(entries, series);
        pieDataSet.setColors(CHART_COLORS);
        PercentFormatter percentFormatter = new PercentFormatter();
        // Replaces the formatter's number pattern so shares show up to two decimals: 33.333 shows
        // as 33.33.
        percentFormatter.mFormat = new DecimalFormat("###.##");
        pieDataSet.setValueFormatter(percentFormatter);
        PieData pieData = new PieData(pieDataSet);

        chartLayout = LayoutInflater.from(getContext()).inflate(R.layout.chart_pie, this, false);
        addView(chartLayout);
        pieChart = chartLayout.findViewById(R.id.chart);
        pieChart.setDescription(null);
        pieChart.setNoDataText("");
        pieChart.setDrawHoleEnabled(false);
        pieChart.setDrawCenterText(false);
        pieChart.setTouchEnabled(true);
        pieChart.setEntryLabelTextSize(getResources().getInteger(R.integer.chart_value_label_size));
        pieChart.setData(pieData);

        Legend legend = pieChart.getLegend();
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setTextSize(getResources().getInteger(R.integer.chart_legend_label_size));

        pieDataSet.setValueTextSize(getResources().getInteger(R.integer.chart_value_label_size));

        pieChart.invalidate();
    }

    /**
     * Fills the shared event store from jsonData and swaps in a new calendar fragment; returns
     * false, leaving the old fragment in place, when the start date, title or end date column
     * cannot be found.
     */
    private boolean showCalendar() {
        String startDateColumnName = report.getCalendarView().getStartDateColumnName();
        String endDateColumnName = report.getCalendarView().getEndDateColumnName();
        String titleColumnName = report.getCalendarView().getTitleColumnName();

        if (!RFormUtil.isEmpty(startDateColumnName) && !RFormUtil.isEmpty(titleColumnName)) {
            if (RFormUtil.isEmpty(endDateColumnName))
                endDateColumnName = startDateColumnName; // a single-day event

            // Columns and rows are looked up again here because the end date column is resolved
            // only now.
            JsonNode columns = this.jsonData.get("Columns");
            JsonNode rows = this.jsonData.get("Rows");
            int startDateIndex = -1, endDateIndex = -1, titleIndex = -1;
            for (int j = 0; j < columns.size(); j++) {
                JsonNode column = columns.get(j);
                if (JsonHelper.getText(column, "ColumnName").equalsIgnoreCase(startDateColumnName))
                    startDateIndex = j;
                if (JsonHelper.getText(column, "ColumnName").equalsIgnoreCase(endDateColumnName))
                    endDateIndex = j;
                if (JsonHelper.getText(column, "ColumnName").equalsIgnoreCase(titleColumnName))
                    titleIndex = j;
            }
            if (startDateIndex >= 0 && endDateIndex >= 0 && titleIndex >= 0) {
                Date startDate;
                Date endDate;
                String title;
                // The store is a shared singleton, so it is emptied before this dataset's events
                // are added; otherwise events from an earlier report would stay on the calendar.
                CalendarEventStore.getInstance().clear();
                if (rows.size() > 0) {
                    for (int i = 0; i < rows.size(); i++) {
                        JsonNode row = rows.get(i);

                        // Captions and values are keyed by column name, in column order, and go
                        // into the event; a column with no caption is captioned with its name.
                        LinkedHashMap<String, String> columnCaptions = new LinkedHashMap<>();
                        LinkedHashMap<String, String> values = new LinkedHashMap<>();
                        boolean colorSet = false;
                        int color = Color.BLACK;
                        for (int j = 0; j < row.size(); j++) {
                            JsonNode column = columns.get(j);
                            String columnName = JsonHelper.getText(column, "ColumnName");
                            String columnCaption = JsonHelper.getText(column, "Caption");
                            String value = row.get(j).asText("");
                            if (RFormUtil.isEmpty(columnCaption))
                                columnCaption = columnName;
                            columnCaptions.put(columnName, columnCaption);
                            values.put(columnName, value);
                            // The event takes the color of the first column that has a color configured.
                            if (!colorSet) {
                                Column column1 = report.getColumn(columnName);
                                if (column1 != null && column1.getColor() != null) {
                                    if (column1.getColor().getDefaultColor() != null ||
                                            (column1.getColor().getConditions() != null && !column1.getColor().getConditions().isEmpty())) {
                                        // Only the first column with a default color or color
                                        // conditions decides the event's color; later columns are
                                        // not checked once colorSet is true.
                                        color = RFormUtil.getConditionalColor(value, report.getColumn(columnName).getColor());
                                        colorSet = true;
                                    }
                                }
                            }
                        }

                        // Rows whose start or end date cannot be parsed are skipped and do not
                        // appear on the calendar.
                        startDate = RFormUtil.parseDate(row.get(startDateIndex).asText());
                        endDate = RFormUtil.parseDate(row.get(endDateIndex).asText());
                        title = row.get(titleIndex).asText();
                        if (startDate != null && endDate != null && title != null &&
                                !columnCaptions.isEmpty() && !values.isEmpty()) {
                            CalendarEvent event = new CalendarEvent(columnCaptions, values, startDate, endDate, title, color);
                            CalendarEventStore.getInstance().addEvent(event);
                        }
                    }
                    // Listeners are told once, after all events have been added, and only when
                    // there were rows.
                    CalendarEventStore.getInstance().notifyChanged();
                }

                // The old fragment is removed and the new one added in the same transaction, so
                // the calendar is swapped in one commit.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                if (this.calendarFragment != null)
                    transaction.remove(this.calendarFragment);

                Calendar calendar = Calendar.getInstance();
                // The new calendar opens on the current month and year.
                this.calendarFragment = CalendarFragment.newInstance("Title", calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                this.calendarFragment.setOnDateClickListener(new OnDateClickListener() {
                    @Override
                    public void onDateClick(Date date, View view) {
                        if (view instanceof DayCellView) {
                            // Open the details of the events on the tapped date.
                            if (!RFormUtil.isEmpty(report.getReportCode()) && report != null) {
                                // Events are looked up by the tapped date formatted as a date-only
                                // key with RFormUtil.formatDate.
                                ArrayList<CalendarEvent> events = CalendarEventStore.getInstance().getEventsOn(RFormUtil.formatDate(date, true, false, false));
                                if (events != null && events.size() > 0) {
                                    ObjectMapper mapper = JsonHelper.getMapper();
                                    JsonNode jsonColumns = jsonData.get("Columns");
                                    // Rebuilds a dataset in the original column order from each
                                    // event's stored values, using an empty string for any column
                                    // the event lacks.
                                    ArrayNode rows = mapper.createArrayNode();
                                    for (CalendarEvent event : events) {
                                        // <Column_Name, Value>
                                        LinkedHashMap<String, String> values = event.getValues();
                                        if (values != null) {
                                            ArrayNode row = mapper.createArrayNode();
                                            for (int i = 0; i < jsonColumns.size(); i++) {
                                                JsonNode column = jsonColumns.get(i);
                                                String columnName = JsonHelper.getText(column, "ColumnName");
                                                row.add(values.containsKey(columnName) ? values.get(columnName) : "");
                                            }
                                            rows.add(row);
                                        }
                                    }
                                    if (rows.size() > 0) {
                                        File file = null;
                                        String json = null;
                                        try {
                                            ObjectNode dataset = mapper.createObjectNode();
                                            dataset.set("Columns", jsonColumns);
                                            dataset.set("Rows", rows);

                                            // Write to a file if one is available, otherwise keep the JSON as a string.
                                            file = RFormUtil.getTempDataFile();
                                            if (file != null && file.exists())
                                                mapper.writeValue(file, dataset);
                                            else
                                                json = mapper.writeValueAsString(dataset);
                                        }
                                        catch (Exception error) {
                                            RFormUtil.logException("EnquiryView.initCalendar", error);
                                            if (file != null) {
                                                file.delete();
                                                file = null;
                                                json = null;
                                            }
                                        }

                                        // The details screen gets the report, the details form
                                        // flag and the rows, either as the file or as the JSON
                                        // text under the same extra key.
                                        if ((file != null && file.exists() && file.length() > 0) || !RFormUtil.isEmpty(json)) {
                                            Intent intent = new Intent(getContext(), EnquiryActivity.class);
                                            intent.putExtra("Report_Code", report.getReportCode());
                                            intent.putExtra("REPORT", report);
                                            intent.putExtra("ENQUIRY_DETAILS_FORM", true);
                                            if (file != null && file.exists() && file.length() > 0)
                                                intent.putExtra("DATASET_JSON", file);
                                            else if (!RFormUtil.isEmpty(json))
                                                intent.putExtra("DATASET_JSON", json);
                                            startActivitySimple(intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                this.calendarFragment.setOnEventClickListener(new OnEventClickListener() {
                    @Override
                    public void onEventClick(CalendarEvent event) {
                        // Tapping an event shows its details in a dialog fragment.
                        EventInfoFragment.newInstance(event.getDetails()).show( getActivity().getSupportFragmentManager(), "EventInfoFragment");
                    }
                });

                Bundle args = new Bundle();
                // Today is marked as selected with the light blue color resource; the arguments
                // bundle stays empty.
                this.calendarFragment.setSelectedDate(R.color.Color_LightBlue, calendar.getTime());

                this.calendarFragment.setArguments(args);
                // The fragment is placed in the container that has this view's id, so this view
                // must carry an id inside the activity's layout.
                transaction.add(getId(), this.calendarFragment);
                transaction.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Ensures the map view exists, finds the location column, and schedules marker and path
     * building; returns true once that is scheduled, before any marker exists.
     */
    private boolean showMap() {
        try {
            if (mapView == null) {
                // Created only once; later calls reuse it, and clearMap on the UI thread removes
                // the old markers and paths.
                mapView = new MapView(getContext());
                mapView.setMapType(report.getMapView().getMapType());
                mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mapView.setMapViewListener(mapListener);
                addView(mapView);
            }

            // New tables on every call, filled later by the background thread and read by the UI
            // thread and by marker taps.
            this.geoClusters = new Hashtable<>();
            this.geoPoints = new Hashtable<>();
            JsonNode columns = this.jsonData.get("Columns");
            final JsonNode rows = this.jsonData.get("Rows");
            // If has a location column, we can show this on a map.
            locationColumnIndex = -1;
            for (int j = 0; j < columns.size(); j++) {
                JsonNode column = columns.get(j);
                if (JsonHelper.getText(column, "ColumnName").equalsIgnoreCase(report.getMapView().getLocationColumn())) {
                    locationColumnIndex = j;
                    break;
                }
            }
            // Without the location column nothing is scheduled and the map stays empty.
            if (locationColumnIndex < 0)
                return false;

            // Build the markers and paths on a background thread after a short delay.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Round the locations to 4 fraction digits
                                    for (int i = 0; i < rows.size(); i++) {
                                        final ArrayNode row = (ArrayNode) rows.get(i);
                                        final JsonNode locationNode = row.get(locationColumnIndex);
                                        if (locationNode == null || locationNode.isNull())
                                            continue;

                                        String stringLocation = locationNode.asText("");
                                        Geo geo = Geo.parseGeo(stringLocation);
                                        if (geo != null) {
                                            geo.setLatitude(new BigDecimal(geo.getLatitude()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
                                            geo.setLongitude(new BigDecimal(geo.getLongitude()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());

                                            row.set(locationColumnIndex, new TextNode(geo.toString()));
                                        }
                                    }

                                    // If we have the "PATH" column values, then the "locations" must be
                                    // considered as paths, not single points.
                                    if (report.getMapView().getPathColumns() != null && !report.getMapView().getPathColumns().isEmpty()) {
                                        pathColumnIndexes = new ArrayList<>();
                                        for (String columnName : report.getMapView().getPathColumns()) {
                                            for (int i = 0; i < columns.size(); i++) {
                                                JsonNode column = columns.get(i);
                                                if (JsonHelper.getText(column, "ColumnName").equalsIgnoreCase(columnName))
                                                    pathColumnIndexes.add(i);
                                            }
                                        }

                                        if (!pathColumnIndexes.isEmpty()) {
                                            // First we look for cluster groups in the data and put them in separate lists.
                                            for (int i = 0; i < rows.size(); i++) {
                                                JsonNode row = rows.get(i);

                                                // Rows whose path cells are all empty or null give
                                                // an empty key and belong to no path.
                                                String clusterKey = rowKey(row);
                                                if (RFormUtil.isEmpty(clusterKey))
                                                    continue;

                                                GeoCluster cluster;
                                                if (!geoClusters.containsKey(clusterKey)) {
                                                    cluster = new GeoCluster();
                                                    geoClusters.put(clusterKey, cluster);
                                                } else
                                                    cluster = geoClusters.get(clusterKey);

                                                JsonNode locationNode = row.get(locationColumnIndex);
                                                if (locationNode == null || locationNode.isNull())
                                                    continue;

                                                String stringLocation = locationNode.asText("");
                                                Geo geo = Geo.parseGeo(stringLocation);
                                                if (geo != null) {
                                                    // See if the location for this row has already been added
                                                    boolean locationInCluster = false;
                                                    // A path's distinct locations are counted to decide
                                                    // whether it has a line to draw, while its row
                                                    // indexes keep every row, repeats included.
                                                    for (Geo geo1 : cluster.getGeos()) {
                                                        if (geo1.toString().equals(geo.toString())) {
                                                            locationInCluster = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!locationInCluster)
                                                        cluster.getGeos().add(geo);
                                                    cluster.getRowIndexes().add(i);
                                                }
                                            }

                                            // Iterates over a copy of the keys so paths can be
                                            // removed from the table during the loop without
                                            // breaking the iteration.
                                            for (String clusterKey : geoClusters.keySet().toArray(new String[0])) {
                                                GeoCluster cluster = geoClusters.get(clusterKey);
                                                // Don't draw the lines for a cluster that has only one location.
                                                if (cluster.getGeos().size() < 2)
                                                    geoClusters.remove(clusterKey);
                                                else {
                                                    // Add the locations of the cluster's rows to the markers.
                                                    for (Integer i : cluster.getRowIndexes()) {
                                                        JsonNode row = rows.get(i);
                                                        JsonNode locationNode = row.get(locationColumnIndex);
                                                        if (locationNode == null || locationNode.isNull())
                                                            continue;

                                                        String stringLocation = locationNode.asText("");
                                                        Geo geo = Geo.parseGeo(stringLocation);
                                                        if (geo != null) {
                                                            String geoKey = geo.toString();
                                                            if (RFormUtil.isEmpty(geoKey))
                                                                continue;

                                                            MapPoint point;
                                                            if (!geoPoints.containsKey(geoKey)) {
                                                                point = new MapPoint();
                                                                point.setGeo(geo);
                                                                geoPoints.put(geoKey, point);
                                                            } else
                                                                point = geoPoints.get(geoKey);
                                                            point.getRowIndexes().add(i);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Markers come from every row only when no path survived; when
                                    // paths were kept, markers cover just the rows of those paths.
                                    if (geoClusters.isEmpty()) {
                                        // Without paths, use one marker per distinct location and keep the
                                        // indexes of all rows at that location.
                                        for (int i = 0; i < rows.size(); i++) {
                                            JsonNode row = rows.get(i);

                                            JsonNode locationNode = row.get(locationColumnIndex);
                                            if (locationNode == null || locationNode.isNull())
                                                continue;

                                            String stringLocation = locationNode.asText("");
                                            Geo geo = Geo.parseGeo(stringLocation);
                                            if (geo != null) {
                                                String geoKey = geo.toString();
                                                if (RFormUtil.isEmpty(geoKey))
                                                    continue;

                                                MapPoint point;
                                                if (!geoPoints.containsKey(geoKey)) {
                                                    point = new MapPoint();
                                                    point.setGeo(geo);
                                                    geoPoints.put(geoKey, point);
                                                } else
                                                    point = geoPoints.get(geoKey);
                                                point.getRowIndexes().add(i);
                                            }
                                        }
                                    }

                                    // Drawing happens only when at least one marker exists;
                                    // otherwise the map keeps whatever it last showed.
                                    if (geoPoints.values().size() > 0) {
                                        // Showing the pins must be done in main thread.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Clears the previous markers and paths before
                                                    // drawing the new set.
                                                    mapView.clearMap();

                                                    // Add the paths before the markers
                                                    for (String clusterKey : (geoClusters.keySet().toArray(new String[0]))) {
                                                        GeoCluster cluster = geoClusters.get(clusterKey);
                                                        List<Geo> geos = new ArrayList<>();
                                                        for (Integer index : cluster.getRowIndexes()) {
                                                            JsonNode row = rows.get(index);
                                                            JsonNode locationNode = row.get(locationColumnIndex);
                                                            if (locationNode == null || locationNode.isNull())
                                                                continue;

                                                            String stringLocation = locationNode.asText("");
                                                            Geo geo = Geo.parseGeo(stringLocation);
                                                            if (geo != null)
                                                                geos.add(geo);
                                                        }
                                                        if (!geos.isEmpty())
                                                            mapView.addPath(geos, null);
                                                    }

                                                    // Add markers; once the last one is added, fit the map to all of them
                                                    int i = 0;
                                                    // Markers are numbered from 1 as they are added;
                                                    // when the callback of the marker whose number
                                                    // equals the marker count runs, the map is fitted to
                                                    // all markers half a second later.
                                                    for (MapPoint point : geoPoints.values()) {
                                                        i++;
                                                        final int markerIndex = i;
                                                        mapView.addMarker(point.getGeo(), new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (markerIndex == geoPoints.values().size()) {
                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                mapView.fitMapToShowAllMarkers(null);
                                                                            }
                                                                            catch (Exception error) {
                                                                                RFormUtil.logException("EnquiryView.initMapView", error);
                                                                            }
                                                                        }
                                                                    }, 500);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                                catch (Exception error) {
                                                    RFormUtil.logException("EnquiryView.initMapView", error);
                                                }
                                            }
                                        });
                                    }
                                }
                                catch (Exception error) {
                                    RFormUtil.logException("EnquiryView.initMapView", error);
                                }
                            }
                        }).start();
                    }
                    catch (Exception error) {
                        RFormUtil.logException("EnquiryView.initMapView", error);
                    }
                }
            }, 500);
            return true;
        }
        catch (Exception error) {
            RFormUtil.logException("EnquiryView.initMapView", error);
            return false;
        }
    }

    /**
     * Returns copies of the dataset rows behind the marker at this location, found through the geo
     * text key; an unknown location gives an empty array.
     */
    private ArrayNode findRowsAt(Geo geo) {
        List<ArrayNode> rows = new ArrayList<>();
        String key = geo.toString();
        if (!RFormUtil.isEmpty(key) && geoPoints.containsKey(key)) {
            MapPoint point = geoPoints.get(key);
            if (point != null && point.getRowIndexes() != null && !point.getRowIndexes().isEmpty()) {
                JsonNode allRows = this.jsonData.get("Rows");
                if (allRows != null && !allRows.isNull() && allRows.isArray() && allRows.size() > 0) {
                    // Jackson compares nodes by content, so two different rows with identical
                    // cells also collapse into one.
                    for (Integer index : point.getRowIndexes()) {
                        JsonNode row = allRows.get(index);
                        if (row != null && !row.isNull() && row.isArray() && row.size() > 0) {
                            // Skips duplicate rows when one index appears more than once for the
                            // same location. Copies are returned, so callers that rewrite cells
                            // (the address lookup) leave the dataset's coordinates as they are.
                            if (!rows.contains(row))
                                rows.add(((ArrayNode) row).deepCopy());
                        }
                    }
                }
            }
        }
        return JsonHelper.getMapper().createArrayNode().addAll(rows);
    }

    /**
     * Looks up the rows at the tapped location and hands them to a new thread, because resolving
     * their addresses waits on callbacks.
     */
    private void showDetailsForGeo(Geo geo) {
        try {
            ArrayNode rows = findRowsAt(geo);
            if (rows != null && rows.size() > 0) {
                new Thread(new DetailsTask(this, geo, rows)).start();
            }
        } catch (Exception ex) {
            RFormUtil.logException("EnquiryView.showDetailsForMap", ex);
            showError(ex);
        }
    }

    /**
     * Joins the JSON text of each path cell and upper-cases it, so grouping ignores case. Example:
     * cells "a" and 7 give "A" in quotes followed by 7. A failure while reading cells is swallowed
     * and returns the part built so far.
     */
    private String rowKey(JsonNode row) {
        StringBuilder key = new StringBuilder();
        try {
            if (this.pathColumnIndexes != null && !this.pathColumnIndexes.isEmpty()) {
                for (Integer index : this.pathColumnIndexes) {
                    JsonNode column = row.get(index);
                    if (column != null && !column.isNull())
                        key.append(column.toString());
                }
            }
        } catch (Exception ex) {
        }
        return key.toString().toUpperCase();
    }

    /**
     * One map marker: its location and the indexes of all dataset rows found there.
     */
    private class MapPoint {
        private Geo geo;
        private List<Integer> rowIndexes = new ArrayList<>();

        public Geo getGeo() {
            return geo;
        }

        public List<Integer> getRowIndexes() {
            return rowIndexes;
        }

        public void setGeo(Geo geo) {
            this.geo = geo;
        }
    }

    /**
     * One path: its distinct locations and the indexes of all rows that share its path key.
     */
    private class GeoCluster {
        public List<Integer> getRowIndexes() {
            return rowIndexes;
        }

        private List<Geo> geos = new ArrayList<>();
        public List<Geo> getGeos() {
            return geos;
        }
        private List<Integer> rowIndexes = new ArrayList<>();
    }

    /**
     * Opens the report a grid cell links to, passing values from the tapped row as that report's
     * options.
     */
    GridView.OnDrillDownCellClickedListener drillDownListener = new GridView. OnDrillDownCellClickedListener() {
        @Override
        public void onDrillDownCellClicked(ColumnLink columnLink, LinkedHashMap<String, String> rowValues) {
            String code = columnLink.getLinkedReportCode();
            if (RFormUtil.isEmpty(code))
                return;

            // With no connection and offline mode disabled, the network message is shown and
            // nothing opens.
            if(!RFormUtil.isOnlineAvailable() && !AppConfig.getInstance().isOfflineModeEnabled()){
                if (getActivity() != null && getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).showNetworkUnusable();
                }
                return;
            }

            List<ReportOptionsBean> queryString = new ArrayList<>();
            // Create the input param list for the linked report, but only add non-empty input parameters.
            List<ColumnLinkPair> columnLinkPairs = columnLink.getLinkedColumns();
            if (columnLinkPairs != null && !columnLinkPairs.isEmpty()) {
                for (ColumnLinkPair pair : columnLinkPairs) {
                    if (rowValues.keySet().contains(pair.getSourceColumnName())) {
                        String value = rowValues.get(pair.getSourceColumnName());
                        // A pair becomes an option only when the row has its source column with a
                        // non-empty value and the target has an option id above zero or a column
                        // name; each option uses the INC operator and the value as value1.
                        if (!RFormUtil.isEmpty(value) && (pair.getTargetOptionId() > 0 || !RFormUtil.isEmpty(pair.getTargetColumnName()))) {
                            ReportOptionsBean option = new ReportOptionsBean();
                            option.setName(pair.getTargetColumnName());
                            option.setId(pair.getTargetOptionId());
                            option.setOperator("INC");
                            option.setValue1(value);
                            queryString.add(option);
                        }
                    }
                }
            }

            // Only open the linked report when every configured link column has a value.
            if (columnLinkPairs == null || queryString.size() == columnLinkPairs.size()) {
                if (getActivity() != null && getActivity() instanceof BaseActivity){
                    BaseActivity activity = (BaseActivity) getActivity();
                    final RnElement element = new RnElement();
                    element.setReportCode(code);
                    activity.executeReport(element, queryString, 1000, getContext());
                }
            }
        }
    };

    /**
     * Map callbacks: plain map taps are ignored, marker taps open the row details, and marker
     * colors come from the rows at each location.
     */
    MapView.MapViewListener mapListener = new MapView.MapViewListener() {
        @Override
        public void onMapClicked(Geo geo) {

        }

        @Override
        public void onMarkerClicked(Geo geo) {
            try {
                showDetailsForGeo(geo);
            }
            catch (Exception error) {
                RFormUtil.logException("EnquiryView.tapAtCoordinate", error);
            }
        }

        @Override
        public Integer getMarkerColor(Geo geo) {
            try {
                Column locationColumn = report.getColumn(report.getMapView().getLocationColumn());
                if (locationColumn != null && locationColumn.getColor() != null && !RFormUtil.isEmpty(locationColumn.getColor().getSourceColumnName())) {
                    int colorColumnIndex = -1;
                    JsonNode columns = jsonData.get("Columns");
                    for (int i = 0; i < columns.size(); i++) {
                        if (JsonHelper.getText(columns.get(i), "ColumnName").equalsIgnoreCase(locationColumn.getColor().getSourceColumnName())) {
                            colorColumnIndex = i;
                            break;
                        }
                    }
                    if (colorColumnIndex >= 0) {
                        final ArrayNode rows = findRowsAt(geo);
                        if (rows != null && rows.size() > 0) {
                            // Number of rows per color
                            java.util.Hashtable<String, Integer> colorTable = new java.util.Hashtable<>();
                            for (JsonNode row : rows) {
                                JsonNode value = row.get(colorColumnIndex);
                                if (value == null || value.isNull())
                                    continue;
                                // Rows with a null cell or no color from the conditions are left
                                // out of the counts.
                                Integer color = RFormUtil.getConditionalColor(value.asText(""), locationColumn.getColor());
                                if (color == null)
                                    continue;

                                String key = Integer.toHexString(color);
                                int count;
                                if (!colorTable.containsKey(key)) {
                                    count = 1;
                                    colorTable.put(key, count);
                                } else {
                                    count = colorTable.get(key) + 1;
                                    colorTable.put(key, count);
                                }

                                // Stop as soon as one color covers more than half of the rows.
                                if (count > (rows.size() / 2))
                                    return RFormUtil.parseHexColor(key);
                            }

                            // Otherwise use the most frequent color
                            int max = 0;
                            String maxKey = null;
                            for (String key : colorTable.keySet()) {
                                if(colorTable.get(key) > max){
                                    max = colorTable.get(key);
                                    maxKey = key;
                                }
                            }
                            if(!RFormUtil.isEmpty(maxKey))
                                return  RFormUtil.parseHexColor(maxKey);
                            return null;
                        }
                    }
                }
            }
            catch (Exception error) {
                RFormUtil.logException("EnquiryView.markerColor", error);
            }
            return null;
        }
    };

    /**
     * Runs on the UI thread: writes the address-resolved rows with the dataset's columns to a temp
     * file or a JSON string and opens the details screen titled with the location.
     */
    private static class OpenDetailsRunnable implements Runnable {
        final RowDetailsFetcher fetcher;
        final String title;

        OpenDetailsRunnable(RowDetailsFetcher fetcher, String title) {
            super();
            this.fetcher = fetcher;
            this.title = title;
        }

        @Override
        public void run() {
            try{
                if (fetcher.detailsTask.rows.size() > 0){
                    File file = null;
                    String json = null;
                    try {
                        ObjectMapper mapper = JsonHelper.getMapper();
                        ObjectNode dataset = mapper.createObjectNode();
                        // Columns come from the view's current jsonData, so they must still line
                        // up with the rows taken from it at tap time.
                        dataset.set("Columns", fetcher.detailsTask.enquiryView.jsonData.get("Columns"));
                        dataset.set("Rows", fetcher.detailsTask.rows);

                        // Write to a file if one is available, otherwise fall back to a string.
                        file = RFormUtil.getTempDataFile();
                        if (file != null && file.exists())
                            mapper.writeValue(file, dataset);
                        else
                            json = mapper.writeValueAsString(dataset);
                    }
                    catch (Exception error) {
                        RFormUtil.logException("EnquiryView.showDetailsForMap", error);
                        if (file != null){
                            file.delete();
                            file = null;
                            json = null;
                        }
                    }

                    if ((file != null && file.exists() && file.length() > 0) || !RFormUtil.isEmpty(json)) {
                        Intent intent = new Intent(fetcher.detailsTask.enquiryView.getContext(), EnquiryActivity.class);
                        intent.putExtra("Report_Code", fetcher.detailsTask.enquiryView.report.getReportCode());
                        intent.putExtra("REPORT", fetcher.detailsTask.enquiryView.report);
                        intent.putExtra("ENQUIRY_DETAILS_FORM", true);
                        if (!RFormUtil.isEmpty(title))
                            intent.putExtra("Report_Title", title);

                        if (file != null && file.exists() && file.length() > 0)
                            intent.putExtra("DATASET_JSON", file);
                        else if (!RFormUtil.isEmpty(json))
                            intent.putExtra("DATASET_JSON", json);
                        fetcher.detailsTask.enquiryView.startActivitySimple(intent);
                    }
                }
            }
            catch (Exception error) {
                RFormUtil.logException("EnquiryView.showDetailsForMap", error);
            }
        }
    }

    /**
     * Replaces each row's location with its resolved address, waits for every lookup, then opens
     * the details on the UI thread.
     */
    private static class RowDetailsFetcher implements Runnable {
        final DetailsTask detailsTask;
        RowDetailsFetcher(DetailsTask detailsTask) {
            super();
            this.detailsTask = detailsTask;
        }
        @Override
        public void run() {
            try {
                // Replace the location of each row with its address, then open the details.
                Semaphore done = new Semaphore(0);
                int toBeResolved = 0;
                for (JsonNode row : detailsTask.rows) {
                    JsonNode locationNode = row.get(detailsTask.enquiryView.locationColumnIndex);
                    if (locationNode == null || locationNode.isNull())
                        continue;

                    String value = locationNode.asText();
                    if (!RFormUtil.isEmpty(value)) {
                        // Only rows with a non-empty location are counted, so rows without one
                        // never make the wait longer.
                        detailsTask.enquiryView.mapView.getAddressFromMap(value, new RowAddressCallback(this, detailsTask.enquiryView.mapView, (ArrayNode) row, done));
                        toBeResolved++;
                    }
                }

                int count = 0;
                while (count < toBeResolved){
                    done.acquire();
                    count++;
                }

                // The details are titled with the resolved address of the tapped location.
                String title = null;
                // Reads the first row after the lookups, so the title is its address, or the
                // rounded geo text when the cell is empty.
                JsonNode titleNode = detailsTask.rows.get(0).get(detailsTask.enquiryView.locationColumnIndex);
                if (titleNode != null && !titleNode.isNull())
                    title = titleNode.asText("");
                if (RFormUtil.isEmpty(title))
                    title = detailsTask.geo.toString();

                detailsTask.enquiryView.getActivity().runOnUiThread(new OpenDetailsRunnable(this, title));
            }
            catch (Exception error) {
                RFormUtil.logException("EnquiryView.RowDetailsFetcher", error);
            }
        }
    }

    /**
     * Carries the view, the tapped location and the copied rows to the worker thread; running it
     * runs RowDetailsFetcher on that same thread.
     */
    private static class DetailsTask implements Runnable {
        final ArrayNode rows;
        final Geo geo;
        final EnquiryView enquiryView;
        DetailsTask(EnquiryView enquiryView, Geo geo, ArrayNode rows) {
            super();
            this.enquiryView = enquiryView;
            this.geo = geo;
            this.rows = rows;
        }

        @Override
        public void run() {
            new RowDetailsFetcher(this).run();
        }
    }

    /**
     * Callback for one row's address lookup; it writes the address into that row's location cell
     * and releases a permit for the waiting fetcher.
     */
    private static class RowAddressCallback extends MapView.GeocodeCallback {
        final RowDetailsFetcher fetcher;
        final ArrayNode row;
        final Semaphore done;
        RowAddressCallback(RowDetailsFetcher fetcher, MapView mapView, ArrayNode row, Semaphore done) {
            // GeocodeCallback is an inner class of MapView, so its constructor must be called on a
            // MapView instance; this qualified super call supplies the view's map.
            mapView.super();
            this.fetcher = fetcher;
            this.row = row;
            this.done = done;
        }

        @Override
        public void onAddressResolved(String address, Boolean isCachedGeo) {
            try{
                // Overwrites the location cell of this copy of the row with the resolved address;
                // the title read later comes from this replaced value.
                row.set(fetcher.detailsTask.enquiryView.locationColumnIndex, new TextNode(address));
                done.release();
            }
            catch(Exception error){
                RFormUtil.logException("EnquiryView.showDetailsForMap", error);
            }
        }
    }
}
