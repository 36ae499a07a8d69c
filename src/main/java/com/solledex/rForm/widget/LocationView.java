/*
 * The constructor adds a full-size MapView and registers mapListener. bindColumn then sizes and
 * places this view from the column and applies the column's map type and address language.
 * setCurrentValue is the one path that changes the value: it redraws the marker and notifies the
 * value-changed listener. Map taps reach it through mapListener. A tap may also start a reverse
 * geocode whose callback writes into the record later.
 */
package com.solledex.rForm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Geo;
import com.solledex.rForm.beans.LocationColumn;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;

/**
 * Map editor for a location column. The value is "latitude,longitude" as written by Geo and shown
 * as a marker; tapping the map picks a new location and, when the column names an address column,
 * writes the resolved address into that field of the current record.
 */
public class LocationView extends ColumnEditorView {
    private MapView mapView;

    public LocationView(Context context, Column column) {
        this(context, null, 0, column);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyleAttr, Column column) {
        super(context, attrs, defStyleAttr, column);

        mapView = new MapView(context);
        mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mapView.setMapViewListener(mapListener);
        addView(mapView);
    }

    @Override
    protected void bindColumn(Column column) {
        // Precondition: the column must be a LocationColumn, or this cast throws.
        LocationColumn locationColumn = (LocationColumn) column;

        // Maps get at least 100 dp each way, scaled for font size, like image fields.
        int height = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getHeight())));
        // Example: a column width of 60 dp is raised to 100 dp before pixel conversion and font
        // scaling, while 250 stays 250.
        int width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getWidth())));

        // Position is not clamped. Left and top go straight from dp to scaled pixels and become
        // the margins below.
        int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));

        mapView.setMapType(locationColumn.getMapType());
        mapView.setAddressLanguage(locationColumn.getAddressLanguage());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, 0, 0);
        setLayoutParams(layoutParams);
    }

    @Override
    public void setCurrentValue(String value) {
        // Runs only on a real change, compared null-safely. Null to null or "1,2" to "1,2" does
        // nothing, while null to "1,2" or "1,2" to null proceeds.
        if (value != null && !value.equals(getCurrentValue()) || getCurrentValue() != null && !getCurrentValue().equals(value)) {
            try {
                // Captured before the change so the listener receives both the old and the new
                // value.
                String oldValue = getCurrentValue();
                super.setCurrentValue(value);
                // The flag stays set while the marker is redrawn and the listener runs. The
                // finally block clears it even if either throws.
                setIsValueChanging(true);

                // The marker always shows the stored value; an empty or unreadable value leaves
                // the map without a marker.
                mapView.clearMap();
                Geo geo = Geo.parseGeo(value);
                if (geo != null) {
                    mapView.addMarker(geo, null);
                    // The zoom is read from the column each time, so a value set from code also
                    // recentres the map.
                    mapView.updateCamera(geo, ((LocationColumn) getColumn()).getZoomLevel());
                }

                if (getValueChangedListener() != null)
                    getValueChangedListener().onValueChanged(this, oldValue, value);
            } finally {
                setIsValueChanging(false);
            }
        }
    }

    MapView.MapViewListener mapListener = new MapView.MapViewListener() {
        @Override
        public void onMapClicked(Geo geo) {
            try {
                final LocationColumn column = (LocationColumn) getColumn();
                // A tap is ignored when no column is bound, when the column disables tap
                // selection, or while editing is blocked.
                if (column == null || column.isDisableClickSelection() || isEditBlocked())
                    return;

                // The record is taken at the tap, so a late address still goes to the record
                // whose location was picked.
                final FormRecord record = getGetFormRecordListener() != null ? getGetFormRecordListener().getFormRecord(LocationView.this) : null;

                // Goes through setCurrentValue, so a tap on the current spot stores nothing new.
                // The reverse geocode below still runs.
                setCurrentValue(geo.toString());

                if (record != null && !RFormUtil.isEmpty(column.getAddressColumn())) {
                    mapView.reverseGeocodeLocation(geo, mapView.new GeocodeCallback() {
                        @Override
                        public void onAddressResolved(String address, Boolean insideChina) {
                            try {
                                // A failure while storing the address is only logged. The location
                                // value already set stays.
                                record.setFieldValue(column.getAddressColumn(), address);
                            } catch (Exception e) {
                                RFormUtil.logException("LocationView.onAddressResolved", e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                RFormUtil.logException("LocationView.onMapClicked", e);
            }
        }

        @Override
        public void onMarkerClicked(Geo geo) {
        }

        @Override
        public Integer getMarkerColor(Geo geo) {
            return null;
        }
    };
}
