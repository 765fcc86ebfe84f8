/*
 * Fetches the visitor configuration for one visitor and session and caches the opening form it
 * contains. The response is a JSON array whose first element's "objString" map holds the form. An
 * empty form is cached only as a flag. Otherwise blank fields get localized hint text as their
 * value, and the form is cached as a whole or, for type "conversation", as its last field alone.
 * The callback is posted to the SDK handler only after an HTTP 200 has been parsed, so set it
 * before starting.
 */
package app.visitor;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import streams.StreamUtils;
import config.ServerConfig;
import json.JsonUtils;
import models.Agent;
import models.FormField;
import app.articles.ArticleCache;
import app.articles.ChatUtils;
import sdk.ChatSdk;
import sdk.StringRes;

public class VisitorConfigTask extends Thread {
    public interface ConfigCallback {
        void onComplete();
    }

    private String visitorId;
    private String sessionId;
    /**
     * The callback is read when the posted runnable runs, not when the thread starts.
     */
    private ConfigCallback callback;

    public VisitorConfigTask(String visitorId, String sessionId) {
        this.visitorId = visitorId;
        this.sessionId = sessionId;
    }

    /**
     * When either id is null nothing happens and the thread stays unstarted, so no callback fires;
     * a second start on the same thread throws IllegalThreadStateException.
     */
    public void startIfReady() {
        if (visitorId != null && sessionId != null) {
            // Both IDs available — proceed immediately
            start();
        }
    }

    @Override
    public void run() {
        String endPoint = "fetchvisitorconfigurations.ls";

        String dataUrl = ServerConfig.getBaseUrl() + "/" + ChatUtils.getPortalName() + "/" + endPoint;
        // Both ids are concatenated as they are, without URL encoding, into the "avuid" and "lsid"
        // query parameters.
        dataUrl += "?avuid=" + visitorId + "&lsid=" + sessionId;

        // "clear_context=true" is added only when ChatUtils.hasContext() reports false.
        if(!ChatUtils.hasContext())
            dataUrl += "&clear_context=true";

        ChatUtils.log("Form: API url: " + dataUrl);

        try {
        // No request method is set, so the connection uses HttpURLConnection's default GET.
        final HttpURLConnection conn = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(dataUrl).openConnection()));
                conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);

            final int responseCode = conn.getResponseCode();
            ChatUtils.log("Form: API resp code: " + responseCode);
            // Any status other than 200 skips parsing, caching and the callback.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                    final String response = StreamUtils.readString(conn.getInputStream());
                    ChatUtils.log("Form: API resp: " + response);
                    final ArrayList<Hashtable<String, Object>> listArray = (ArrayList<Hashtable<String, Object>>) JsonUtils.parse(response);
                    final Hashtable<String, Object> mainData = (Hashtable<String, Object>) listArray.get(0).get("objString");
                    final Hashtable<String, Object> fieldHash = (Hashtable<String, Object>) mainData.get("form");
                    // Only a present but empty form map sets the empty flag; a missing form goes
                    // to the else branch like a non-empty one.
                    if(fieldHash != null && fieldHash.isEmpty()) {
                        ArticleCache.saveFormEmpty(true);
                    } else {
                        ArticleCache.saveFormEmpty(false);
                        final Agent openingForm = new Agent(fieldHash);
                        ArrayList<FormField> lField = openingForm.getFields();
                        for(FormField formField: lField) {
                            // Only fields that have an input and whose trimmed value is empty are
                            // changed, so values already filled in are kept.
                            if(formField.getInput() != null && formField.getValue().trim().length() == 0) {
                                //Hint for each field
                                String hint = "";
                                // The field type picks one of four string resources; any other
                                // type leaves the hint empty, and a field with only a label gets
                                // DEFAULT_NAME.
                                if(formField.getInput().getField() != null){
                                    String name = formField.getInput().getField().getType();
                                    if(name.equalsIgnoreCase("visitor_name")) {
                                        hint = ChatSdk.getInstance().getContext().getString(StringRes.VISITOR_NAME);
                                    } else if(name.equalsIgnoreCase("visitor_email")) {
                                        hint = ChatSdk.getInstance().getContext().getString(StringRes.VISITOR_EMAIL);
                                    } else if(name.equalsIgnoreCase("visitor_phone")) {
                                        hint = ChatSdk.getInstance().getContext().getString(StringRes.VISITOR_PHONE);
                                    } else if(name.equalsIgnoreCase("campaign")) {
                                        hint = ChatSdk.getInstance().getContext().getString(StringRes.CAMPAIGN);
                                    }
                                } else if(formField.getInput().getLabel() != null){
                                    hint = ChatSdk.getInstance().getContext().getString(StringRes.DEFAULT_NAME);
                                }
                                formField.setValue(hint);
                            }
                        }

                        // Example: for a "conversation" form with fields name, email and question,
                        // only question is cached through setFormField.
                        if(openingForm.getType().equalsIgnoreCase("conversation")) {
                            ArticleCache.setFormField(lField.get(lField.size() - 1));
                        } else {
                        ArticleCache.saveForm(openingForm);
                        }
                    }
                    // onComplete runs on the SDK handler's thread, and a null callback is skipped
                    // at that point.
                    ChatSdk.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                }

        } catch (final Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Set this before calling startIfReady, because the callback is read only once the fetch
     * finishes.
     */
    public void setCallback(ConfigCallback callback) {
        this.callback = callback;
    }
}
