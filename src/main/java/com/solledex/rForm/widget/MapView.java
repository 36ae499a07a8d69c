/*
 * A form widget that shows either a Google Maps view or a WebView hosting a Baidu map page, and
 * offers markers, paths, camera moves, fitting and reverse geocoding on whichever is active.
 * Public calls move to the UI thread; while mapReady is false or mapLoading is true, they are
 * retried every 200 ms through the retry task classes. Steps that may need geocoding run on a
 * single-thread executor, one at a time, in submit order. Points that may lie in China are
 * reverse-geocoded first, and when the answer says China, drawing positions are shifted to GCJ-02.
 * Answers are cached in Realm per map type, point and language.
 */
package com.solledex.rForm.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solledex.rForm.beans.Geo;
import com.solledex.rForm.beans.MapType;
import com.solledex.rForm.realm.GeoInfoEntity;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.CoordinateConverter;
import app.files.JsonHelper;
import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

public class MapView extends RFormView {
    /**
     * Host callbacks for clicks and colours. getMarkerColor is asked once for every marker drawn;
     * returning null, or having no listener at all, gives the default pin colour.
     */
    public interface MapViewListener
    {
        void onMarkerClicked(Geo clickedMarkerCoordinate);
        void onMapClicked(Geo clickedPointCoordinate);
        Integer getMarkerColor(Geo coordinate);
    }
    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so init sets up the same starting state whichever constructor
     * is used.
     */
    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Methods called from JavaScript in the Baidu page under the name JSInterface. WebView calls
     * them off the UI thread, so listener calls are posted to the UI thread.
     */
    class BaiduJsInterface
    {
        /**
         * The key is the marker's toString() that addMapMarker sent to the page. Keys no longer in
         * markers, for example after clearMap, are ignored.
         */
        @JavascriptInterface
        public void onMarkerClick(final String hashKey)
        {
            try {
                if (listener != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (markers.containsKey(hashKey)) {
                                        Geo geo = markers.get(hashKey);
                                        listener.onMarkerClicked(geo);
                                    }
                                } catch (Exception e) {
                                    RFormUtil.logException("BaiduMapJsInterface.onMarkerClick", e);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("BaiduMapJsInterface.onMarkerClick", e);
            }
        }
        @JavascriptInterface
        public void onMapInit() {
            try {
                // Once the page has loaded, this moves it to the last set coordinate, which may
                // have been sent before the page could take it.
                updateCamera(coordinate, zoomLevel);
            } catch (Exception e) {
                RFormUtil.logException("BaiduMapJsInterface.onMapInited", e);
            }
        }
        /**
         * The page's x and y go through toWgs84 before the listener sees them.
         */
        @JavascriptInterface
        public void onMapClick(final double x, final double y)
        {
            try {
                if (listener != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    listener.onMapClicked(CoordinateConverter.toWgs84(x, y));
                                } catch (Exception e) {
                                    RFormUtil.logException("BaiduMapJsInterface.onMapClick", e);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("BaiduMapJsInterface.onMapClick", e);
            }
        }
    }

    //region Fields
    //MapView
    private com.google.android.gms.maps.MapView googleMapView;
    /**
     * Created by initBaiduMap on first use. After that it stays in the layout and is brought to
     * the front when this map type is chosen again.
     */
    WebView webView;//BaiduWebView
    /**
     * Set in onMapReady, and null until Google Maps has delivered its map object.
     */
    GoogleMap googleMap;

    /**
     * Last requested zoom. The UI step of updateCamera replaces out-of-range values with 15; the
     * valid range is 1 to 20 for Google and 3 to 21 for Baidu.
     */
    float zoomLevel;
    private Geo defaultCoordinate;
    /**
     * Last centre set through updateCamera or SetCoordinateTask, in the caller's coordinates
     * rather than the shifted drawing point.
     */
    Geo coordinate;
    /**
     * The map wanted or shown. setMapType changes it first, and the init methods set it to the map
     * they actually load.
     */
    MapType mapType;
    /**
     * Markers keyed by toString(), the key the Baidu page reports back on click. Hashtable methods
     * are synchronized, and the table is touched from both the UI thread and the executor.
     */
    Hashtable<String, Geo> markers;
    /**
     * True once a map can take commands. Actions arriving while it is false are retried every 200
     * ms.
     */
    boolean mapReady;
    /**
     * True while initMap is choosing or building a map. Actions are retried while it is set, and
     * retry tasks clear it when they fail.
     */
    boolean mapLoading;
    /**
     * Ensures MapsInitializer runs at most once for this view.
     */
    private boolean googleInitialized;
    /**
     * Set when attached to a window. initMap starts a load only while it is true and otherwise
     * keeps polling.
     */
    private boolean attached;
    /**
     * Created lazily by MarkerIconTask and keyed by the colour int, so each colour's icon is
     * rendered once.
     */
    Hashtable<Integer, BitmapDescriptor> markerIconCache;
    MapViewListener listener;
    /**
     * Language for geocoder requests and cache keys. It starts as the device language and is
     * refilled from it whenever it is empty at lookup time.
     */
    private String mAddressLanguage;
    //线程池
    ExecutorService executor;
    //endregion

    //region Initiation
    private void init() {
        //默认中心点
        defaultCoordinate = new Geo(22.296441, 114.172606);
        // coordinate starts as the same object as defaultCoordinate.
        coordinate = defaultCoordinate;
        // With one worker thread, geocode, icon, path and camera steps run strictly in the order
        // they are submitted.
        executor = Executors.newSingleThreadExecutor();

        mapType = MapType.GoogleMap;
        markers = new Hashtable<>();
        mAddressLanguage = Locale.getDefault().getLanguage();
    }

    /**
     * Creates the Google MapView the first time and, on later calls, only brings it to the front.
     * On the first load, mapReady turns true only inside onMapReady. Meanwhile mapLoading stays
     * set from initMap, so actions keep retrying until the map object arrives. Every way out of
     * this method clears mapLoading, either at once or when onMapReady finishes.
     */
    private void initGoogleMap() {
        try {
            if (googleMap == null) {
                Activity activity = getActivity();
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    if (!googleInitialized)
                    {
                        googleInitialized = true;
                        MapsInitializer.initialize(getContext());
                    }

                    googleMapView = new com.google.android.gms.maps.MapView(getContext());
                    addView(googleMapView);
                    googleMapView.setId(generateViewId());
                    Bundle bundle = null;
                    // onCreate and onResume are called by hand because this view is created after
                    // the activity has already started; later lifecycle calls come through
                    // activityLifecycleListener.
                    googleMapView.onCreate(bundle);
                    googleMapView.onResume();
                    googleMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            try {
                                googleMap = map;
                                googleMap.getUiSettings().setCompassEnabled(false);
                                googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                                googleMap.getUiSettings().setZoomControlsEnabled(false);
                                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                                googleMap.setOnMapClickListener(mapClickListener);
                                googleMap.setOnMarkerClickListener(markerClickListener);

                                // mapReady is still false here, so updateCamera queues a 200 ms
                                // retry. By the time it runs, the finally block has cleared
                                // mapLoading and mapReady has been set, and the stored centre and
                                // zoom are applied.
                                updateCamera(coordinate, zoomLevel);

                                View attributionView = googleMapView.findViewWithTag("GoogleCopyrights");
                                if (attributionView != null) {
                                    attributionView.setAlpha(0);
                                    attributionView.setVisibility(View.INVISIBLE);
                                }
                                View watermarkView = googleMapView.findViewWithTag("GoogleWatermark");
                                if (watermarkView != null) {
                                    watermarkView.setAlpha(0);
                                    watermarkView.setVisibility(View.INVISIBLE);
                                }
                                watermarkView = googleMapView.findViewWithTag("WatermarkLayout");
                                if (watermarkView != null) {
                                    watermarkView.setAlpha(0);
                                    watermarkView.setVisibility(View.INVISIBLE);
                                }

                                mapType = MapType.GoogleMap;
                                mapReady = true;
                            } catch (Exception e) {
                                RFormUtil.logException("MapView.initGoogleMap", e);
                                showError(e);
                            } finally {
                                mapLoading = false;
                            }
                        }
                    });
                } else {
                    mapLoading = false;
                }
            } else {
                // Switching back to an existing Google view reuses it, so it is ready at once.
                googleMapView.bringToFront();
                mapLoading = false;
                mapReady = true;
            }

