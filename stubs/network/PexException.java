// Stand-in for the push-channel client library's PexException (the library is not served here).
// Thrown by chat.api.ConnectionManager.send when the channel is not connected.
package network;

public class PexException extends Exception {

    public PexException(String message) {
        super(message);
    }
}
