/*
 * Told whether opening an article worked, with a code and message if not.
 */
package com.zoho.livechat.android.listeners;

public interface OpenArticleListener {

    void onSuccess();

    void onFailure(int code, String message);
}
