/*
 * Sends HTTP-style requests through a TransportClient.StreamRequest as one byte array. The array
 * holds a varint-counted key/value table of #SCHEMA, #HOST, #METHOD and #URI plus the headers, a
 * varint-length body, and parts each marked by byte 1, ending with 0. The reply stream holds a
 * varint-length StringTable of headers, with the status under #CODE, and then a varint-length
 * body. Response reads the header table at once and exposes the body as a stream capped at that
 * length. Closing the body or the Response closes the underlying stream.
 */
package one.transport.http;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import one.transport.core.CallOptions;
import one.transport.core.TransportClient;
import one.transport.table.KeyValueWriter;
import one.transport.table.StringTable;
import one.transport.util.ChunkedDataOutput;
import one.transport.util.VarInt;

public class HttpClient {

    private final TransportClient.StreamRequest transport;

    public HttpClient(TransportClient.StreamRequest transport) {
        this.transport = transport;
    }

    public RequestBuilder newRequest() {
        return new RequestBuilder();
    }

    /**
     * Setters return the builder for chaining. method defaults to GET and body to empty, while
     * scheme, host and uri stay null until set.
     */
    public class RequestBuilder {

        private final KeyValueWriter headers = new KeyValueWriter();
        private final List<Part> parts = new ArrayList<>();

        private String scheme;
        private String host;
        private String method = "GET";
        private String uri;
        private byte[] body = new byte[0];

        private RequestBuilder() {
        }

        public RequestBuilder setScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public RequestBuilder setHost(String host) {
            this.host = host;
            return this;
        }

        public RequestBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        public RequestBuilder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public RequestBuilder setBody(byte[] body) {
            // Null becomes an empty array so execute can always write a length.
            this.body = body == null ? new byte[0] : body;
            return this;
        }

        public RequestBuilder setUrl(String url) {
            int schemeSeparatorIdx = url.indexOf("://");
            int hostSeparatorIdx = schemeSeparatorIdx + 3;
            int uriSeparatorIdx = url.indexOf('/', hostSeparatorIdx);
            // A URL with no path after the host asks for the root, "/".
            if (uriSeparatorIdx < 0) {
                url += '/';
                uriSeparatorIdx = url.length() - 1;
            }
            setScheme(url.substring(0, schemeSeparatorIdx));
            setHost(url.substring(hostSeparatorIdx, uriSeparatorIdx));
            setUri(url.substring(uriSeparatorIdx));
            return this;
        }

        /**
         * Headers wait in their own writer and are merged into the request table by execute.
         */
        public RequestBuilder addHeader(String name, String value) {
            headers.putString(name, value);
            return this;
        }

        /**
         * The whole request is built in memory before anything is sent, and timeouts go unchanged
         * to the transport.
         */
        public Response execute(CallOptions timeouts) throws IOException {
            ChunkedDataOutput requestStream = new ChunkedDataOutput();
            KeyValueWriter mapWriter = new KeyValueWriter();

            mapWriter.putString("#SCHEMA", scheme);
            mapWriter.putString("#HOST", host);
            mapWriter.putString("#METHOD", method);
            mapWriter.putString("#URI", uri);
            // The request headers follow the four pseudo-headers in the same table.
            mapWriter.putAll(headers);

            // The entry count is written first so the receiver knows where the table ends.
            VarInt.writeVarInt(mapWriter.size(), requestStream);
            mapWriter.writeTo(requestStream);

            VarInt.writeVarInt(body.length, requestStream);
            requestStream.write(body);

            for (Part part : parts) {
                requestStream.write(1);
                // The same writer is reused for each part's table, so it must be reset first.
                mapWriter.reset();
                mapWriter.putString("#NAME", part.name);
                mapWriter.putString("#FILENAME", part.fileName);

                VarInt.writeVarInt(mapWriter.size(), requestStream);
                mapWriter.writeTo(requestStream);

                VarInt.writeVarInt(part.data.length, requestStream);
                requestStream.write(part.data);
            }
            // A 0 byte where a part marker would be ends the part list.
            requestStream.write(0);

            InputStream responseStream;
            try {
                responseStream = transport.stream(requestStream.toByteArray(), timeouts);
                DataInputStream dataInputStream = new DataInputStream(responseStream);
                // If reading the header table or the body length fails, the stream is closed
                // before rethrowing, because no Response will own it.
                try {
                    return new Response(dataInputStream);
                } catch (Exception e) {
                    try {
                        responseStream.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                    throw e;
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        public class Part {
            private String name;
            private String fileName;
            private byte[] data;
        }
    }

    /**
     * Owns the reply stream. The header table and body length are read in the constructor, and the
     * body bytes are read lazily from the same stream.
     */
    public class Response implements Closeable {
        private final DataInputStream input;
        private final StringTable headers;
        private final BodyStream body;

        private Response(DataInputStream input) throws IOException {
            this.input = input;
            this.headers = readHeaders();
            this.body = new BodyStream();
        }

        private StringTable readHeaders() throws IOException {
            int length = VarInt.readVarInt(input);
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            return StringTable.parse(bytes);
        }

        public int getStatus() {
            // Returns 0 when the reply has no #CODE entry.
            return headers.getIntOr("#CODE", 0);
        }

        public List<Header> getHeaders() {
            List<Header> result = new ArrayList<>();
            for (int i = 0; i < headers.size(); i++) {
                String name = headers.keyAt(i);
                // Names starting with "#" are transport fields such as #CODE, not headers.
                if (name.startsWith("#")) {
                    continue;
                }
                String value = headers.getValueAt(i);
                result.add(new Header(name, value));
            }
            return result;
        }

        public BodyStream getBody() throws IOException {
            return body;
        }

        @Override
        public void close() {
            try {
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }

        /**
         * Limits reads to the announced body length. position counts the bytes consumed, and once
         * it reaches length reads return -1 without touching the stream. The stream ending earlier
         * raises IOException.
         */
        public class BodyStream extends InputStream {
            private int position = 0;
            private final int length;

            private BodyStream() throws IOException {
                this.length = VarInt.readVarInt(input);
            }

            @Override
            public int read() throws IOException {
                if (position < length) {
                    int result = input.read();
                    if (result < 0) {
                        throw new IOException("unexpected eos");
                    }
                    position++;
                    return result;
                } else {
                    return -1;
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int remain = length - position;
                if (remain > 0) {
                    // The request is capped at what remains. With length 10, position 6 and len 8,
                    // at most 4 bytes are requested.
                    int canReadCount = Math.min(len, remain);
                    int result = input.read(b, off, canReadCount);
                    if (result < 0) {
                        throw new IOException("unexpected eos");
                    }
                    position += result;
                    return result;
                } else {
                    return -1;
                }
            }
            
            @Override
            public void close() { 
                Response.this.close();
            }
        } 
    }
}
