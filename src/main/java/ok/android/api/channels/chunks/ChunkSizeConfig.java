/*
 * Decides how many items each successive page request asks for, using an ordered list of rules. A
 * rule applies while the count of earlier calls is below its requestNo. The rules are parsed from
 * a JSON array setting, falling back to defaultChunks when that array is missing, malformed, empty
 * or out of order.
 */
package ok.android.api.channels.chunks;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.app.pms.PMS;

public final class ChunkSizeConfig {

    /**
     * First call: one screen's worth of rows doubled plus one extra row; every call after that: 20
     * items.
     */
    public static final List<ChunkRule> defaultChunks = Collections.unmodifiableList(
            Arrays.<ChunkRule>asList(new ScreenChunkRule(1,1,2.0f),new ConstChunkRule(2,20)));

    private final ChunkMetrics metrics;
    private final List<ChunkRule> chunks;
    /**
     * Counts calls on this instance only; it is never reset, so each new paging sequence needs a
     * new config.
     */
    private int callCount = 0;

    public ChunkSizeConfig(List<ChunkRule> chunks, ChunkMetrics metrics) {
        this.metrics = metrics;
        this.chunks = chunks;
    }

    // The first rule whose requestNo is above the number of earlier calls applies; after that the last rule.
    public int nextChunkSize() {
        // With the built-in setting (requestNo 1 then 2): call 0 gets the screen rule, call 1 gets
        // 20, and call 2 matches no rule, so it falls through to the last rule and gets 20.
        int n = callCount++;
        for (int i=0;i< chunks.size();i++){
            ChunkRule rule = chunks.get(i);
            if (n < rule.requestNo){
                return rule.computeSize(metrics);
            }
        }
       // Needs a non-empty list; parseChunks never returns one, because isAscending rejects an
       // empty list.
       return chunks.get(chunks.size()-1).computeSize(metrics);
    }

    public static List<ChunkRule> parseChunks(JSONArray rules){
        // With no array, for example when the setting string did not parse, the defaults are used.
        if (rules== null) return defaultChunks;
        ArrayList<ChunkRule> chunks = new ArrayList<>();
        try {
        for (int i=0;i<rules.length();i++){
                JSONObject rule = rules.getJSONObject(i);
                String ruleType = rule.getString("type");
                int requestNo = rule.getInt("requestNo");
                switch (ruleType){
                    case "screen":{
                        int addRows = rule.getInt("addRows");
                        float multiply = (float) rule.getDouble("multiply");
                        chunks.add(new ScreenChunkRule(requestNo,addRows,multiply));
                        break;
                    }
                    case "const":{
                        int constSize = rule.getInt("const");
                        chunks.add(new ConstChunkRule(requestNo,constSize));
                        break;
                    }
                    // An unknown type is raised as a JSONException, so it drops the whole array
                    // just like a missing key or a wrong value type.
                    default:throw new JSONException("unknown cfg type "+ruleType);
                }
            }
        }catch (JSONException ignored){
            return defaultChunks;
        }
        // requestNo must strictly increase; for example, 1 then 1 or 2 then 1 falls back to the
        // defaults.
        if (!isAscending(chunks)) return defaultChunks;
        return chunks;
    }

    private static boolean isAscending(ArrayList<ChunkRule> chunks) {
        if (chunks.isEmpty()) return false;
        for (int i=1;i<chunks.size();i++) {
            ChunkRule cur = chunks.get(i);
            ChunkRule prev = chunks.get(i-1);
            if (cur.requestNo <= prev.requestNo){
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the "video.chunk.size.channels" setting. Its built-in default is one screen of rows
     * with no extra row for the first call, then 20 per page.
     */
    public static ChunkSizeConfig fromSettings(Context ctx){
        PMS pms = PMS.from(ctx);
        String cfgStr = pms.getStringValue("video.chunk.size.channels",
                "[\n"+
                        "  {\n" +
                        "    \"type\": \"screen\",\n" +
                        "    \"addRows\": 0,\n" +
                        "    \"multiply\": 1,\n" +
                        "    \"requestNo\": 1\n" +
                        "  },\n" +
                        "  {\n" +
                        "    \"type\": \"const\",\n" +
                        "    \"const\": 20,    \n" +
                        "    \"requestNo\": 2\n" +
                        "  }\n" +
                        "]");

        JSONArray cfg = null;
        // A string that is not valid JSON leaves cfg null, which parseChunks turns into
        // defaultChunks.
        try {
            cfg = new JSONArray(cfgStr);
        }catch (JSONException ignored){

        }
        List<ChunkRule> rules = parseChunks(cfg);
        return new ChunkSizeConfig(rules,new ViewportMetrics(ctx));
    }
}
