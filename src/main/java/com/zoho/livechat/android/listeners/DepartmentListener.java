/*
 * Callback that receives the list of fetched departments.
 */
package com.zoho.livechat.android.listeners;

import java.util.ArrayList;

import sdk.DepartmentItem;

public interface DepartmentListener {

    void onSuccess(ArrayList<DepartmentItem> departments);
}
