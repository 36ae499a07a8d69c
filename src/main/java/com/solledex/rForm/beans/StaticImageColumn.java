/*
 * Column holding an image file path that init() resets to empty; init(node) adds nothing to the
 * base parsing, so the path is set only through setImageFilePath.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonNode;

public class StaticImageColumn extends Column
{
	private String imageFilePath;
	
	@JsonCreator
	public StaticImageColumn()
	{
		
	}
	
	public String getImageFilePath()
	{
		return imageFilePath;
	}
	
	@Override
	protected void init()
	{
		super.init();
		imageFilePath = "";
	}
	
	public void setImageFilePath(String imageFilePath)
	{
		this.imageFilePath = imageFilePath;
	}

	@Override
	protected void init(JsonNode node)
	{
		super.init(node);
	}
}
