package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

import ru.ok.request.ParamsRequest;

/** settings.get as PMS sends it: all keys and a marker, then only what changed since the marker. */
public class SettingsApiTest extends ApiStubTestBase {

    private static JSONObject settings(String marker) throws Exception {
        return call(anonymous(), new ParamsRequest("settings.get").addParam("version", "1").addParam("marker", marker)
                .addParam("keys", "*")).getJsonObject();
    }

    @Test
    public void fullSettingsThenNoDiffSinceTheirMarker() throws Exception {
        JSONObject all = settings("0");
        assertEquals("true", all.getString("search.videos.enabled"));
        JSONObject diff = settings(all.getString("settings.get.marker"));
        assertFalse(diff.has("search.videos.enabled"));
        assertEquals(all.getString("settings.get.marker"), diff.getString("settings.get.marker"));
    }
}
