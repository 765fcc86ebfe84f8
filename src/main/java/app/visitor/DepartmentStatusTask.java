/*
 * Fetches department presence for one app over HTTP and merges each department's status and queue
 * sizes into the department list cached as JSON in shared preferences under "android_channel". On
 * HTTP 200 it rewrites that cache, records whether any department is available, refreshes the
 * SDK's departments, reports them to an optional listener, broadcasts "appstatus" and posts an
 * operator-online update to the SDK handler. On any other response code the listener still
 * receives the departments from ChatStatusUtils, and nothing else changes apart from the
 * "DEPARTMENT_API_TIME" timestamp. Exceptions are logged and swallowed, and in that case the
 * listener gets no callback.
 */
package app.visitor;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.listeners.DepartmentListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import streams.StreamUtils;
import common.TimeUtils;
import ui.UiUtils;
import config.ServerConfig;
import json.JsonUtils;
import models.ChatOption;
import app.articles.ArticleCache;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import sdk.ChatSdk;
import sdk.DepartmentItem;

public class DepartmentStatusTask extends Thread {
    private String appId;
    /**
     * When null, run makes no listener call and does not write "DEPARTMENT_API_TIME".
     */
    private DepartmentListener listener = null;
    /**
     * When false, run skips posting the operator-online update, so no
     * OPERATOR_ONLINE/OPERATOR_OFFLINE event is tracked for this fetch.
     */
    private boolean notifyOnline = true;

    public DepartmentStatusTask(String appId){
        this.appId = appId;
    }

    public DepartmentStatusTask(String appId, DepartmentListener listener){
        this.appId = appId;
        this.listener = listener;
    }

    public void setNotifyOnline(boolean notifyOnline) {
        this.notifyOnline = notifyOnline;
    }

