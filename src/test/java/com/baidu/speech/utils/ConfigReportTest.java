/*
 * Checks that a ConfigReport holding one ConfigBeam reports it as a one-element list string with
 * the beam's id and content.
 */
package com.baidu.speech.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigReportTest {

    @Test
    public void theReportShowsEachEntrysIdAndContent() {
        ConfigReport report = new ConfigReport();
        ConfigBeam beam = new ConfigBeam();
        beam.setReportId(7);
        beam.setReportContent("vad=on");
        report.setReportContent(beam);

        assertEquals("[{reportId=7, reportContent=vad=on}]", report.getReportContent());
    }
}
