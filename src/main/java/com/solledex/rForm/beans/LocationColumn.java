/*
 * A Column for a location value with map settings: map type, zoom level, click selection, and the
 * name and language of an address column. init() sets defaults of GoogleMap, zoom 0 and click
 * selection enabled. init(JsonNode) calls Column's init and then overwrites each setting from the
 * JSON node.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class LocationColumn extends Column {

	private String addressColumn;
	private String addressLanguage;
	private boolean disableClickSelection;
	private MapType mapType;
	
	private int zoomLevel;

	public String getAddressColumn() {
		return addressColumn;
	}

	public String getAddressLanguage() {
		return addressLanguage;
	}

	public MapType getMapType() {
		return mapType;
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	protected void init(){
		super.init();
		this.mapType = MapType.GoogleMap;
		this.zoomLevel = 0;
		this.disableClickSelection = false;
	}
	
	public boolean isDisableClickSelection() {
		return disableClickSelection;
	}	
	
	public void setAddressColumn(String val){
		this.addressColumn = val;
	}
	
	public void setAddressLanguage(String val){
		this.addressLanguage = val;
	}
	
	public void setDisableClickSelection(boolean disableClickSelection) {
		this.disableClickSelection = disableClickSelection;
	}
	
	public void setMapType(MapType mapType) {
		this.mapType = mapType;
	}
	
	public void setZoomLevel(int val){
		this.zoomLevel = val;
	}
	
	@Override
	protected void init(JsonNode node){
		super.init(node);
		// fromInt returns null for a number outside 0 to 2, so a bad MapType leaves mapType null
		// rather than the GoogleMap default.
		mapType = MapType.fromInt(JsonHelper.getInt(node, "MapType"));
		zoomLevel = JsonHelper.getInt(node, "ZoomLevel");
		disableClickSelection = JsonHelper.getBoolean(node, "DisableClickSelection");
		addressColumn = JsonHelper.getText(node, "AddressColumn");
		addressLanguage = JsonHelper.getText(node, "AddressLanguage");
	}
}
