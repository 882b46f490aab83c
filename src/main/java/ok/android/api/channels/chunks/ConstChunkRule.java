/*
 * Chunk rule that returns the same configured size whatever the screen metrics are.
 */
package ok.android.api.channels.chunks;

public class ConstChunkRule extends ChunkRule {

    public final int constSize;

    public ConstChunkRule(int requestNo, int constSize) {
        super(requestNo);
        this.constSize = constSize;
    }

    @Override
    public int computeSize(ChunkMetrics metrics) {
        return constSize;
    }
}
