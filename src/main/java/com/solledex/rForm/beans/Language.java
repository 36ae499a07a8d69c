/*
 * Maps text keys to translated strings for one language code, filled from a JSON object with
 * "LanguageCode" and "Data" fields. getText resolves "@"-prefixed references against that map.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.reportnow.util.RFormUtil;

import app.files.JsonHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Language {
	
	private String languageCode = "";
	
	private HashMap<String, String> data = new HashMap<String, String>();	
	
	public Language(){
	}
	
	public HashMap<String, String> getData(){
		return this.data;
	}
	
	public String getLanguageCode(){
		return this.languageCode;
	}
	
	public String getText(String src_text){
		String text = null;
		// Returns null unless the input starts with "@" and has a key after it. The key is
		// upper-cased, so "@title" looks up "TITLE".
		if(!RFormUtil.isEmpty(src_text) && src_text.startsWith("@") && src_text.length() > 1){
			String lang_key = src_text.toUpperCase().substring(1);
			if(this.data.containsKey(lang_key)){
				text = this.data.get(lang_key);
			}
		}
		return text;
	}

	public void setData(HashMap<String, String> data){
		this.data = data;
	}
	
	public void setLanguageCode(String val){
		this.languageCode = val;
	}	
	
	public Language(JsonNode node){
		this();
		this.languageCode = JsonHelper.getText(node, "LanguageCode");
		if(node.has("Data")){
			JsonNode data_node = node.get("Data");
			// A Data value that is not an object is ignored. Keys are kept exactly as given, and
			// each value is read with asText.
			if(!data_node.isNull() && data_node.isObject()){
				Iterator<Map.Entry<String, JsonNode>> itr = data_node.fields();
				while(itr.hasNext()){
					Map.Entry<String, JsonNode> entry = itr.next();
					String key = entry.getKey();
					String key_value = entry.getValue().asText();
					this.data.put(key, key_value);	
				}
			}
		}		
	}
}