    /**
     * Tracks an event and saves the state only when it differs from the cached value or none is
     * cached, so repeated fetches with the same result fire no duplicate event. Example: cached
     * true and isOnline false tracks OPERATOR_OFFLINE and saves false, while cached false and
     * isOnline false does nothing.
     */
    private static void setOperatorOnline(boolean isOnline) {
        try {
            Boolean existState = ArticleCache.getOperatorOnline();
            if(existState == null || isOnline != existState){
                if(isOnline){
                    ChatUtils.trackEvent("OPERATOR_ONLINE", null, null);
                }else {
                    ChatUtils.trackEvent("OPERATOR_OFFLINE", null, null);
                }
                ArticleCache.saveOperatorOnline(isOnline);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void run() {
        try {
            // The positional placeholders put the portal name first and the app id second, giving
            // base + /visitor/v2/<portal>/apps/<appId>/presence.
            String url = ServerConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/apps/%2$s/presence", ChatUtils.getPortalName(), appId);
            final HttpURLConnection conn = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection()));
            // A connect or read timeout of 30 seconds throws into the outer catch, so a slow
            // server ends the task with no listener callback.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");

            // getResponseCode sends the request, and only exactly 200 counts as success; any other
            // code, including other 2xx codes, takes the else branch.
            final int responseCode = conn.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                // These start empty so that, when there are no preferences or no cached channel
                // JSON, the merge builds the list from the response alone.
                Hashtable<String, Object> changedData = new Hashtable<String, Object>();
                SharedPreferences preferences = UiUtils.getPreferences();
                ArrayList<Hashtable<String, Object>> departments = new ArrayList<Hashtable<String, Object>>();
                if(preferences != null) {
                    String changedDept = preferences.getString("android_channel", null);
                    if(changedDept != null) {
                        changedData = (Hashtable<String, Object>) JsonUtils.parse(changedDept);
                        if(changedData != null) {
                            departments = (ArrayList<Hashtable<String, Object>>) changedData.get("departments");
                        }
                    }
                }

                // Set when at least one response department has status "available", ignoring case;
                // departments without a "status" key are neither counted nor merged.
                boolean hasOnlineDept = false;

                final String response = StreamUtils.readString(conn.getInputStream());
                final Hashtable<String, Object> hResponse = (Hashtable<String, Object>) JsonUtils.parse(response);
                if(hResponse != null && hResponse.containsKey("data")){
                    final Hashtable<String, Object> hData = (Hashtable<String, Object>) hResponse.get("data");
                    if(hData.containsKey("departments")){
                        final ArrayList<Hashtable<String, Object>> lDepartments = (ArrayList<Hashtable<String, Object>>) hData.get("departments");
                        if(lDepartments != null){
                            for(int i=0;i<lDepartments.size();i++) {
                                final Hashtable<String, Object> department = lDepartments.get(i);
                                final int currentQueue = ChatUtils.toInt(department.get("current_queue_size"));
                                final int queueSize = ChatUtils.toInt(department.get("queue_size"));

                                if(department.containsKey("status")) {
                                    final String status = ChatUtils.asText(department.get("status"));
                                    if(status.equalsIgnoreCase("available")) {
                                        hasOnlineDept = true;
                                    }

                                    final String deptId = ChatUtils.asText(department.get("id"));
                                    // Matches cached departments by id, ignoring case, and updates
                                    // only the first match. A department missing from the cache is
                                    // added as the response gives it (the chat screen runs this
                                    // task when no departments are known yet).
                                    boolean known = false;
                                    for(int j=0;j<departments.size();j++) {
                                        final Hashtable<String, Object> changedDepartment = departments.get(j);
                                        final String changedDeptId = ChatUtils.asText(changedDepartment.get("id"));
                                        if(deptId.equalsIgnoreCase(changedDeptId)) {
                                            // Only status and the two queue sizes are overwritten,
                                            // so other cached keys of that department survive the
                                            // update.
                                            changedDepartment.put("status", status);
                                            changedDepartment.put("current_queue_size", currentQueue);
                                            changedDepartment.put("queue_size", queueSize);
                                            departments.set(j, changedDepartment);
                                            known = true;
                                            break;
                                        }
                                    }
                                    if(!known) {
                                        departments.add(department);
                                    }
                                }
                            }
                        }
                    }
                }

                // Writing the merged list back into the parsed channel map keeps any other
                // top-level keys of the cached JSON when it is re-serialized.
                changedData.put("departments", departments);

                if(preferences != null) {
                    SharedPreferences.Editor pref = preferences.edit();
                    // "embedstatus" stores whether any department was available; apply commits the
                    // edit in the background.
                    pref.putBoolean("embedstatus", hasOnlineDept);
                    pref.putString("android_channel", JsonUtils.toJson(changedData));
                    pref.apply();
                    // Runs after the preferences edit, so the SDK re-reads departments that
                    // already include this fetch.
                    if(ChatSdk.getInstance() != null) {
                        ChatSdk.getInstance().refreshDepartments();
                    }
                }

                if(listener != null) {
                    // Listener items come from ChatStatusUtils.getDepartments, not from the raw
                    // response; each ChatOption maps to a DepartmentItem of id, name and
                    // availability, and a null or empty result yields an empty list.
                    final ArrayList<DepartmentItem> lDepartmentItems = new ArrayList<DepartmentItem>();
                    final ArrayList<ChatOption> lDepartments = ChatStatusUtils.getDepartments(false, null);
                    if(lDepartments != null && lDepartments.size() > 0) {
                        for(int i=0;i<lDepartments.size();i++) {
                            final ChatOption department = lDepartments.get(i);
                            lDepartmentItems.add(new DepartmentItem(department.getId(), department.getName(), department.isAvailable()));
                        }
                    }
                    if(preferences != null) {
                        SharedPreferences.Editor pref = preferences.edit();
                        // The server-time stamp is written before onSuccess, so the listener
                        // already sees the new fetch time.
                        pref.putLong("DEPARTMENT_API_TIME", TimeUtils.getServerTime());
                        pref.apply();
                    }
                    listener.onSuccess(lDepartmentItems);
                }

                // This local broadcast goes out on every successful fetch, whether or not a
                // listener is set.
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "appstatus");
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);

                try {
                    // hasOnlineDept is reassigned above, so it is not effectively final; copying
                    // it into a final local lets the lambda capture it.
                    final boolean isOnline = hasOnlineDept;
                    if(notifyOnline) {
                        // Posting to the SDK handler runs setOperatorOnline on that handler's
                        // thread instead of this worker thread.
                        ChatSdk.getInstance().getHandler().post(() -> setOperatorOnline(isOnline));
                    }

                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            } else {
                // On a failed status the listener is still told onSuccess with whatever
                // departments ChatStatusUtils returns, so callers cannot tell a failed fetch apart
                // through this callback.
                if(listener != null) {
                    final ArrayList<DepartmentItem> lDepartmentItems = new ArrayList<DepartmentItem>();
                    final ArrayList<ChatOption> lDepartments = ChatStatusUtils.getDepartments(false, null);
                    if(lDepartments != null && lDepartments.size() > 0) {
                        for(int i=0;i<lDepartments.size();i++) {
                            final ChatOption department = lDepartments.get(i);
                            lDepartmentItems.add(new DepartmentItem(department.getId(), department.getName(), department.isAvailable()));
                        }
                    }
                    SharedPreferences preferences = UiUtils.getPreferences();
                    if(preferences != null) {
                        SharedPreferences.Editor pref = preferences.edit();
                        pref.putLong("DEPARTMENT_API_TIME", TimeUtils.getServerTime());
                        pref.apply();
                    }

                    listener.onSuccess(lDepartmentItems);
                }
            }

        } catch (Exception e) {
            // Network, parse and cast failures all end here; the thread finishes without notifying
            // the listener or broadcasting.
            ChatUtils.logException(e);
        }
    }
}
