package com.vivo.push;

/**
 * Stands in for the vivo push SDK callback of PushClient.turnOnPush: the resulting state code
 * (PushClient.CODE_SUCCESS or an error code of PushClient).
 */
public interface IPushActionListener {

    void onStateChanged(int state);
}
