/*
 * Stand-in for the JPush SDK's TagAliasCallback (the SDK is not served by Maven Central): the answer to
 * JPushInterface.setAliasAndTags, a result code (0 when set) with the alias and tags it concerns.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
