package com.renlemex.android.stdOrganizerLib;

import android.app.Application;

/**
 * The application object. The activities, the database adapter and the voice engine reach the
 * application context through getApplicationContext() and cast it to this class.
 */
public class StdApp extends Application {
}
