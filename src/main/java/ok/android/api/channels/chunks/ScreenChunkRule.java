/*
 * Chunk rule that sizes a page from how many item rows fit on the screen, scaled by multiply and
 * padded with addRows extra rows.
 */
package ok.android.api.channels.chunks;

public class ScreenChunkRule extends ChunkRule {

    public final int addRows;
    public final float multiply;

    public ScreenChunkRule(int requestNo, int addRows, float multiply) {
        super(requestNo);
        this.addRows = addRows;
        this.multiply = multiply;
    }

    /**
     * Gives an item count, not a row count. For example, height 1920 and row height 700 give
     * ceil(2.74) = 3 rows; times multiply 2 and span 1 is 6, plus addRows 1 times span 1 gives 7.
     */
    public static int screenRows(float screenHeight, float multiply, int addRows, int spanCount, int rowHeight) {
        return (int) (Math.ceil(screenHeight / rowHeight) * multiply * spanCount+ (addRows*spanCount));
    }

    @Override
    public int computeSize(ChunkMetrics metrics) {
        int spanCount = metrics.getSpanCount();
        int rowHeight = metrics.getItemHeight();
        return screenRows(metrics.getScreenHeight(),multiply,addRows,spanCount,rowHeight);
    }
}
