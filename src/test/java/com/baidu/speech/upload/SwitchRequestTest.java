/*
 * Checks that the switch answer from a server is parsed into SwitchPersistence and survives a
 * fresh instance built through the private constructor, which stands for the next start. A random
 * number in the debug switch tells this run's answer from one kept by an earlier run, so polling
 * stops only on the new answer. A rejected answer or a non-JSON one must leave the switches
 * already kept in place.
 */
package com.baidu.speech.upload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import stubs.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class SwitchRequestTest {

    @Test
    public void theSwitchAnswerIsParsedAndKeptForTheNextStart() throws Exception {
        // The range is 1..1000000, so a number left from an earlier run rarely matches by chance.
        int number = new Random().nextInt(1000000) + 1;
        SwitchServer server = new SwitchServer(0, "[{\"type\":\"sw_multi_hq_audio\",\"value\":1,\"interval\":500,"
                + "\"max_upload_times\":3,\"upload_policy\":\"second\"},{\"type\":\"sw_sdk_debug_raw\",\"value\":0,"
                + "\"number\":" + number + ",\"debug_interval\":60,\"debug_duration\":5,\"ak\":\"a\",\"sk\":\"s\","
                + "\"bucket\":\"b\",\"bos_path\":\"p\",\"dump_path\":\"/d\"}]");
        AudioUploader.setSwitchUrl(server.url());
        Map<String, String> params = new HashMap<>();
        params.put("pid", "7");
        params.put("device_id", "dev");
        SwitchRequest.getInstance().config(params, params);
        SwitchRequest.getInstance().enableAutoRequest();
        // a request now, also when another test left the polling on
        SwitchRequest.getInstance().requestSwitch();
        long end = System.currentTimeMillis() + 5000;
        // Up to 5 seconds, stopping as soon as the kept debug switch carries this run's number.
        while (System.currentTimeMillis() < end && !answered(SwitchPersistence.getInstance(), number)) {
            Thread.sleep(20);
        }
        // the request thread ends once it has kept the answer
        SwitchRequest.getInstance().disableAutoRequest();
        // Joins every thread named switchRequest, so the server is stopped only after requests
        // have ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("switchRequest")) {
                thread.join(5000);
            }
        }
        server.stop();

        Constructor<SwitchPersistence> restart = SwitchPersistence.class.getDeclaredConstructor();
        restart.setAccessible(true);
        // The same checks run on the live singleton and on a new instance, which must read back
        // what was kept.
        for (SwitchPersistence switches : new SwitchPersistence[] {SwitchPersistence.getInstance(), restart.newInstance()}) {
            SwitchPersistence.SwitchBeam audio = switches.getSwitch(SwitchPersistence.SW.SW_MULT_AUDIO_TRAIN);
            // All four audio fields are joined into one string, so a single failure message shows
            // every mismatch.
            assertEquals("1 500 3 second", audio.value + " " + audio.interval + " " + audio.max_upload_times + " "
                    + audio.upload_policy);
            SwitchPersistence.SwitchBeam debug = switches.getSwitch(SwitchPersistence.SW.SW_SDK_DEBUG_RAW);
            assertEquals("0 " + number + " 60 5 a s b p /d", debug.value + " " + debug.number + " " + debug.debug_interval
                    + " " + debug.debug_duration + " " + debug.ak + " " + debug.sk + " " + debug.bucket + " "
                    + debug.bos_path + " " + debug.dump_path);
        }
    }

    @Test
    public void aRejectedOrUnreadableAnswerLeavesTheKeptSwitches() throws Exception {
        SwitchPersistence switches = SwitchPersistence.getInstance();
        // Only this answer has err_no 0; the next two must change nothing.
        switches.updateSwitch("{\"err_no\":0,\"switch\":[{\"type\":\"sw_multi_hq_audio\",\"value\":1,\"interval\":700}]}");
        switches.updateSwitch("{\"err_no\":1,\"err_msg\":\"rejected\"}");
        switches.updateSwitch("<html>busy</html>");

        Constructor<SwitchPersistence> restart = SwitchPersistence.class.getDeclaredConstructor();
        restart.setAccessible(true);
        SwitchPersistence.SwitchBeam audio = restart.newInstance().getSwitch(SwitchPersistence.SW.SW_MULT_AUDIO_TRAIN);
        // "none" makes a missing switch fail with a readable message instead of a
        // NullPointerException.
        assertEquals("1 700", audio == null ? "none" : audio.value + " " + audio.interval);
    }

    private static boolean answered(SwitchPersistence switches, int number) {
        SwitchPersistence.SwitchBeam beam = switches.getSwitch(SwitchPersistence.SW.SW_SDK_DEBUG_RAW);
        // The beam is null until an answer with the debug switch has been kept.
        return beam != null && beam.number == number;
    }
}
