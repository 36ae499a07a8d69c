/*
 * A Column of the Grid type that holds a list of further Column objects. Only the no-argument init
 * creates that list and sets the type.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class GridColumn extends Column {

	private ArrayList<Column> columns;	
	
	@JsonCreator
	public GridColumn(){	
	}
	
	@Override
	protected void init(){
		super.init();
		this.columns = new ArrayList<Column>();
		this.setType(ColumnType.Grid);
	}
	
	@Override
	protected void init(JsonNode node){
		super.init(node);
	}	
}
