/*
 * Names the columns a calendar view takes an entry's start date, end date and title from; every
 * name is empty unless read from JSON or set.
 */
package com.solledex.rForm.beans;

import com.fasterxml.jackson.databind.JsonNode;

import app.files.JsonHelper;

public class CalendarViewSettings
{
    private String startDateColumnName;
    private String endDateColumnName;
    private String titleColumnName;

    public String getEndDateColumnName() {
        return endDateColumnName;
    }

    public String getStartDateColumnName() {
        return startDateColumnName;
    }

    public String getTitleColumnName() {
        return titleColumnName;
    }

    public void setEndDateColumnName(String endDateColumnName) {
        this.endDateColumnName = endDateColumnName;
    }

    public void setStartDateColumnName(String startDateColumnName) {
        this.startDateColumnName = startDateColumnName;
    }

    public void setTitleColumnName(String titleColumnName) {
        this.titleColumnName = titleColumnName;
    }


    public CalendarViewSettings(){

        this.startDateColumnName = "";
        this.endDateColumnName = "";
        this.titleColumnName = "";
    }

    /**
     * Chains to the default constructor so each field starts empty. It then overwrites all three
     * with JsonHelper.getText results for the matching keys, so whatever getText gives for an
     * absent key replaces the empty default.
     */
    public CalendarViewSettings(JsonNode jNode){

        this();
        this.startDateColumnName = JsonHelper.getText(jNode, "StartDateColumnName");
        this.endDateColumnName = JsonHelper.getText(jNode, "EndDateColumnName");
        this.titleColumnName = JsonHelper.getText(jNode, "TitleColumnName");
    }
}
