/*
 * Checks how ParamsManager merges a config. Entries in vocational apply to their pid only when
 * is_valid is 1, and there they override the global sdk_asr_mode only with values that pass the
 * filter. Values out of range are dropped from the global sections too. The @After puts back an
 * empty config.
 */
package com.baidu.speech.params;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamsManagerTest {

    /** The configuration is process-wide: later tests start without one. */
    @After
    public void clearConfiguration() {
        // An empty "{}" config with no pid leaves nothing behind for later tests.
        ParamsManager.getInstance().initConfigParams(null, Collections.singletonMap("config", "{}"),
                new HashMap<String, String>());
    }

    @Test
    public void productSectionOverridesGlobalAndFilterDropsInvalidValues() throws Exception {
        // The pid 7 entry is valid and overrides all three asr keys; the pid 8 entry has is_valid
        // 0.
        JSONObject config = new JSONObject()
                .put("sdk_asr_mode", new JSONObject()
                        .put("decoder-server.url", "https://global.example/asr")
                        .put("net_type", 2)
                        .put("vad.endpoint-timeout", 800))
                .put("sdk_wakeup_mode", new JSONObject().put("wakeupbacktime_interval", 99999))
                .put("vocational", new JSONArray()
                        .put(new JSONObject().put("pid", 7).put("is_valid", 1).put("sdk_asr_mode", new JSONObject()
                                .put("decoder-server.url", "ftp://product.example")
                                .put("net_type", 3)
                                .put("vad.endpoint-timeout", 0)))
                        .put(new JSONObject().put("pid", 8).put("is_valid", 0).put("sdk_asr_mode", new JSONObject()
                                .put("net_type", 1))));
        Map<String, String> base = new HashMap<String, String>();
        // Selects pid 7 as the configured product.
        base.put("pid", "7");
        base.put("config", config.toString());
        ParamsManager.getInstance().initConfigParams(null, base, new HashMap<String, String>());

        Map<String, Object> product = ParamsManager.getInstance().getValidAsrParams(7);
        // The product's invalid url leaves the global one; its valid values replace the global ones.
        assertEquals("https://global.example/asr", product.get("decoder-server.url"));
        assertEquals(3, product.get("net_type"));
        // 0 passes the filter for the endpoint timeout and replaces the global 800.
        assertEquals(0, product.get("vad.endpoint-timeout"));
        // An entry that is not valid, or another pid, gets the global section only.
        assertEquals(2, ParamsManager.getInstance().getValidAsrParams(8).get("net_type"));
        // pid 1 has no entry, so it gets the three global asr keys.
        assertEquals(3, ParamsManager.getInstance().getValidAsrParams(1).size());
        // Out of range (1..6240): dropped.
        assertEquals(0, ParamsManager.getInstance().getValidWakeupParams(7).size());
    }
}
