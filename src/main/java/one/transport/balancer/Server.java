/*
 * Parses one space-separated host description into an immutable Server. The first token is the
 * name, and later tokens are "udp:", "tcp:", "status:", "weight:" or "cdn:" items that fill a
 * Builder. Unknown tokens are ignored, and a repeated key overrides the earlier one. Bad ports or
 * weights throw.
 */
package one.transport.balancer;

import one.transport.c.m.e.Strings;

public final class Server {
    public final String    name;
    public final int       udpPort;
    public final int       tcpPort;
    public final ServerStatus status;
    public final int       weight;
    public final String[]  cdns;

    private Server(Builder builder) {
        name = builder.name;
        udpPort = builder.udpPort;
        tcpPort = builder.tcpPort;
        status = builder.status;
        weight = builder.weight;
        cdns = builder.cdns;
    }

    public static Server parse(String string) {
        Builder builder = new Builder();
        String s = string;
        int offset = 0;
        int item_offset;
        do {
            // Tokens run up to the next space or the end of the string. "a udp:53" yields "a" and
            // then "udp:53".
            item_offset = s.indexOf(' ', offset);
            if (item_offset < 0) {
                item_offset = s.length();
            }
            String item = s.substring(offset, item_offset);
            // The first token becomes the name whatever it contains, even if it looks like a
            // key:value item.
            if (builder.name == null) {
                builder.name = item;
            } else {
                String value;
                value = Strings.stripPrefix("udp:", item);
                if (value != null) {
                    builder.udpPort = parsePort(value);
                } else {
                    value = Strings.stripPrefix("tcp:", item);
                    if (value != null) {
                        builder.tcpPort = parsePort(value);
                    } else {
                        value = Strings.stripPrefix("status:", item);
                        if (value != null) {
                            // A status name that matches no constant leaves status null instead of
                            // failing.
                            builder.status = ServerStatus.fromName(value);
                        } else {
                            value = Strings.stripPrefix("weight:", item);
                            if (value != null) {
                                // A non-numeric weight throws NumberFormatException and a negative
                                // one throws IllegalArgumentException. Zero is accepted, and
                                // Balancer then skips the server.
                                int weight = Integer.parseInt(value);
                                if (weight < 0) {
                                    throw new IllegalArgumentException();
                                }
                                builder.weight = weight;
                            } else {
                                value = Strings.stripPrefix("cdn:", item);
                                if (value != null) {
                                    builder.cdns = Strings.split(value, ',');
                                }
                            }
                        }
                    }
                }
            }

            // Skips the separating space. The loop stops once the token just read ended at the end
            // of the string.
            offset = item_offset + 1;
        } while (item_offset != s.length());
        return new Server(builder);
    }

    /**
     * Accepts only ports in 1..65535 and throws for anything else.
     */
    private static int parsePort(String string) {
        int port = Integer.parseInt(string);
        if (port <= 0 || port > 0xFFFF) {
            throw new IllegalArgumentException();
        }
        return port;
    }

    /**
     * Missing items keep these defaults: ports -1, weight 1000, and null status and CDNs.
     */
    public static class Builder {
        public String name;
        public ServerStatus status;
        public int udpPort = -1;
        public int tcpPort = -1;
        public int weight = 1000;
        public String[] cdns = null;
    }
}
