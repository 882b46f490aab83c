/*
 * Checks ChunkSizeConfig, which gives the item count for each successive channel-list request:
 * parseChunks turns a JSON rule array into rules keyed by request number, and each nextChunkSize
 * call advances to the next request. Malformed arrays return the shared defaultChunks object
 * itself. fromSettings builds a config from the app's settings and the device screen.
 */
package ok.android.api.channels.chunks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Page sizes of the channel lists: rules from the settings, each for its request, with the built-in rules as fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChunkSizeConfigTest {

    /**
     * Fixed metrics of a 1920 px screen, one column and 750 px rows, so screen rules give the same
     * result on any host.
     */
    private static final ChunkMetrics SCREEN = new ChunkMetrics() {
        @Override
        public int getScreenHeight() {
            return 1920;
        }

        @Override
        public int getSpanCount() {
            return 1;
        }

        @Override
        public int getItemHeight() {
            return 750;
        }
    };

    @Test
    public void eachRequestTakesItsRuleThenTheLastOne() throws Exception {
        ChunkSizeConfig config = new ChunkSizeConfig(ChunkSizeConfig.parseChunks(new JSONArray(
                "[{\"type\":\"screen\",\"requestNo\":1,\"addRows\":1,\"multiply\":2},{\"type\":\"const\",\"requestNo\":3,\"const\":20}]")), SCREEN);
        // ceil(1920 / 750) rows doubled, plus one
        assertEquals(7, config.nextChunkSize());
        // The second call already yields the const rule's 20, though that rule names request 3,
        // and the later calls keep returning it.
        assertEquals(20, config.nextChunkSize());
        assertEquals(20, config.nextChunkSize());
        assertEquals(20, config.nextChunkSize());
    }

    @Test
    public void malformedRulesFallBackToTheBuiltInOnes() throws Exception {
        // Null, an empty array, an unknown type and two rules for the same request each return the
        // very same defaults instance, as assertSame requires.
        assertSame(ChunkSizeConfig.defaultChunks, ChunkSizeConfig.parseChunks(null));
        assertSame(ChunkSizeConfig.defaultChunks, ChunkSizeConfig.parseChunks(new JSONArray("[]")));
        assertSame(ChunkSizeConfig.defaultChunks, ChunkSizeConfig.parseChunks(new JSONArray("[{\"type\":\"grid\",\"requestNo\":1}]")));
        assertSame(ChunkSizeConfig.defaultChunks, ChunkSizeConfig.parseChunks(new JSONArray(
                "[{\"type\":\"const\",\"requestNo\":2,\"const\":5},{\"type\":\"const\",\"requestNo\":2,\"const\":9}]")));
    }

    /**
     * xhdpi doubles dp to pixels, so the 640 dp height becomes the 1280 px the rule fills.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFirstPageOfTheDeviceFillsItsScreen() {
        // the settings' default rule: the first page is one screen, ceil(1280 px / a 250 dp row of 500 px) rows, then 20
        ChunkSizeConfig config = ChunkSizeConfig.fromSettings(RuntimeEnvironment.getApplication());
        // 1280 / 500 is 2.56, rounded up to 3 rows.
        assertEquals(3, config.nextChunkSize());
        assertEquals(20, config.nextChunkSize());
    }
}
