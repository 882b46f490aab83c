package ok.android.api.channels.chunks;

/**
 * Screen height, column count and item height that chunk rules size pages from.
 */
public interface ChunkMetrics {

    int getScreenHeight();

    int getSpanCount();

    int getItemHeight();
}
