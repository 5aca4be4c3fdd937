package com.pridanex.iap;

/**
 * The game's payment entry: the activity sets its plugin, and pay results (from
 * WXPayEntryActivity) go through that plugin to the game.
 */
public class DDIAP {
    private static PridaNexIAP iapPlugin;

    public static void setIapPlugin(PridaNexIAP plugin) {
        iapPlugin = plugin;
    }

    /**
     * code 0 is paid, 1 cancelled, 2 failed.
     */
    public static void onPayResult(int code, String msg) {
        iapPlugin.onPayResult(code, msg);
    }
}
