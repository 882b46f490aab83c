/*
 * Reads a gzip-compressed UTF-8 text config. "host " lines become Servers, "arg " lines become
 * sorted args, and other lines are ignored. The method returns null when gunzip yields null or
 * when any step throws, so one malformed host line rejects the whole config.
 */
package one.transport.balancer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import one.transport.util.GzipUtil;
import one.transport.c.m.f.Utf8Codec;
import one.transport.c.m.e.Strings;

public final class ServerConfig {
    public final List<Server> servers;
    public final List<String> args;

    private ServerConfig(List<Server> servers, List<String> args) {
        this.servers = Collections.unmodifiableList(servers);
        this.args = Collections.unmodifiableList(args);
    }

    public static ServerConfig parse(byte[] bytes) {
        byte[] config = GzipUtil.gunzip(bytes);
        if (config == null) {
            return null;
        }
        List<Server> servers = new ArrayList<>();
        List<String> args = new ArrayList<>();
        try {
            String text = Utf8Codec.decodeAll(config);

            int offset = 0;
            do {
                int item_offset = text.indexOf('\n', offset);
                // Only newline-terminated lines are read, and text after the last newline is
                // dropped.
                if (item_offset < 0) {
                    break;
                }
                // The post-increment moves past the newline, so the next line starts after it.
                String line = text.substring(offset, item_offset++);
                String value;
                value = Strings.stripPrefix("host ", line);
                if (value != null) {
                    Server server = Server.parse(value);
                    servers.add(server);
                } else {
                    value = Strings.stripPrefix("arg ", line);
                    if (value != null) {
                        args.add(value);
                    }
                }
                offset = item_offset;
            } while (true);
        } catch (Exception e) {
            return null;
        }
        // Sorting makes args independent of their order in the file.
        Collections.sort(args);
        return new ServerConfig(servers, args);
    }
}
