// Stand-in for the push-channel client library's WmsEventException (the library is not served here).
// Thrown by network.HttpRequest.addHeader for a header without a name.
package wms;

public class WmsEventException extends Exception {

    public WmsEventException(String message) {
        super(message);
    }
}
