/*
 * Application class whose startup is entirely inherited from BaseApp.
 */
package com.pridanex.ddschool;

import com.pridanex.BaseApp;

public class App extends BaseApp {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
