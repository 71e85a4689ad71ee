/*
 * Collects ConfigBeam entries in one shared list, renders them all as a single string, and empties
 * the list on request.
 */
package com.baidu.speech.utils;

import java.util.ArrayList;

public class ConfigReport {
    // 上报的内容，包含基础的上报项目
    private ArrayList<ConfigBeam> reportContent;

    // 单例
    private static ConfigReport configReport;

    public ConfigReport() {
        reportContent = new ArrayList<>();
    }


    // 单例获取数据
    public static ConfigReport getInstance() {
        // The first call creates the shared instance; the public constructor still allows separate
        // ones.
        if (configReport == null) {
            configReport = new ConfigReport();
        }

        return configReport;
    }

    public void setReportContent(ConfigBeam content) {
        this.reportContent.add(content);
    }

    public String  getReportContent() {
        // Lists entries in insertion order, or "[]" when empty.
        return reportContent.toString();
    }

    public void cleanReport() {
        reportContent.clear();
    }
}
