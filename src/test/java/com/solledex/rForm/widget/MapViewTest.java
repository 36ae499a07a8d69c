package com.solledex.rForm.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solledex.rForm.beans.Geo;
import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.activity.EnquiryActivity;
import com.solledex.reportnow.util.RFormUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    private AppDriver driver;
    private Field googleReachable;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.useServer(driver.server.getBaseUrl()).startWithSession();
        // the device has OpenGL ES 2 and reaches Google (the app's probe has no internet here)
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        Shadows.shadowOf(driver.app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles);
        googleReachable = RFormUtil.class.getDeclaredField("googleReachable");
        googleReachable.setAccessible(true);
        googleReachable.set(null, Boolean.TRUE);
    }

    @After
    public void tearDown() throws Exception {
        googleReachable.set(null, null);
        driver.stop();
    }

    @Test
    public void markersAreDrawnAndFittedAndAddressesComeBack() throws Exception {
        MapView map = new MapView(driver.current);
        ((ViewGroup) driver.current.findViewById(android.R.id.content)).addView(map);
        // the map opens on its default place (Hong Kong, geocoded as outside China) at zoom 15
        driver.follow(10000, a -> map.googleMap != null && map.googleMap.getCameraPosition().zoom == 15);
        assertEquals(22.296441, map.googleMap.getCameraPosition().target.latitude, 1e-9);

        // Hong Kong and Shenzhen lie in the China box and are geocoded first; London does not
        List<String> drawn = Collections.synchronizedList(new ArrayList<>());
        for (Geo place : new Geo[]{new Geo(22.2819, 114.1582), new Geo(22.5431, 114.0579), new Geo(51.4975, -0.1357)}) {
            map.addMarker(place, () -> drawn.add(place.toString()));
        }
        driver.follow(10000, a -> drawn.size() == 3);
        List<LatLng> shown = new ArrayList<>();
        for (Marker marker : map.googleMap.getMarkers()) shown.add(marker.getPosition());
        assertEquals(3, shown.size());
        // only the marker inside China is drawn moved to GCJ-02, by a few hundred metres
        assertTrue(shown.stream().anyMatch(p -> p.latitude == 22.2819 && p.longitude == 114.1582));
        assertTrue(shown.stream().anyMatch(p -> Math.abs(p.latitude - 22.5431) < 0.01 && p.longitude != 114.0579));

        // a path keeps its points' order, though Hong Kong's point waits for its geocode and London's does not
        map.addPath(List.of(new Geo(22.2819, 114.1582), new Geo(51.4975, -0.1357)), null);
        driver.follow(10000, a -> !map.googleMap.getPolylines().isEmpty());
        List<LatLng> path = map.googleMap.getPolylines().get(0).getPoints();
        assertEquals("[22.2819, 51.4975]", List.of(path.get(0).latitude, path.get(1).latitude).toString());

        boolean[] fitted = {false};
        map.fitMapToShowAllMarkers(() -> fitted[0] = true);
        driver.follow(5000, a -> fitted[0]);
        LatLng target = map.googleMap.getCameraPosition().target;
        assertTrue(fitted[0] && target.latitude > 30 && target.latitude < 45 && target.longitude > 40);

        // a map enquiry: tapping a marker opens its rows, titled with the address geoinfo.ashx gives
        EnquiryView enquiry = new EnquiryView(driver.current);
        ((ViewGroup) driver.current.findViewById(android.R.id.content)).addView(enquiry);
        enquiry.applyDataSource(Report.fromJson("{\"ReportCode\":\"SHOPS\",\"Type\":2,\"MapView\":{\"LocationColumnName\":\"PLACE\",\"MapType\":0}}"),
                "{\"Columns\":[{\"ColumnName\":\"SHOP\"},{\"ColumnName\":\"PLACE\"}],\"Rows\":[[\"Abbey\",\"51.4975,-0.1357\"]]}".getBytes(StandardCharsets.UTF_8), false, true);
        driver.follow(10000, a -> enquiry.mapView != null && enquiry.mapView.googleMap != null && !enquiry.mapView.googleMap.getMarkers().isEmpty());
        enquiry.mapView.googleMap.getOnMarkerClickListener().onMarkerClick(enquiry.mapView.googleMap.getMarkers().get(0));
        Activity details = driver.follow(10000, a -> a instanceof EnquiryActivity);
        assertEquals("Westminster, London, United Kingdom", details.getIntent().getStringExtra("Report_Title"));
    }
}
