package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush SDK's TagAliasCallback, which can't be had here (no push service).
 * JPushInterface.setAlias / setTags answer through it; the stand-in always answers 0 (success).
 */
public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
