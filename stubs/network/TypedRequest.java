// Stand-in for the push-channel client library's TypedRequest (the library is not served here): a
// request named by its type, POSTed by network.Request to "pex/<type in lower case>" on the server.
package network;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class TypedRequest extends Request {

    private final RequestType type;

    public TypedRequest(RequestType type, Hashtable<String, Object> params) {
        super(params);
        this.type = type;
    }

    @Override
    String getPath() {
        return "pex/" + type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    String getMethod() {
        return "POST";
    }

    @Override
    Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }
}
