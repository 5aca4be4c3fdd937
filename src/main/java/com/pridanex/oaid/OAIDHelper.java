package com.pridanex.oaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bun.miitmdid.core.InfoCode;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.pridanex.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The device's OAID through the MSA device-ID SDK. The SDK needs the certificate issued for this
 * app: it is read from the asset certPath, else downloaded from certUrl. A non-empty OAID is kept
 * in preferences, so later launches have it at once.
 */
public class OAIDHelper implements IIdentifierListener {
    public interface AppIdsUpdater {
        void onIdsValid(String oaid);

        void onCertInited(String cert);
    }

    private static final String PREFS_NAME = "pridanex";
    private static final String KEY_OAID = "oaid";
    private static OAIDHelper instance;

    private String certPath = "";
    private String certUrl = "";
    private String appId = "";
    private volatile String oaid = "";
    private Context context;
    private AppIdsUpdater appIdsUpdater;

    public static synchronized OAIDHelper getInstance() {
        if (instance == null) {
            instance = new OAIDHelper();
        }
        return instance;
    }

    public void setConfig(String certPath, String certUrl, String appId) {
        this.certPath = certPath;
        this.certUrl = certUrl;
        this.appId = appId;
    }

    /**
     * The OAID kept from an earlier run, "" when none; it also becomes getOAID's value.
     */
    public String getCachedOAID(Context ctx) {
        String cached = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_OAID, "");
        if (oaid.isEmpty()) {
            oaid = cached;
        }
        return cached;
    }

    /**
     * "" until the ID service gave an OAID (or one was kept).
     */
    public String getOAID() {
        return oaid;
    }

    /**
     * Reads the certificate (asset certPath, else certUrl) and hands it to onCertInited, "" when
     * neither gives one.
     */
    public void initCert(Context ctx, AppIdsUpdater updater) {
        appIdsUpdater = updater;
        String cert = "";
        if (certPath != null && !certPath.isEmpty()) {
            try {
                cert = readAll(ctx.getAssets().open(certPath));
            } catch (IOException e) {
                Log.d(AppHelper.appTag, "no oaid cert in assets: " + certPath);
            }
        }
        if (cert.isEmpty() && certUrl != null && !certUrl.isEmpty()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(certUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    cert = readAll(connection.getInputStream());
                } else {
                    Log.e(AppHelper.appTag, "oaid cert download for " + appId + " failed: HTTP " + connection.getResponseCode());
                }
            } catch (IOException e) {
                Log.e(AppHelper.appTag, "oaid cert download for " + appId + " failed: " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        updater.onCertInited(cert);
    }

    /**
     * Asks the device's ID service; it always ends in onIdsValid(oaid), with "" when the service
     * gave none.
     */
    public void getDeviceIds(Context ctx, String cert, boolean getOAID, boolean getVAID, boolean getAAID) {
        context = ctx.getApplicationContext();
        if (!MdidSdkHelper.InitCert(ctx, cert)) {
            Log.w(AppHelper.appTag, "oaid cert not accepted");
        }
        int code = MdidSdkHelper.InitSdk(ctx, false, getOAID, getVAID, getAAID, this);
        if (code == InfoCode.INIT_INFO_RESULT_OK || code == InfoCode.INIT_INFO_RESULT_DELAY) {
            // onSupport gives the result
            return;
        }
        Log.w(AppHelper.appTag, "oaid sdk refused: " + code);
        onIdsFound("");
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        String id = supplier != null && supplier.isSupported() ? supplier.getOAID() : null;
        onIdsFound(id == null ? "" : id);
    }

    private void onIdsFound(String id) {
        if (!id.isEmpty()) {
            oaid = id;
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_OAID, id);
            editor.commit();
        }
        appIdsUpdater.onIdsValid(id);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
