package com.pridanex;

import android.app.Application;

/**
 * The application class the games extend (ddschool.App is the manifest's application). The
 * engine and the plugins set themselves up from the activity, so nothing more is needed here.
 */
public class BaseApp extends Application {
}
