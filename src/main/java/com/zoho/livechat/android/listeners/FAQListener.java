/*
 * Receives the fetched articles, or a code and message on failure.
 */
package com.zoho.livechat.android.listeners;

import java.util.ArrayList;

import models.ArticleData;

public interface FAQListener {

    void onSuccess(ArrayList<ArticleData> articles);

    void onFailure(int code, String message);
}
