/*
 * Holds whether an action runs on insert and on update, plus a list of column names. All three are
 * read from a JSON node's "IsExecuteOnInsert", "IsExecuteOnUpdate" and "Columns" fields.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class LaunchActionSettings {

	private boolean isExecuteOnInsert = false;	
	private boolean isExecuteOnUpdate = false;
	private ArrayList<String> columns = new ArrayList<String>();
	
	public LaunchActionSettings(){
	}
	
	public ArrayList<String> getColumns(){
		return this.columns;
	}
	
	public boolean isExecuteOnInsert(){
		return this.isExecuteOnInsert;
	}
	
	public boolean isExecuteOnUpdate(){
		return this.isExecuteOnUpdate;
	}
	
	public void setColumns(ArrayList<String> columns){
		this.columns = columns;
	}	
	
	public void setExecuteOnInsert(boolean isExecuteOnInsert){
		this.isExecuteOnInsert = isExecuteOnInsert;
	}
	
	public void setExecuteOnUpdate(boolean isExecuteOnUpdate){
		this.isExecuteOnUpdate = isExecuteOnUpdate;
	}
	
	public LaunchActionSettings(JsonNode node){
		this();
		this.isExecuteOnInsert = JsonHelper.getBoolean(node, "IsExecuteOnInsert");
		this.isExecuteOnUpdate = JsonHelper.getBoolean(node, "IsExecuteOnUpdate");
		if(node.has("Columns")){
			JsonNode col_node = node.get("Columns");
			// The default empty list is replaced only when Columns is a JSON array; any other
			// value leaves it empty.
			if(!col_node.isNull() && col_node.isArray()){
				this.columns = new ArrayList<String>();
				Iterator<JsonNode> itr = col_node.iterator();
				while(itr.hasNext()){
					// Each element is taken with asText, so numbers become their text form and
					// every element is kept, unlike the filtered path columns in MapViewSettings.
					String column = itr.next().asText();
					this.columns.add(column);
				}
			}
		}
	}	
}
