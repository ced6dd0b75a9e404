package com.belnetor.aghani_maghribia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for Android, the host: Robolectric's startService only records the intent, so this hands
 * each recorded start to its service as Android would (one instance per service class, made on its
 * first start; a service that stopped itself, or that a caller stopped, is destroyed), runs the main
 * looper so that broadcasts arrive, and keeps every AudioCache and FileDownloader broadcast.
 * A caller binds through bind().
 *
 * Run on its own (see README.md) it is the start: it starts AudioCacheService with the intents in
 * the system property "intents" and prints what comes back. Plain "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost
{
	private static final List<String> ACTIONS = List.of("START", "SET_ITEM", "SAVE_CACHE", "LOAD_CACHE", "DOWNLOAD", "DELETE");

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	private int startId;

	public AudioCacheHost()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : List.of("SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "DOWNLOADING"))
			filter.addAction(AudioCacheService.PACKAGE + ".AudioCache.broadcast." + name);
		for (String name : List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"))
			filter.addAction(AudioCacheService.PACKAGE + ".FileDownloader.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Starts a service as a caller does, then runs until all that it set off has finished.
	 */
	public void start(Intent intent)
	{
		app.startService(intent);
		runUntil(null);
	}

	/**
	 * Runs the host until the condition holds, or, with none, until only AudioCacheService is left
	 * and no service's worker or AsyncTask is busy.
	 */
	public void runUntil(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 60000;
		while (true)
		{
			// Read before the looper runs, so that all the finished workers sent has arrived.
			boolean quiet = quiet();
			FutureTask<Void> asyncTasksDone = new FutureTask<Void>(() -> {}, null);
			AsyncTask.SERIAL_EXECUTOR.execute(asyncTasksDone);
			try
			{
				asyncTasksDone.get(60, TimeUnit.SECONDS);
				shadowOf(Looper.getMainLooper()).idle();
				boolean acted = false;
				Intent intent;
				while ((intent = shadowOf(app).getNextStartedService()) != null)
				{
					deliver(intent);
					acted = true;
				}
				while ((intent = shadowOf(app).getNextStoppedService()) != null)
					acted |= destroy(Class.forName(intent.getComponent().getClassName()));
				acted |= destroySelfStopped();
				if (!acted && (condition == null ? quiet : condition.getAsBoolean()))
					return;
				if (System.currentTimeMillis() > deadline)
					throw new AssertionError("the services did not finish in time");
				Thread.sleep(10);
			} catch (Exception e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The running instance of a service, or null.
	 */
	<T extends Service> T running(Class<T> type)
	{
		ServiceController<? extends Service> controller = running.get(type);
		return controller == null ? null : type.cast(controller.get());
	}

	private boolean quiet()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("IntentService["))
				return false;
		return running.keySet().stream().allMatch(type -> type == AudioCacheService.class);
	}

	private void deliver(Intent intent) throws ClassNotFoundException
	{
		@SuppressWarnings("unchecked")
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service service = create(type, intent);
		lastStartIds.put(type, ++startId);
		service.onStartCommand(intent, 0, startId);
	}

	private Service create(Class<? extends Service> type, Intent intent)
	{
		if (!running.containsKey(type))
			running.put(type, Robolectric.buildService(type, intent).create());
		return running.get(type).get();
	}

	/**
	 * What Android does for a caller's bindService with BIND_AUTO_CREATE: makes the service when it
	 * is not running and hands its binder to the connection.
	 */
	public void bind(Class<? extends Service> type, ServiceConnection connection)
	{
		Intent intent = new Intent(app, type);
		connection.onServiceConnected(intent.getComponent(), create(type, intent).onBind(intent));
	}

	private boolean destroy(Class<?> type)
	{
		ServiceController<? extends Service> controller = running.remove(type);
		if (controller != null)
			controller.destroy();
		return controller != null;
	}

	/**
	 * As Android does: stopSelf() stops a service, stopSelf(startId) only when no later start came.
	 */
	private boolean destroySelfStopped()
	{
		boolean destroyed = false;
		for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
			ShadowService shadow = shadowOf(entry.getValue().get());
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(entry.getKey())))
			{
				it.remove();
				entry.getValue().destroy();
				destroyed = true;
			}
		}
		return destroyed;
	}

	/**
	 * The start: each action name in "intents" begins an intent to AudioCacheService, and the words
	 * after it are its arguments: the URL for DOWNLOAD and DELETE, the file name for SAVE_CACHE and
	 * LOAD_CACHE, URL, progress and status for SET_ITEM.
	 */
	@Test
	public void start()
	{
		List<List<String>> commands = new ArrayList<List<String>>();
		for (String word : System.getProperty("intents", "START").trim().split("\\s+"))
			if (commands.isEmpty() || ACTIONS.contains(word))
				commands.add(new ArrayList<String>(List.of(word)));
			else
				commands.get(commands.size() - 1).add(word);
		for (List<String> command : commands)
		{
			System.out.println("> " + String.join(" ", command));
			int seen = broadcasts.size();
			start(intent(command));
			for (Intent broadcast : broadcasts.subList(seen, broadcasts.size()))
				System.out.println("  " + describe(broadcast));
		}
		AudioCacheMap cache = (AudioCacheMap) running(AudioCacheService.class).cache;
		for (Map.Entry<String, CacheItem> entry : cache.items.entrySet())
			System.out.println(entry.getKey() + " " + entry.getValue().status + (entry.getValue().cached ? " cached " : " not cached ") + entry.getValue().path);
	}

	private Intent intent(List<String> command)
	{
		String action = command.get(0);
		Intent intent = new Intent(app, AudioCacheService.class).setAction(AudioCacheService.PACKAGE + ".AudioCache.action." + action);
		String argument = command.size() > 1 ? command.get(1) : null;
		intent.putExtra(action.endsWith("_CACHE") ? AudioCacheService.EXTRA_FILENAME : AudioCacheService.EXTRA_FROM_URI, argument);
		if (action.equals("SET_ITEM"))
		{
			intent.putExtra(AudioCacheService.EXTRA_PROGRESS, Integer.parseInt(command.get(2)));
			intent.putExtra(AudioCacheService.EXTRA_STATUS, command.get(3));
		}
		return intent;
	}

	private static String describe(Intent broadcast)
	{
		StringBuilder line = new StringBuilder(broadcast.getAction().replace(AudioCacheService.PACKAGE + ".", "").replace(".broadcast.", " "));
		for (String key : new TreeSet<String>(broadcast.getExtras().keySet()))
			if (!key.equals(AudioCacheService.EXTRA_AUDIO_CACHE))
				line.append(' ').append(key.replace(AudioCacheService.PACKAGE + ".extra.", "")).append('=').append(broadcast.getExtras().get(key));
		return line.toString();
	}
}
