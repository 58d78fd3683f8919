/*
 * Stand-in for the push SDK's tag manager: tags are kept in memory.
 */
package com.umeng.message.tag;

import com.umeng.message.common.inter.ITagManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagManager {
    public final Set<String> tags = new LinkedHashSet<>();

    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }

    public void addTags(TCallBack callBack, String... newTags) {
        tags.addAll(Arrays.asList(newTags));
        callBack.onMessage(true, new ITagManager.Result("ok", tags.size()));
    }
}