            // mapType is set here even while onMapReady is still pending.
            mapType = MapType.GoogleMap;
        } catch (Exception e) {
            RFormUtil.logException("MapView.initGoogleMap", e);
            showError(e);
            mapLoading = false;
        }
    }

    /**
     * Creates the WebView once, exposes BaiduJsInterface as JSInterface and loads the bundled map
     * page. mapReady is set as soon as the page load is started; onMapInit then reapplies the
     * camera once the page has loaded.
     */
    private void initBaiduMap() {
        try {
            if (webView == null) {
                mapLoading = true;

                webView = new WebView(getContext());
                webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.getSettings().setJavaScriptEnabled(true);
                addView(webView);
                webView.addJavascriptInterface(new BaiduJsInterface(), "JSInterface");
                webView.loadUrl("file:///android_asset/baidu_map_v3.html");

                mapLoading = false;
                mapReady = true;
            } else {
                webView.bringToFront();
                mapLoading = false;
                mapReady = true;
            }

            mapType = MapType.BaiduMap;
        } catch (Exception e) {
            RFormUtil.logException("MapView.initBaiduMap", e);
            showError(e);
            mapLoading = false;
        }
    }

    /**
     * Starts loading a map when none is loading and the view is attached. Otherwise it calls
     * itself again every 200 ms on the UI thread and stops only when the activity is gone. Google
     * Maps is tried only when it is wanted and the device and Play services allow it; a
     * reachability check then chooses between Google and Baidu. Every other case loads Baidu.
     */
    private void initMap()
    {
        try {
            if (!mapLoading && attached) {
                mapLoading = true;
                mapReady = false;

                // showGoogle needs all three: mapType not BaiduMap, reqGlEsVersion of at least
                // 0x20000, and isGooglePlayServicesAvailable returning 0.
                boolean showGoogle = mapType != MapType.BaiduMap && ((ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000 && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == 0;

                // For example, with mapType GoogleMap but Play services missing, initBaiduMap runs
                // and sets mapType to BaiduMap.
                if (mapType == MapType.GoogleMap && showGoogle)
                {
                    RFormUtil.checkGoogleReachableAsync(true, new RFormUtil.BooleanCallback() {
                        @Override
                        public void onResult(final boolean value) {
                            // post runs the choice on the UI thread, where the map views can be
                            // added to this layout.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (value) {
                                        initGoogleMap();
                                    } else {
                                        initBaiduMap();
                                    }
                                }
                            });
                        }
                        @Override
                        public void onError(Exception e) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    initBaiduMap();
                                }
                            });
                        }
                    });
                } else  {
                    initBaiduMap();
                }
            } else {
                // Reached when a load is already running or the view is not attached. Before
                // onAttachedToWindow, for example, this keeps polling until attached is set.
                Activity activity = getActivity();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        try {
                                            initMap();
                                        } catch (Exception e) {
                                            RFormUtil.logException("MapView.initMap", e);
                                            mapLoading = false;
                                        }
                                    }
                                }, 200);
                        } catch (Exception e) {
                            RFormUtil.logException("MapView.initMap", e);
                            mapLoading = false;
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            RFormUtil.logException("MapView.initMap", e);
            mapLoading = false;
        }
    }
    //endregion

    //region Actions
    public void addMarker(final Geo marker, final Runnable callback) {
        // done wraps the caller's callback so an exception thrown from it is logged instead of
        // escaping; the task chain reports completion through done.
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                    RFormUtil.logException("MapView.addMarker", e);
                }
            }
        };

        //先在UI Thread处理Geo, 后执行执行Geocode及Icon等操作
        try {
            if (getActivity() != null) {
                // The marker work starts on the UI thread in AddMarkerTask. Without an activity
                // nothing is queued.
                getActivity().runOnUiThread(new MapView$AddMarkerTask(this, marker, callback, done));
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.addMarker", e);
            // Covers a failure to post the task, so the callback still runs.
            done.run();
        }
    }

    public void addPath(final List<Geo> path, final Runnable callback) {
        // Like addMarker's done, this logs an exception from the caller's callback instead of
        // letting it escape.
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                    RFormUtil.logException("MapView.addPath", e);
                }
            }
        };

        //先在UI Thread处理Geo, 后执行执行Geocode等操作
        try {
            if (getActivity() != null) {
                // The path work starts on the UI thread in AddPathTask, which receives the list as
                // given. Without an activity nothing is queued.
                getActivity().runOnUiThread(new MapView$AddPathTask(this, path, callback, done));
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.addPath", e);
            done.run();
        }
    }

    /**
     * Removes everything drawn on the active map and empties the markers table. Before the map is
     * ready it does nothing.
     */
    public void clearMap() {
        if (!mapReady) return;

        try {
            if (mapType == MapType.GoogleMap) {
                googleMap.clear();
            } else if (mapType == MapType.BaiduMap) {
                webView.evaluateJavascript("clear();", null);
            }
            // markerIconCache is kept, so icons stay reusable after clearing.
            markers.clear();
        } catch (Exception e) {
            RFormUtil.logException("MapView.clear", e);
        }
    }

    public void fitMapToShowAllMarkers(final Runnable callback) {
        try {
            // With no markers recorded it returns at once, and the callback is not run.
            if (markers == null || markers.isEmpty()) return;

            if (getActivity() != null) {
                getActivity().runOnUiThread(new MapView$FitMarkersTask(this, callback));
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.fitMapToShowAllMarkers", e);

            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Resolves an address and an in-China flag for a point and delivers them to the callback on
     * the UI thread; either may be null when nothing is found. A new thread first reads the Realm
     * cache for this map type, point and language. On a miss with the network available, it runs a
     * lookup on the executor and blocks until the lookup returns. The lookup uses the platform
     * Geocoder when the web client version is empty or below 2.2, and a geoinfo.ashx request to
     * the web client otherwise. Each good answer is saved back to Realm.
     */
    public void reverseGeocodeLocation(final Geo geo, final GeocodeCallback callback) {
        try {
            // If the activity is gone, the request is dropped and the callback is never called.
            if (!mapReady || mapLoading)
            {
                Activity activity = getActivity();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new MapView$ReverseGeocodeRetryTask(this, geo, callback));
                return;
            }

            // resolved is the point actually sent to the geocoder. applyCoordinate shifts it to
            // GCJ-02 once a flag says the point is in China.
            final Geo resolved = new Geo(geo.getLatitude(), geo.getLongitude());
            // When filled, it holds a String address at index 0 and a Boolean in-China flag at
            // index 1; size 0 means nothing is known. The worker thread and the UI-thread finish
            // step share it.
            final List result = new ArrayList();
            // Reads the list on the UI thread: an empty list gives (null, null), and two entries
            // give both values.
            final Runnable finish = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callback == null) return;

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String address = null;
                                        Boolean inChina = null;
                                        if (result.size() > 0) {
                                            address = (String) result.get(0);
                                        }
                                        if (result.size() > 1) {
                                            inChina = (Boolean) result.get(1);
                                        }
                                        callback.onAddressResolved(address, inChina);
                                    } catch (Exception e) {
                                        RFormUtil.logException("MapView.reverseGeocodeLocation", e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("MapView.reverseGeocodeLocation", e);
                    }
                }
            };
            // Runs at the start of each lookup. On the first lookup result is empty, so the cached
            // entry, if any, decides. After a first answer of [address, true], the second lookup
            // shifts resolved to GCJ-02.
            final Runnable applyCoordinate = new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean updated = false;

                        //判断是否在国内
                        if (result != null && result.size() == 2) {
                            Boolean inChina = (Boolean) result.get(1);
                            if (inChina != null) {
                                if (inChina) {
                                    //在国内
                                    Geo gcj02 = CoordinateConverter.toGcj02(geo.getLatitude(), geo.getLongitude());
                                    resolved.setLatitude(gcj02.getLatitude());
                                    resolved.setLongitude(gcj02.getLongitude());
                                }
                                updated = true;
                            }
                        }
                        // When result does not settle the question, the cached Realm entry does.
                        // With neither, resolved keeps the original coordinates.
                        if (!updated) {
                            Realm realm = RealmUtil.getRealmInstance();
                            GeoInfoEntity entity = RealmUtil.getGeoInfoEntity(realm, mapType.getValue(), geo.getLatitude(), geo.getLongitude(), mAddressLanguage);
                            if (entity != null && entity.isValid()) {
                                Boolean inChina = entity.getInsideChina();
                                if (inChina != null && inChina) {
                                    //在国内
                                    Geo gcj02 = CoordinateConverter.toGcj02(geo.getLatitude(), geo.getLongitude());
                                    resolved.setLatitude(gcj02.getLatitude());
                                    resolved.setLongitude(gcj02.getLongitude());
                                }
                            }
                            realm.close();
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("MapView.reverseGeocodeLocation", e);
                    }
                }
            };
            // Saves the current pair to Realm on RealmUtil's executor, and skips an empty address
            // or a missing flag. The values are copied into locals first because result is cleared
            // and refilled by the second lookup.
            final Runnable applyResult = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (result == null || result.size() != 2) return;

                        final String address = (String) result.get(0);
                        final Boolean inChina = (Boolean) result.get(1);

                        if (RFormUtil.isEmpty(address) || inChina == null) return;

                        //保存当前经纬度上记录的结果
                        RealmUtil.getExecutorService().submit(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Realm realm = null;
                                    try {
                                        // Each save opens and closes its own Realm instance on the
                                        // thread that runs it.
                                        realm = RealmUtil.getRealmInstance();
                                        RealmUtil.saveGeoInfoEntity(realm, mapType.getValue(), geo.getLatitude(), geo.getLongitude(), mAddressLanguage, address, inChina);
                                    } catch (Exception e) {
                                        RFormUtil.logException("MapView.reverseGeocodeLocation", e);
                                    } finally {
                                        if (realm != null) {
                                            realm.close();
                                        }
                                    }
                                }
                            }
                        );
                    } catch (Exception e) {
                        RFormUtil.logException("MapView.reverseGeocodeLocation", e);
                    }
                }
            };

            // The language takes part in both the cache key and the request, so it must be set
            // before either is used.
            if (RFormUtil.isEmpty(mAddressLanguage)) {
                mAddressLanguage = Locale.getDefault().getLanguage();
            }

            // Runs on a new thread because it blocks on Realm, the network and executor.get().
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (result.isEmpty()) {
                            Realm realm = RealmUtil.getRealmInstance();
                            GeoInfoEntity entity = RealmUtil.getGeoInfoEntity(realm, mapType.getValue(), geo.getLatitude(), geo.getLongitude(), mAddressLanguage);
                            if (entity != null && entity.isValid()) {
                                String address = entity.getAddress();
                                Boolean inChina = entity.getInsideChina();

                                // A cache entry counts only with a non-empty address and a flag;
                                // otherwise the network lookup is tried.
                                if (!RFormUtil.isEmpty(address) && inChina != null) {
                                    result.add(address);
                                    result.add(inChina);
                                }
                            }
                            realm.close();
                        }

                        // On a cache hit, or with no network, no lookup happens, and finish
                        // delivers the cached pair or nulls.
                        if (result.isEmpty() && RFormUtil.isNetworkAvailable())
                            //检查网络情況
                        {
                            final String webClientVersion = AppConfig.getInstance().getWebClientVersion();
                            // Builds its own list and does not throw: errors are logged, and
                            // whatever has been collected so far is returned, which may be
                            // nothing.
                            Callable<List> task = new Callable<List>() {
                                @Override
                                public List call() {
                                    List result = new ArrayList();
                                    try {
                                        applyCoordinate.run();

                                        // For example, version "2.1" or an empty version uses the
                                        // Geocoder, while "2.2" or later uses the web request.
                                        if (RFormUtil.isEmpty(webClientVersion) || !RFormUtil.isVersionAtLeast(webClientVersion, "2.2")) {
                                            //兼容旧版本
                                            StringBuilder strAddress = new StringBuilder();

                                            // Chinese address lines are joined with no separator.
                                            // Other languages join with ", ", so lines "1 Main St"
                                            // and "Springfield" give "1 Main St, Springfield".
                                            boolean isChinese = mAddressLanguage.toLowerCase().startsWith("zh");
                                            Geocoder coder = new Geocoder(getContext(), new Locale(mAddressLanguage));
                                            List<Address> addresses = coder.getFromLocation(resolved.getLatitude(), resolved.getLongitude(), 1);

                                            if (addresses != null && !addresses.isEmpty()) {
                                                // Get the first result.
                                                Address location = addresses.get(0);

                                                for (int i = 0; i <= location.getMaxAddressLineIndex(); i++) {
                                                    if (strAddress.length() > 0) {
                                                        if (!isChinese) {
                                                            strAddress.append(", ");
                                                        }
                                                    }
                                                    strAddress.append(location.getAddressLine(i));
                                                }

                                                if (strAddress.length() > 0) {
                                                    result.add(strAddress.toString());
                                                    // The flag is true when the country code is CN,
                                                    // ignoring case.
                                                    result.add(location.getCountryCode().equalsIgnoreCase("CN"));
                                                }
                                            }
                                        } else {
                                            String address = null;
                                            Boolean inChina = null;

                                            // Locale.US keeps the dot in %f, giving for example
                                            // latitude=22.296441&longitude=114.172606&maptype=<mapType
                                            // value>&language=en.
                                            Request request = new Request.Builder()
                                                    .url(String.format(Locale.US, "%s/geoinfo.ashx?latitude=%f&longitude=%f&maptype=%d&language=%s", WebServiceUtil.getInstance().getWebClientUrl(), resolved.getLatitude(), resolved.getLongitude(), mapType.getValue(), mAddressLanguage))
                                                    .header("User-Agent", WebServiceUtil.USER_AGENT)
                                                    .header("Accept-Encoding", "gzip")
                                                    .header("Connection", "close")
                                                    .get()
                                                    .build();
                                            // execute blocks this executor thread until the
                                            // response arrives.
                                            Response response = WebServiceUtil.getInstance().getClient().newCall(request).execute();
                                            try {
                                                if (response.code() == 200) {
                                                    InputStream stream = response.body().byteStream();
                                                    JsonNode data = null;
                                                    if (stream != null) {
                                                        InputStream bufferedInputStream = new BufferedInputStream(stream);
                                                        data = JsonHelper.getMapper().readTree(bufferedInputStream);
                                                    }
                                                    if (data != null && !data.isNull()) {
                                                        if (data.has("error")) {
                                                            // An error object is logged and leaves the result
                                                            // empty.
                                                            RFormUtil.logError("MapView.reverseGeocodeLocation", data.get("error").asText(), null);
                                                        } else if (mapType == MapType.GoogleMap) {
                                                            // Google-style reply: the first formatted_address is
                                                            // kept, and address_components are scanned for the
                                                            // country type. The loop stops once both the address
                                                            // and the flag are known.
                                                            if (data.get("status") != null && data.get("status").asText("").equalsIgnoreCase("OK") && data.get("results") != null) {
                                                                //检查对应坐标点的地址
                                                                for (final JsonNode resultItem : data.get("results")) {
                                                                    if (RFormUtil.isEmpty(address) && resultItem.get("formatted_address") != null) {
                                                                        address = resultItem.get("formatted_address").asText("");
                                                                    }

                                                                    for (final JsonNode component : resultItem.get("address_components")) {
                                                                        for (final JsonNode type : component.get("types")) {
                                                                            if (type.asText("").equalsIgnoreCase("country")) {
                                                                                inChina = component.get("short_name").asText("").equalsIgnoreCase("CN");
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (inChina != null) break;
                                                                    }
                                                                    if (!RFormUtil.isEmpty(address) && inChina != null)
                                                                        break;
                                                                }
                                                            }
                                                        } else if (mapType == MapType.BaiduMap) {
                                                            // Baidu-style reply: a status of 0 with a result
                                                            // object gives formatted_address and
                                                            // country_code_iso2.
                                                            if (data.get("status") != null && data.get("status").asInt(-1) == 0 && data.get("result") != null) {
                                                                JsonNode resultObj = data.get("result");
                                                                address = resultObj.get("formatted_address").asText("");
                                                                inChina = resultObj.get("addressComponent").get("country_code_iso2").asText("").equalsIgnoreCase("CN");
                                                            }
                                                        }

                                                        // Only a pair with both values is returned. The
                                                        // address may still be an empty string here, and the
                                                        // caller then rejects it.
                                                        if (address != null && inChina != null) {
                                                            result.add(address);
                                                            result.add(inChina);
                                                        }
                                                    }
                                                }//response.code() == 200
                                            }
                                            catch (Exception ex) {
                                                RFormUtil.logException("MapView.reverseGeocodeLocation", ex);
                                            }
                                            finally {
                                                // The body is closed on every path once the response
                                                // exists.
                                                if (response.body() != null) {
                                                    response.body().close();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        RFormUtil.logException("MapView.reverseGeocodeLocation", e);
                                    }
                                    return result;
                                }
                            };
                            // The worker thread waits here until the executor reaches the task,
                            // behind any steps queued before it.
                            List data = executor.submit(task).get();
                            boolean checkUserLanguage = result.isEmpty();
                            if (data != null && data.size() == 2) {
                                String address = (String) data.get(0);
                                Boolean inChina = (Boolean) data.get(1);
                                if (!RFormUtil.isEmpty(address) && inChina != null) {
                                    result.clear();
                                    result.add(address);
                                    result.add(inChina);
                                    applyResult.run();

                                    //在中国境内时用转换后的坐标再查询一次
                                    if (checkUserLanguage && inChina) {
                                        // The second run calls applyCoordinate again. Now that
                                        // result holds the China flag, resolved is shifted to
                                        // GCJ-02 and the address comes from the shifted point; a
                                        // good answer replaces the first and is saved too.
                                        data = executor.submit(task).get();
                                        if (data != null && data.size() == 2) {
                                            address = (String) data.get(0);
                                            inChina = (Boolean) data.get(1);
                                            if (!RFormUtil.isEmpty(address) && inChina != null) {
                                                result.clear();
                                                result.add(address);
                                                result.add(inChina);
                                                applyResult.run();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // finish runs once on success, and the catch below runs it on failure. The
                        // callback is still skipped when there is no activity.
                        finish.run();
                    } catch (Exception e) {
                        RFormUtil.logException("MapView.reverseGeocodeLocation", e);
                        finish.run();
                    }
                }
            }).start();
        } catch (Exception e) {
            RFormUtil.logException("MapView.reverseGeocodeLocation", e);
        }
    }

    /**
     * Resolves the address of a "latitude,longitude" text. A text that is not a coordinate is
     * handed back as it is, so the callback always comes.
     */
    public void getAddressFromMap(final String location, final GeocodeCallback callback) {
        Geo geo = Geo.parseGeo(location);
        if (geo != null) {
            reverseGeocodeLocation(geo, callback);
        } else if (callback != null) {
            callback.onAddressResolved(location, null);
        }
    }

    /**
     * Moves the camera to a point and zoom. While the map is not ready, it retries through
     * UpdateCameraRetryTask. Points that may be in China are reverse-geocoded first, and target is
     * shifted to GCJ-02 if the answer says China. applyCamera then stores coordinate and zoom and
     * moves the map on the UI thread.
     */
    public void updateCamera(final Geo mapTarget, final float fZoom) {
        try {
            if (!mapReady || mapLoading)
            {
                Activity activity = getActivity();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new MapView$UpdateCameraRetryTask(this, mapTarget, fZoom));
                return;
            }

            // target is the drawing copy; coordinate keeps mapTarget as the caller gave it.
            final Geo target = new Geo(mapTarget.getLatitude(), mapTarget.getLongitude());
            final Runnable applyCamera = new Runnable() {
                @Override
                public void run() {
                    try {
                        //更新坐标点与缩放级别
                        coordinate = mapTarget;
                        // zoomLevel is stored as given; the UI step below replaces an out-of-range
                        // value.
                        zoomLevel = fZoom;

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (mapType == MapType.GoogleMap) {
                                            // For example, zoom 0 or 25 becomes 15 on Google, and
                                            // 2 becomes 15 on Baidu, while 20 is kept on both.
                                            if (zoomLevel < 1 || zoomLevel > 20) {
                                                zoomLevel = 15;
                                            }
                                            if (googleMap != null) {
                                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(target.getLatitude(), target.getLongitude()), zoomLevel));
                                            }
                                        } else if (mapType == MapType.BaiduMap) {
                                            if (zoomLevel < 3 || zoomLevel > 21) {
                                                zoomLevel = 15;
                                            }
                                            if (webView != null) {
                                                // %s prints the float in Java's form, for example
                                                // centerAndZoom(22.296441, 114.172606, 15.0).
                                                webView.evaluateJavascript(String.format(Locale.US, "centerAndZoom(%f, %f, %s);", target.getLatitude(), target.getLongitude(), zoomLevel), null);
                                            }
                                        }
                                    } catch (Exception e2) {
                                        RFormUtil.logException("MapView.updateCamera", e2);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("MapView.updateCamera", e);
                    }
                }
            };
            // Only points that may be in China need the lookup. Its callback runs on the UI thread
            // and queues applyCamera back on the executor.
            if (!CoordinateConverter.isOutOfChina(mapTarget.getLatitude(), mapTarget.getLongitude())) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reverseGeocodeLocation(mapTarget, new GeocodeCallback() {
                                @Override
                                public void onAddressResolved(String address, Boolean inChina) {
                                    try {
                                        if (inChina != null && inChina) {
                                            Geo gcj02 = CoordinateConverter.toGcj02(mapTarget.getLatitude(), mapTarget.getLongitude());
                                            target.setLatitude(gcj02.getLatitude());
                                            target.setLongitude(gcj02.getLongitude());
                                        }

                                        executor.submit(applyCamera);
                                    } catch (Exception e) {
                                        RFormUtil.logException("MapView.updateCamera", e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            RFormUtil.logException("MapView.updateCamera", e);
                        }
                    }
                });
            } else {
                // Points outside China go straight to applyCamera with no lookup.
                executor.submit(applyCamera);
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.updateCamera", e);
        }
    }
    //endregion

    //region Getters Setters
    public Geo getCoordinate() {
        return coordinate;
    }

    public Geo getDefaultCoordinate() {
        return defaultCoordinate;
    }

    public MapType getMapType() {
        return mapType;
    }

    public MapViewListener getMapViewListener() {
        return listener;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public String getmAddressLanguage() {
        return mAddressLanguage;
    }

    public void setAddressLanguage(String language)
    {
        // An empty value is replaced with the device language at the next reverse geocode.
        // Changing it also changes which cached entries match.
        mAddressLanguage = language;
    }

    /**
     * Hands the coordinate to SetCoordinateTask on the UI thread; without an activity the call is
     * dropped.
     */
    public void setCoordinate(Geo coordinate) {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new MapView$SetCoordinateTask(this, coordinate));
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.setCoordinate", e);
        }
    }

    /**
     * The map reloads only when one is already ready. Before that, the new type is read by the
     * next initMap. For example, choosing BaiduMap while Google is shown makes initMap create or
     * bring forward the WebView.
     */
    public void setMapType(MapType mapType) {
        try {
            if (this.mapType != mapType) {
                this.mapType = mapType;
                if (this.mapReady)
                    initMap();
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.setMapType", e);
        }
    }

    public void setMapViewListener(MapViewListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only when the value changes.
     */
    public void setZoomLevel(float fZoom) {
        try {
            if (this.zoomLevel != fZoom) {
                this.zoomLevel = fZoom;

                if (mapType == MapType.GoogleMap) {
                    float level = zoomLevel;
                    // This keeps the last set centre, in its original coordinates, so that only the zoom changes.
                    final Geo center = coordinate;
                    // Google path: updateCamera recentres on the stored coordinate at the new
                    // zoom, reverse-geocoding again if the point may be in China.
                    updateCamera(center, level);
                } else if (mapType == MapType.BaiduMap) {
                    // Baidu path: the page is told directly; the float prints as, for example,
                    // setZoomLevel(15.0).
                    webView.evaluateJavascript(String.format("setZoomLevel(%s)", this.zoomLevel), null);
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.setZoomLevel", e);
        }
    }

    @Override
    protected void showError(Exception error) {
        try {
            showErrorMessage(error.getMessage());
        } catch (Exception ex) {
            RFormUtil.logException("MapView.showError", ex);
        }
    }

    @Override
    protected void showErrorMessage(final String message) {
        try {
            // Only a BaseActivity context can show the message; in any other context it is
            // dropped.
            if (getContext() instanceof BaseActivity) {
                final BaseActivity activity = (BaseActivity) getContext();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.showErrorMessage(message);
                    }
                });
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.showError", e);
        }
    }
    //endregion

    //region Google Map & Baidu Map Event
    //event listener
    GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(final LatLng latLng) {
            try {
                if (listener != null) {
                    // For points that may be in China, the flag from reverse geocoding decides
                    // whether toWgs84 converts the clicked point before the listener sees it.
                    // Points outside China go straight to the listener.
                    final Geo geo = new Geo(latLng.latitude, latLng.longitude);
                    if (!CoordinateConverter.isOutOfChina(latLng.latitude, latLng.longitude)) {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    reverseGeocodeLocation(geo, new GeocodeCallback() {
                                        @Override
                                        public void onAddressResolved(String address, final Boolean inChina) {
                                            try {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                if (inChina != null && inChina)
                                                                {
                                                                    listener.onMapClicked(CoordinateConverter.toWgs84(latLng.latitude, latLng.longitude));
                                                                }
                                                                else {
                                                                    listener.onMapClicked(geo);
                                                                }
                                                            } catch (Exception e) {
                                                                RFormUtil.logException("MapView.onMapClick", e);
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                RFormUtil.logException("MapView.onMapClick", e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    RFormUtil.logException("MapView.onMapClick", e);
                                }
                            }
                        });
                    } else {
                        listener.onMapClicked(geo);
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onMapClick", e);
            }
        }
    };
    /**
     * The listener gets a new Geo built from the clicked marker's drawn position.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(final Marker selectedMarker) {
            try {
                if (listener != null) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onMarkerClicked(new Geo(selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude));
                                } catch (Exception e) {
                                    RFormUtil.logException("MapView.googleMapMarkerClicked", e);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.googleMapMarkerClicked", e);
            }
            // Returning true marks the click as handled, so the map does not also run its default
            // marker behaviour.
            return true;
        }
    };
    //endregion

    //region Activity Lifecycle Event
    BaseActivity.LifecycleListener activityLifecycleListener = new BaseActivity.LifecycleListener() {

        // Forwards activity lifecycle events to googleMapView. The listener is registered in
        // onAttachedToWindow and removed on detach, and each call does nothing until the Google
        // view exists.
        @Override
        public void onActivityCreated(Bundle bundle)
        {
            try {
                if (googleMapView != null) {
                    googleMapView.onCreate(bundle);
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onCreate", e);
            }
        }

        @Override
        public void onActivityStarted() {
            try {
                if (googleMapView != null) {
                    googleMapView.onStart();
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onStart", e);
            }
        }

        @Override
        public void onActivityResumed() {
            try {
                if (googleMapView != null) {
                    googleMapView.onResume();
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onResume", e);
            }
        }

        @Override
        public void onActivityPaused() {
            try {
                if (googleMapView != null) {
                    googleMapView.onPause();
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onPause", e);
            }
        }

        @Override
        public void onActivityStopped() {
            try {
                if (googleMapView != null) {
                    googleMapView.onStop();
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onStop", e);
            }
        }

        @Override
        public void onActivityDestroyed() {
            try {
                if (googleMapView != null) {
                    googleMapView.onDestroy();
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onDestroy", e);
            }
        }

        @Override
        public void onLowMemory() {
            try {
                if (googleMapView != null) {
                    googleMapView.onLowMemory();
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onLowMemory", e);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Bundle bundle) {
            try {
                if (googleMapView != null) {
                    googleMapView.onSaveInstanceState(bundle);
                }
            } catch (Exception e) {
                RFormUtil.logException("MapView.onSaveInstanceState", e);
            }
        }

    };
    //endregion

    //region Callback
    public abstract class GeocodeCallback {
        /**
         * reverseGeocodeLocation calls this on the UI thread. The address and the flag may each be
         * null when nothing was found.
         */
        public abstract void onAddressResolved(String address, Boolean insideChina);
    }
    //endregion

    //region View Lifecycle Event
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // attached lets initMap start a load. initMap is called only when the map is not
            // ready, so reattaching a ready view keeps its map.
            attached = true;

            Activity activity = getActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && activity instanceof BaseActivity) {
                ((BaseActivity) activity).addLifecycleListener(activityLifecycleListener);
            }

            if (!mapReady)
            {
                initMap();
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.onAttachedToWindow", e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // The lifecycle listener is removed only while the activity is still alive and is a
            // BaseActivity.
            Activity activity = getActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && activity instanceof BaseActivity) {
                ((BaseActivity) activity).removeLifecycleListener(activityLifecycleListener);
            }
        } catch (Exception e) {
            RFormUtil.logException("MapView.onDetachedFromWindow", e);
        }
        // super runs last, after the listener has been removed.
        super.onDetachedFromWindow();
    }
    //endregion
}
