/*
 * Column variant for binary content. It adds a file-name source column, a name pattern and an
 * extension map to the base Column fields, and isBinaryColumn reports true so callers can tell it
 * apart.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BinaryColumn extends  Column
{
    private String fileNameColumn;
    private String fileNamePattern;
    private LinkedHashMap<String,String> fileExtensions;

    public LinkedHashMap<String,String> getFileExtensions() {
        return fileExtensions;
    }

    public String getFileNameColumn() {
        return fileNameColumn;
    }

    public String getFileNamePattern() {
        return fileNamePattern;
    }

    /**
     * fileNameColumn defaults to empty, while fileNamePattern and fileExtensions stay null until
     * assigned.
     */
    @Override
    protected void init() {
        super.init();
        fileNameColumn = "";
    }

    public void setFileExtensions(LinkedHashMap<String,String> fileExtensions) {
        this.fileExtensions = fileExtensions;
    }

    public void setFileNameColumn(String fileNameColumn) {
        this.fileNameColumn = fileNameColumn;
    }

    public void setFileNamePattern(String fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }

    /**
     * Base fields are read first. Only FileNameColumn and FileExtensions come from JSON here, so
     * fileNamePattern keeps whatever its setter assigned.
     */
    @Override
    protected void init(JsonNode jNode) {

        super.init(jNode);
        this.fileNameColumn = JsonHelper.getText(jNode, "FileNameColumn");

        // The map is replaced only when an object is present and keeps the JSON field order. A
        // JSON null value becomes an empty string, and numbers become their text form.
        if(jNode.has("FileExtensions")){
            JsonNode fNode = jNode.get("FileExtensions");
            if(!fNode.isNull() && fNode.isObject()){
                fileExtensions = new LinkedHashMap<String,String>();
                Iterator<Map.Entry<String,JsonNode>> fElements = fNode.fields();
                while(fElements.hasNext()) {
                    Map.Entry<String,JsonNode> fElement = fElements.next();
                    String tKey = fElement.getKey();
                    String tVal = fElement.getValue().asText("");
                    fileExtensions.put(tKey, tVal);
                }
            }
        }
    }

    @Override
    public boolean isBinaryColumn() {
        return true;
    }
}
