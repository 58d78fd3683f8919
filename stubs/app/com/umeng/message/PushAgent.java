/*
 * Stand-in for the push SDK's agent (see README: the served SDK can't run here). Registration
 * hands out a random push token on a worker thread, as the SDK does; aliases and tags are kept in
 * memory. No push message ever arrives.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    public final Map<String, String> aliases = new HashMap<>();
    public String resourcePackageName;
    public int displayNotificationNumber, playSound, playLights, playVibrate, appStarts;
    private final TagManager tagManager = new TagManager();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void onAppStart() {
        appStarts++;
    }

    public void setResourcePackageName(String name) {
        resourcePackageName = name;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public void setNotificationPlaySound(int mode) {
        playSound = mode;
    }

    public void setNotificationPlayLights(int mode) {
        playLights = mode;
    }

    public void setNotificationPlayVibrate(int mode) {
        playVibrate = mode;
    }

    public void register(final IUmengRegisterCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(UUID.randomUUID().toString().replace("-", ""));
            }
        }).start();
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        synchronized (aliases) {
            aliases.put(type, alias);
        }
        callBack.onMessage(true, "alias:" + alias);
    }

    public TagManager getTagManager() {
        return tagManager;
    }
}
