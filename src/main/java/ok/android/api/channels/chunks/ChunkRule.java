/*
 * Base for page size rules; requestNo is the call count below which a rule applies.
 */
package ok.android.api.channels.chunks;

public abstract class ChunkRule {
    public final int requestNo;

    protected ChunkRule(int requestNo) {
        this.requestNo = requestNo;
    }

    public abstract int computeSize(ChunkMetrics metrics);
}
