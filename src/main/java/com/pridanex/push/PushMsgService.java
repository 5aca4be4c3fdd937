/*
 * Extends JPushMessageService without overrides, so the SDK's default handling applies.
 */
package com.pridanex.push;

import cn.jpush.android.service.JPushMessageService;

public class PushMsgService extends JPushMessageService {
}
