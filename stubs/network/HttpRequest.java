// Stand-in for the push-channel client library's HttpRequest (the library is not served here): a
// request to a path of the server, sent by network.Request as GET (params in the query) or POST
// (params as a form body). The service name travels as the X-Pex-Service header.
package network;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import wms.WmsEventException;

public class HttpRequest extends Request {

    private final String path;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String method = "GET";

    public HttpRequest(String service, String path, Hashtable<String, Object> params) {
        super(params);
        this.path = path;
        headers.put("X-Pex-Service", String.valueOf(service));
    }

    /** A header with a null value is left out; one without a name is refused. */
    public void addHeader(String name, String value) throws WmsEventException {
        if (name == null || name.trim().isEmpty()) {
            throw new WmsEventException("header without a name");
        }
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    String getPath() {
        return path;
    }

    @Override
    String getMethod() {
        return method;
    }

    @Override
    Map<String, String> getHeaders() {
        return headers;
    }
}
