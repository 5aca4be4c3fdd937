/*
 * Shows a non-cancelable dialog with the notification title and content carried in the launching
 * intent, and reports the open to JPush as soon as it is created. The positive button relaunches
 * the app as a fresh task carrying the same extras. The negative button and the back key just
 * close this activity.
 */
package com.pridanex.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.pridanex.AppHelper;

public class NotifyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUI();
    }

    private void initUI() {
        String title = "";
        String content = "";

        if (getIntent() != null) {
            // Expects the intent to carry extras. The JPush message id is reported so the SDK
            // counts this notification as opened.
            Bundle bundle = getIntent().getExtras();
            title = bundle.getString("notify_title");
            content = bundle.getString("notify_content");
            String msgId = bundle.getString("cn.jpush.android.MSG_ID");
            JPushInterface.reportNotificationOpened(NotifyActivity.this, msgId);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content);
        builder.setTitle(title);
        // Non-cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("了解更多", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openApp();
            }
        });
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void openApp() {
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Restarts the app's launcher activity as the root of a new task.
        Intent intent = Intent.makeRestartActivityTask(LaunchIntent.getComponent());
        Bundle bundle = getIntent().getExtras();
        for (String key : bundle.keySet()) {
            try {
                // Each extra is copied as a String; a non-String value fails the cast and is
                // logged and skipped, so only string extras reach the app.
                intent.putExtra(key, (String) bundle.get(key));
            } catch (Exception e) {
                Log.d(AppHelper.appTag, "push notify:" + "Can not put value of key to extra");
            }
        }
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // Back finishes the activity, but the key event still goes on to the default handler.
        return super.onKeyDown(keyCode, event);
    }
}
