package com.zoho.livechat.android.listeners;

/**
 * Given to the host's custom action handler; the host tells through it how the action ended.
 */
public interface SalesIQCustomActionListener {

    void onSuccess();

    void onSuccess(String message);

    void onFailure();

    void onFailure(String message);
}
