package com.belnetor.aghani_maghribia;

import android.app.Application;

import java.io.File;

/**
 * The app's Application, named in the manifest. It hands the application context, and the folder
 * for cached audio, to the classes that have no Context of their own.
 */
public class AudioCacheApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkChecker.context = getApplicationContext();
		AudioCacheMap.cachePath = new File(getCacheDir(), "audio").getPath();
	}
}
