/*
 * Turns an API method name and its parameters into an HttpRequest without sending it; execute only
 * builds the request. buildRequest copies the inherited parameter list and picks POST or GET from
 * the inherited transport. A POST puts postable parameters into a form-encoded body and the rest
 * on the query string, while a GET puts every parameter on the query string. Both set the
 * User-Agent given at construction and pass the tag to the request.
 */
package ok.android.api;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.ok.android.http.HttpRequest;
import ru.ok.api.BaseApiRequest;
import ru.ok.api.RequestParam;
import ru.ok.api.Session;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.params.transport.ApiTransport;

public class PaymentApiRequest extends BaseApiRequest<HttpRequest> {
    final String userAgent;
    final String tag;

    public PaymentApiRequest(Session session,
                             ApiTransport transport, String userAgent,
                             String methodName, String tag) {
        super(session, methodName, transport);
        this.userAgent = userAgent;
        this.tag = tag;
    }

    @Override
    public HttpRequest execute() throws IOException, RequestException {
        return buildRequest();
    }

    public HttpRequest buildRequest() throws IOException, RequestException {
        // Works on a copy of the inherited list, so the builders iterate over a snapshot.
        List<RequestParam> params = new LinkedList<>(this.params);
        if (transport == ApiTransport.POST) {
            return buildPostRequest(baseUrl, params);
        } else {
            return buildGetRequest(baseUrl, params);
        }
    }

    private HttpRequest buildPostRequest(String baseUrl, List<RequestParam> params)
            throws IOException, RequestException {
        // The base URI is the session's api endpoint, and the method name is appended as an already
        // encoded path.
        Uri.Builder b = Uri.parse(baseUrl).buildUpon();
        b = b.appendEncodedPath(methodName);
        List<RequestParam> post = new ArrayList<>();
        for (RequestParam rp : params) {
            // A parameter whose isCanPost is false still goes on the URL in a POST. The others are
            // collected for the body in their original order.
            if (rp.isCanPost()) {
                post.add(rp);
            } else {
                b.appendQueryParameter(rp.getName(), rp.getValue());
            }
        }
        final Uri uri = b.build();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // The first flag suppresses the separator before the first pair, so parameters a=1 and b=2
        // are written as a=1&b=2.
        boolean first = true;
        RequestException ex;
        for (RequestParam p : post) {
            if (first) {
                first = false;
            } else {
                d.writeBytes("&");
            }
            d.writeBytes(URLEncoder.encode(p.getName(), "UTF-8"));
            d.writeBytes("=");
            // A string value is URL-encoded as UTF-8, so a space becomes +. A parameter without a
            // string value must have a valueWriter, which writes its bytes straight into the body
            // after the = without passing through URLEncoder.
            if (p.getValue() != null) {
                d.writeBytes(URLEncoder.encode(p.getValue(), "UTF-8"));
            } else {
                if (p.valueWriter == null) {
                    // With neither a value nor a writer, the error goes to the reporter in
                    // ApiConfig.instance and is then thrown.
                    ex = new RequestException("strange param " + p.getName(), new Exception());
                    ApiConfig.instance.reporter.report(ex);
                    throw ex;
                }
                p.valueWriter.write(d);
            }
        }
        d.flush();
        // The stream is flushed and closed before the bytes are taken, so the array holds the
        // whole body.
        d.close();
        byte[] data = bo.toByteArray();
        final String uriStr = uri.toString();
        HttpRequest req = new HttpRequest(uriStr, "POST", data, tag, false);
        // This header matches the name=value&name=value body built above.
        req.headers.put("Content-Type", "application/x-www-form-urlencoded");
        req.headers.put("User-Agent", userAgent);
        return req;
    }

    private HttpRequest buildGetRequest(String baseUrl, List<RequestParam> params) {
        Uri.Builder b = Uri.parse(baseUrl).buildUpon();
        b = b.appendEncodedPath(methodName);
        for (RequestParam rp : params) {
            b.appendQueryParameter(rp.getName(), rp.getValue());
        }
        final Uri url = b.build();
        final String uriStr = url.toString();
        HttpRequest req = new HttpRequest(uriStr, "GET", null, tag, false);
        // A GET carries no body (the data is null), so the length is declared as zero.
        req.headers.put("Content-Length", "0");
        req.headers.put("User-Agent", userAgent);
        return req;
    }

}
