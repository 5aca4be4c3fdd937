/*
 * Stand-in for the JPush SDK's JPushLocalNotification (the SDK is not served by Maven Central): the title,
 * content and id of a notification the app posts itself through JPushInterface.addLocalNotification.
 */
package cn.jpush.android.data;

public class JPushLocalNotification {
    private String title;
    private String content;
    private long notificationId;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getNotificationId() {
        return notificationId;
    }
}
