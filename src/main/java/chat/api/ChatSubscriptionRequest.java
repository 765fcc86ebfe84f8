/*
 * Sends a chat-subscribe request carrying the given chids string and ignores its outcome. All six
 * listener callbacks are empty, and a PexException from sending is only logged.
 */
package chat.api;

import java.util.Hashtable;

import network.PexException;
import network.Request;
import network.RequestError;
import network.RequestListener;
import network.RequestType;
import network.Response;
import network.TypedRequest;

import app.articles.ChatUtils;

public class ChatSubscriptionRequest implements RequestListener{

    /**
     * chids goes into a Hashtable as given, so a null value throws NullPointerException before any
     * request is built.
     */
    public void  subscribeChats(String chids){

        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        parameters.put("chids", chids);
        TypedRequest request = new TypedRequest(RequestType.CHAT_SUBSCRIBE, parameters);
        request.setListener(this);

        // Only PexException is caught; the request is not retried.
        try {
            ConnectionManager.send(request);
        } catch (PexException e) {
            ChatUtils.log(e+"");
        }
    }

    @Override
    public void onComplete(Response response, boolean success) {

    }

    @Override
    public void onProgress(Response response) {

    }

    @Override
    public void onUpdate(Response response) {

    }

    @Override
    public void onFailure(RequestError error) {

    }

    @Override
    public void onNotSent(Request request) {

    }

    @Override
    public void onTimeout(Request request) {

    }
}
