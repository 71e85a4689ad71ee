/*
 * Starts the synthesizer in MIX mode with CONFIG_URL pointing at a local config server. It then
 * polls shared preferences until the downloaded configuration appears there and checks that
 * DynamicConfigurationServer's getConfig returns its parsed fields. The synthesizer and the
 * configuration server are singletons, so tearDown clears the URL and releases them.
 */
package com.baidu.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigurationServerTest {

    private final SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
    private ConfigServer server;

    @After
    public void tearDown() {
        // An empty CONFIG_URL keeps later tests from fetching from this server after it stops.
        synthesizer.setParam("CONFIG_URL", "");
        DynamicConfigurationServer.getInstance().release();
        server.stop();
    }

    @Test
    public void initTtsStoresTheServedConfigAndGetConfigReadsIt() throws Exception {
        server = new ConfigServer(0, "{\"connection_reuse_timeout\":120,\"pre_load\":[{\"count\":3,\"time\":20},{\"count\":1,\"time\":5}]}");
        Context context = RuntimeEnvironment.getApplication();
        // Released before initTts so a configuration kept by an earlier test cannot satisfy the
        // checks.
        DynamicConfigurationServer.getInstance().release();
        synthesizer.setContext(context);
        synthesizer.setParam("CONFIG_URL", server.url());
        synthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        synthesizer.setAppId("12345");
        synthesizer.setApiKey("ak", "sk");
        synthesizer.initTts(TtsMode.MIX);

        String stored = null;
        // Up to 100 polls of 100 ms, about 10 seconds, stopping once config_json is stored.
        for (int i = 0; i < 100 && stored == null; i++) {
            Thread.sleep(100);
            stored = SharedPreferencesUtil.getString(context, "AndroidTTS_0", "config_json", null);
        }
        assertNotNull("config_json stored", stored);
        // The stored JSON holds the served object under its "config" key.
        assertEquals(120, new JSONObject(stored).getJSONObject("config").getInt("connection_reuse_timeout"));

        DynamicConfigurationServer.ConfigEntity entity = DynamicConfigurationServer.getInstance().getConfig();
        // The version is not part of the served JSON; it is checked as getConfig reports it.
        assertEquals("1.2.0", entity.getVersion());
        List<DynamicConfigurationServer.ConfigEntity.PreLoadParams> preLoad = entity.getPreLoadParams();
        // The two pre_load entries keep the served order: count 3, time 20 first, then count 1,
        // time 5.
        assertEquals(2, preLoad.size());
        assertEquals(3, preLoad.get(0).getCount());
        assertEquals(20, preLoad.get(0).getTime());
        assertEquals(5, preLoad.get(1).getTime());
    }
}
