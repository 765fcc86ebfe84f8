// Stand-in for the push-channel client library's RequestType (the library is not served here):
// the kinds of typed requests the SDK sends.
package network;

public enum RequestType {
    CHAT_SUBSCRIBE
}
