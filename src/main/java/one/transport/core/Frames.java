/*
 * Nests holder types that pair a Channel2 reference with a Packets timestamp, a Packets chunk
 * batch, or nothing more.
 */
package one.transport.core;

public class Frames {
  public static class Request extends Packets.Timestamp {
    public Channel2 channel;
    public Ipv4Endpoint cursor;

    public Request(long id) {
      super(id);
    }
  }

  public static class ChannelHolder {
    public Channel2 channel;
  }

  public static class ChannelFrame extends Packets.Chunks {
    public Channel2 channel;
  }
}
