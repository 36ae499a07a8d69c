/*
 * Settings for a map view read from JSON: the location column name, the map type and an optional
 * list of path column names.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapViewSettings {

	private String locationColumn = "";
	/**
	 * Stays null unless the JSON has a PathColumnNames array, so an absent array gives null while
	 * an empty one gives an empty list.
	 */
	private List<String> pathColumns = null;
	private MapType mapType = MapType.GoogleMap;
		
	public MapViewSettings(){
	}
	
	public String getLocationColumn(){
		return this.locationColumn;
	}
	
	public MapType getMapType(){
		return this.mapType;
	}
	
	public List<String> getPathColumns(){
		return this.pathColumns;
	}
	
	public void setLocationColumn(String val){
		this.locationColumn = val;
	}
	
	public void setMapType(MapType mapType){
		this.mapType = mapType;
	}
	
	public void setPathColumns(List<String> val){
		this.pathColumns = val;
	}
	
	public MapViewSettings(JsonNode node){
		this();
		this.locationColumn = JsonHelper.getText(node, "LocationColumnName");
		// An unknown MapType number makes fromInt return null, replacing the GoogleMap default.
		this.mapType = MapType.fromInt(JsonHelper.getInt(node, "MapType"));
		if(node.has("PathColumnNames")){
			JsonNode path_node = node.get("PathColumnNames");
			if(!path_node.isNull() && path_node.isArray()){
				this.pathColumns = new ArrayList<String>();
				Iterator<JsonNode> itr = path_node.iterator();
				while(itr.hasNext()){
					String column = itr.next().asText();
					// Entries for which RFormUtil.isEmpty is true are skipped and never reach the
					// list, unlike LaunchActionSettings, which keeps every element.
					if(!RFormUtil.isEmpty(column)){
						this.pathColumns.add(column);
					}
					
				}
			}
		}
	}
}
