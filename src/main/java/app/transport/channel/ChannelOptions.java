/*
 * Holds two flags, reliable and ordered, fixed at construction and read within the package.
 */
package app.transport.channel;

public class ChannelOptions {
    final boolean reliable;
    final boolean ordered;

    public ChannelOptions(
            boolean reliable, boolean ordered) {
        super();
        this.reliable = reliable;
        this.ordered = ordered;
    }
}
