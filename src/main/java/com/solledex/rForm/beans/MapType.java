/*
 * Map providers with fixed numeric codes. Jackson writes and reads them as the strings "0", "1"
 * and "2", and fromInt maps a code back or gives null.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum MapType{
	
	@JsonProperty("0")
	GoogleMap(0),
	
	@JsonProperty("1")
	BaiduMap(1),
	
	@JsonProperty("2")
	AppleMap(2);
		
	private int _value;
	private MapType(int value){
		_value = value;
	}
	
	public static MapType fromInt(int value){
		for(MapType type : MapType.values()){
			if(type.getValue() == value){
				return type;
			}
		}
		return null;
	}	
		
	public int getValue() {
		return _value;
	}
}
