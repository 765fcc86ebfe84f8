// Stand-in for the push-channel client library's RequestError (the library is not served here):
// the HTTP status (0 when none arrived) and the text the server answered with instead of a reply.
package network;

public class RequestError {

    private final int code;
    private final String message;

    public RequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
