// Stand-in for the push-channel client library's RequestListener (the library is not served here):
// the callbacks a request reports its outcome through.
package network;

public interface RequestListener {

    void onProgress(Response response);

    void onComplete(Response response, boolean success);

    void onNotSent(Request request);

    void onFailure(RequestError error);

    void onTimeout(Request request);

    void onUpdate(Response response);
}
