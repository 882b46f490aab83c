/*
 * Indexes a GeoNodes result into two SparseArrays keyed by hashKey. Online nodes go into primary
 * and offline nodes into secondary, both filled once in the constructor, and the source object is
 * kept with them.
 */
package ru.ok.streamer.ui.movies.list;

import android.util.SparseArray;

import java.util.List;

import ru.ok.video.geo.GeoNode;
import ru.ok.video.geo.GeoNodes;

public final class MovieIndex {

    public final SparseArray<GeoNode> primary = new SparseArray<>();
    public final SparseArray<GeoNode> secondary = new SparseArray<>();
    public final GeoNodes source;

    public MovieIndex(GeoNodes source) {
        this.source = source;
        fill(primary, source.onlineNodes);
        fill(secondary, source.offlineNodes);
    }

    private static void fill(SparseArray<GeoNode> primary, List<GeoNode> onlineNodes) {
        for (GeoNode node: onlineNodes) {
            // SparseArray.put replaces an existing entry, so nodes with the same key keep only the
            // last one in list order.
            primary.put(hashKey(node), node);
        }
    }

    public static int hashKey(GeoNode node) {
        // Mixes the bounds hash with the node count, so the same bounds with a different count
        // give a different key. For example, a bounds hash of 10 and a count of 4 give 314.
        return 31 * node.bounds.hashCode() + node.count;
    }
}
