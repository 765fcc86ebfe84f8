package com.zoho.livechat.android.listeners;

import sdk.ClientActionState;

/**
 * Told by a client action's countdown.
 */
public interface LoaderTimerListener {

    void onTick(int millisUntilFinished);

    void onFinish(ClientActionState state);
}
