package cn.jaldavel.android;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that runs without one, such as the private paths that
 * CommonSource builds in its static initialisers.
 */
public class JaldaVelApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
