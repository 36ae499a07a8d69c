/*
 * Holds one latitude/longitude pair. parseGeo reads it from "lat,lon" text and toString writes the
 * same order back, so the two round-trip.
 */
package com.solledex.rForm.beans;

import com.solledex.reportnow.util.RFormUtil;
import java.util.Locale;

public class Geo {
	private double longitude;
	private double latitude;
	
	public Geo(){
	}
	
	public static Geo parseGeo(String value){
		Geo geo = null;
		if(!RFormUtil.isEmpty(value) && value.indexOf(",") > 0){
			String[] sp = value.split(",");
			// Exactly two parts are required. "1,2,3" gives three, and "1," gives one because
			// split drops trailing empty strings, so both yield null.
			if(sp.length == 2){
				try{
					// Latitude comes first, so "22.3,114.17" gives latitude 22.3. A NaN value
					// yields null, and so does an unparsable number, which is logged.
					Double latitude = Double.parseDouble(sp[0]);
					Double longitude = Double.parseDouble(sp[1]);
					if((!Double.isNaN(latitude) && !Double.isNaN(longitude))){
						geo = new Geo(latitude, longitude);
					}
				}catch(Exception e){
					RFormUtil.logException("MapView.parseCoordinate", e);
				}
			}
		}
		return geo;
	}
	
	public double getLatitude() {
		return latitude;
	}


	public double getLongitude() {
		return longitude;
	}


	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	@Override
	public String toString(){
		// Uses %f, so six decimals in Locale.US, e.g. "22.300000,114.170000", which
		// parseGeo can read back.
		return String.format(Locale.US, "%f,%f", latitude, longitude);
	}
	
	public Geo(double latitude, double longitude){
		this.latitude = latitude;
		this.longitude = longitude;
	}	
}
