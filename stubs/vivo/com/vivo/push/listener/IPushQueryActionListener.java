package com.vivo.push.listener;

/**
 * Stands in for the vivo push SDK callback of PushClient.getRegId: the registration id, or an
 * error code of PushClient.
 */
public interface IPushQueryActionListener {

    void onSuccess(String regId);

    void onFail(Integer code);
}
