/*
 * Stand-in for the push SDK's alias tracker: only its callback type is used.
 */
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
