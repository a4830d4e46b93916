// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/**
 * Application class named in the manifest: opens the database for the models.
 */
public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
