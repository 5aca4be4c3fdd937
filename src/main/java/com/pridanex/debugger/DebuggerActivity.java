/*
 * Screen for editing the debugger connection settings: a websocket URL and three ports, stored in
 * debug.cfg in the app's files directory. onCreate reads that file through getStringFromFile,
 * which joins its lines with commas. It then splits the result and lets each non-empty field
 * replace its default before filling the four text boxes. Save writes the boxes back one value per
 * line and Delete removes the file. The two other buttons quit the app or close this screen.
 * onResume stretches the dialog body to the display size.
 */
package com.pridanex.debugger;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pridanex.AppHelper;
import com.pridanex.base.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DebuggerActivity extends AppCompatActivity {

    public static final String LOG_FLAG = "DebuggerActivity";

    /**
     * These defaults are shown unless the matching field of debug.cfg is non-empty.
     */
    protected String debugUrl = "ws://192.168.";
    protected String cmdPort = "9527";
    protected String logPort = "9528";
    protected String filePort = "9529";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debugger);

        final EditText urlTxt = findViewById(R.id.debugUrlTxt);
        final EditText cmdTxt = findViewById(R.id.debugCmdPortTxt);
        final EditText logTxt = findViewById(R.id.debugLogPortTxt);
        final EditText fileTxt = findViewById(R.id.debugFilePortTxt);

        Button saveBtn = findViewById(R.id.debug_save_btn);
        Button deleteBtn = findViewById(R.id.debug_delete_btn);
        Button quitBtn = findViewById(R.id.debug_quit_btn);
        Button exitBtn = findViewById(R.id.debug_exit_settings_btn);

        final String configPath = getFilesDir() + "/debug.cfg";
        String config = "";
        // getStringFromFile catches its own errors, so a missing file yields "" here. Splitting ""
        // gives one empty field, and every default stays.
        try {
            config = getStringFromFile(configPath);
        } catch (Exception e) {
        }
        // Example: lines "u", "9000", "" and "9100" are read as "u,9000,,9100,". split drops the
        // trailing empty string, which gives four fields, and the empty third field keeps logPort
        // at its default. The length checks cover files with fewer lines. A comma typed inside a
        // value would shift every later field.
        String[] arrConfigs = config.split("\\,");

        String url = arrConfigs[0];
        if (url != null && !url.equals("")) {
            debugUrl = arrConfigs[0];
        }

        if (arrConfigs.length >= 2) {
            String strCmdPort = arrConfigs[1];
            if (strCmdPort != null && !strCmdPort.equals("")) {
                cmdPort = arrConfigs[1];
            }
        }

        if (arrConfigs.length >= 3) {
            String strLogPort = arrConfigs[2];
            if (strLogPort != null && !strLogPort.equals("")) {
                logPort = arrConfigs[2];
            }
        }

        if (arrConfigs.length >= 4) {
            String strFilePort = arrConfigs[3];
            if (strFilePort != null && !strFilePort.equals("")) {
                filePort = arrConfigs[3];
            }
        }
        urlTxt.setText(debugUrl);
        cmdTxt.setText(cmdPort);
        logTxt.setText(logPort);
        fileTxt.setText(filePort);

        saveBtn.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 // One value per line, so that the reader can turn each line back into one
                 // comma-ended field.
                 String strs = urlTxt.getText() + "\n" + cmdTxt.getText() + "\n" + logTxt.getText() + "\n" + fileTxt.getText();

                 File file = new File(configPath);
                 FileOutputStream fos = null;
                 boolean written = false;
                 try {
                     fos = new FileOutputStream(file);
                     fos.write(strs.getBytes());
                     written = true;
                 }
                 catch (Exception e) {
                     Log.e(LOG_FLAG, "write debugger settings error:");
                     e.printStackTrace();
                     AppHelper.toast("Can't write settings:"+e.getMessage(), true);
                 }
                 // Close is tried whether or not the write worked. A close failure returns before
                 // the success toast, and a failed write returns after its own error toast.
                 try {
                     if (fos != null) {
                         fos.close();
                     }
                 } catch (IOException e) {
                     e.printStackTrace();
                     AppHelper.toast("Can't close write steam:"+e.getMessage(), true);
                     return;
                 }
                 if (!written) {
                     return;
                 }
                 AppHelper.toast("Write settings success,please restart app:", true);
             }
         }
        );
        deleteBtn.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 File file = new File(configPath);
                 // With no file there is nothing to delete, and only a notice is shown.
                 if(!file.exists()) {
                     AppHelper.toast("No file need be clear.", true);
                     return;
                 }
                 try {
                     file.delete();
                 } catch (Exception e) {
                     e.printStackTrace();
                     AppHelper.toast("Can't delete file:"+e.getMessage(), true);
                     return;
                 }
                 AppHelper.toast("Clear settings success,please restart app:", true);
             }
        });
        // Quit leaves the whole app through AppHelper, while the exit button below only closes
        // this screen.
        quitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppHelper.exitApp();
            }
        });
        exitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the file as UTF-8 one line at a time and appends each line plus a comma, so N lines
     * give N comma-ended fields. Any error, such as a missing file, is printed and not rethrown.
     * The text read so far is returned, which is "" if nothing was read.
     */
    public String getStringFromFile (final String filePath) {
        File fl = new File(filePath);
        final StringBuilder ret = new StringBuilder();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(fl), "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = "";
            while (line != null){
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                ret.append(line + ",");
            }
            reader.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog body's layout params are set to the full display width and height in pixels.
        WindowManager wMgr = getWindowManager();
        Point size = new Point();
        wMgr.getDefaultDisplay().getSize(size);
        ViewGroup.LayoutParams params = findViewById(R.id.dialog_body).getLayoutParams();
        params.width = size.x;
        params.height = size.y;
    }
}
