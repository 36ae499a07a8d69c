/*
 * Runs on the UI thread and puts the marker on whichever map is active. For Google Maps it builds
 * MarkerOptions at the drawing copy's position, with a pin icon tinted by the colour in the
 * ValueHolder; it reuses descriptors from the view's per-colour cache. For the Baidu page it calls
 * the page's addMapMarker function. The finally block runs done whether drawing succeeds or fails,
 * so the caller's callback fires either way.
 */
package com.solledex.rForm.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solledex.rForm.beans.MapType;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import app.files.DensityUtil;
import app.files.ValueHolder;

import java.util.Locale;

class MapView$AddMarkerTask$MarkerIconTask$MarkerDrawer implements Runnable {
    final ValueHolder color;
    final MapView$AddMarkerTask$MarkerIconTask iconTask;

    MapView$AddMarkerTask$MarkerIconTask$MarkerDrawer(MapView$AddMarkerTask$MarkerIconTask iconTask, ValueHolder color) {
        this.iconTask = iconTask;
        this.color = color;
    }

    public void run() {
        try {
            MapView view = this.iconTask.task.view;
            if (view.mapType == MapType.GoogleMap) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.draggable(false);
                markerOptions.position(new LatLng(this.iconTask.marker.getLatitude(), this.iconTask.marker.getLongitude()));

                try {
                    BitmapDescriptor descriptor;
                    // The cache is keyed by colour, so each colour's bitmap is rendered once and
                    // reused for later markers of the same colour.
                    if (view.markerIconCache.containsKey(this.color.get())) {
                        descriptor = view.markerIconCache.get(this.color.get());
                    } else {
                        VectorDrawableCompat drawable = VectorDrawableCompat.create(view.getResources(), R.drawable.ic_pin, null);
                        drawable.setColorFilter(((Integer) this.color.get()).intValue(), PorterDuff.Mode.SRC_IN);
                        // The pin is drawn into a 32 dp square bitmap. SRC_IN keeps the drawable's
                        // shape and replaces its pixels with the tint colour.
                        Bitmap bitmap = Bitmap.createBitmap(DensityUtil.dpToPx(view.getContext(), 32.0F), DensityUtil.dpToPx(view.getContext(), 32.0F), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                        // A null descriptor is not cached, so the next marker of this colour tries
                        // to render its icon again.
                        if (descriptor != null) {
                            view.markerIconCache.put((Integer) this.color.get(), descriptor);
                        }
                    }

                    if (descriptor != null) {
                        markerOptions.icon(descriptor);
                    }
                } catch (Exception e) {
                    // An icon failure is only logged; the marker is still added, with no icon set
                    // on its options.
                    RFormUtil.logException("MapView.addMarker", e);
                }

                view.googleMap.addMarker(markerOptions);
            }
            else if (view.mapType == MapType.BaiduMap) {
                // The page receives the original marker's toString(), which comes back as the
                // hash key on click.
                view.webView.evaluateJavascript(String.format(Locale.US, "addMapMarker(%f, %f, '%s');", this.iconTask.marker.getLatitude(), this.iconTask.marker.getLongitude(), this.iconTask.task.marker.toString()), null);
            }
        }
        catch (Exception e) {
            RFormUtil.logException("MapView.addMarker", e);
        }
        finally {
            this.iconTask.task.done.run();
        }
    }
}
