/*
 * Holds one reported setting, its content text and numeric id, set and read through plain
 * accessors and printed for ConfigReport.
 */
package com.baidu.speech.utils;

public class ConfigBeam {

    // 每一条上报指令，表示参数的设置内容
    private String reportContent;

    // 每一个content，具有的id
    private int reportId;

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }


    public void setReportId(int reportId) {
        this.reportId = reportId;
    }


    public String getReportContent() {
        return this.reportContent;
    }

    public int getReportId() {
        return this.reportId;
    }

    /** The entry as ConfigReport's report shows it. */
    @Override
    public String toString() {
        // Neither field is set by a constructor, so an unset entry prints id 0 and content null.
        return "{reportId=" + reportId + ", reportContent=" + reportContent + "}";
    }

}
