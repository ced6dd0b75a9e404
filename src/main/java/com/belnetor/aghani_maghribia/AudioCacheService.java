/*
 * Keeps an in-memory map of audio download entries keyed by source URI and works with three worker
 * services through intents and broadcasts: a file downloader, a cache saver and a cache loader.
 * Requests come in as onStartCommand actions or as direct calls on the instance handed out by
 * onBind. The service starts a worker with an explicit intent, and private receivers registered in
 * onCreate take the worker's result broadcast, update the map and re-send the outcome under this
 * service's own action names. The fields savingFile, loadingFile, pendingSaveFile and
 * pendingLoadFile put saves and loads in order, so a requested load waits until the save of the
 * currently loaded file has reported back.
 */
package com.belnetor.aghani_maghribia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Prefix for every action and extra name below; the worker broadcasts matched in onCreate use
	 * the same prefix written out in full.
	 */
	static final String PACKAGE = "com.belnetor.aghani_maghribia";

	/**
	 * Action names this service broadcasts to the app; each worker result is re-sent under one of
	 * these after the map is updated.
	 */
	static final String BROADCAST_AUDIOCACHE_SAVED = PACKAGE + ".AudioCache.broadcast.SAVED";
	static final String BROADCAST_AUDIOCACHE_LOADED = PACKAGE + ".AudioCache.broadcast.LOADED";
	static final String BROADCAST_AUDIOCACHE_CANCELLED = PACKAGE + ".AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_AUDIOCACHE_ERROR = PACKAGE + ".AudioCache.broadcast.ERROR";
	static final String BROADCAST_AUDIOCACHE_DOWNLOAD_STATUS_CHANGE = PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE";
	static final String BROADCAST_AUDIOCACHE_DOWNLOADED = PACKAGE + ".AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_AUDIOCACHE_ALREADY_IN_CACHE = PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_AUDIOCACHE_DELETED = PACKAGE + ".AudioCache.broadcast.DELETED";
	static final String BROADCAST_AUDIOCACHE_DOWNLOADING = PACKAGE + ".AudioCache.broadcast.DOWNLOADING";

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Extra keys shared with the worker services and with receivers of this service's broadcasts.
	 */
	public final static String EXTRA_AUDIO_CACHE = PACKAGE + ".extra.AUDIO_CACHE";
	public final static String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
	public final static String EXTRA_FILE = PACKAGE + ".extra.FILE";
	public final static String EXTRA_STATUS = PACKAGE + ".extra.STATUS";
	public final static String EXTRA_PROGRESS = PACKAGE + ".extra.PROGRESS";
    public final static String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

	/**
	 * Actions handled by onStartCommand; ACTION_START only gets the service running and does
	 * nothing else.
	 */
	static public final String ACTION_START = PACKAGE + ".AudioCache.action.START";
	static public final String ACTION_SET_ITEM = PACKAGE + ".AudioCache.action.SET_ITEM";
	static public final String ACTION_SAVE_CACHE = PACKAGE + ".AudioCache.action.SAVE_CACHE";
	static public final String ACTION_LOAD_CACHE = PACKAGE + ".AudioCache.action.LOAD_CACHE";
    static public final String ACTION_DOWNLOAD = PACKAGE + ".AudioCache.action.DOWNLOAD";
	static public final String ACTION_DELETE = PACKAGE + ".AudioCache.action.DELETE";

	/**
	 * pendingLoadFile names a load that waits for a save to finish; pendingSaveFile names the last
	 * loaded file, which requestLoad and onDestroy save back to. An empty string means none.
	 */
	String pendingLoadFile = "";
	String pendingSaveFile = "";
	/**
	 * Replaced as a whole when a load completes and set to null in onDestroy, which is why each
	 * forwarding method checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	/**
	 * savingFile and loadingFile hold the file a worker is handling now; a request for that same
	 * name is ignored until a saved, cancelled or error broadcast resets it to "".
	 */
	boolean saving;
	String savingFile;
	boolean loading;
	String loadingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	private final Handler handler = new Handler();



	/**
	 * Set through setListener; it is a separate object from the listener attached to the map
	 * itself in onCreate.
	 */
	CacheListener listener;

	/**
	 * Used when a save or load intent carries no filename or an empty one.
	 */
	private final static String DEFAULT_SAVE_FILENAME = "com.belnetor.aghani_maghribia_cache.dat";

	public AudioCacheService()
	{

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind hands the client a new ServiceBinder built around this instance, so bound
		// clients can call its public methods directly.
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate()
	{
		// A null map or the shared EMPTY instance is swapped for a new map before a listener is
		// attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		cache.setListener(new ServiceCacheListener(this));

		// Each receiver is created and registered only while its field is null, so a receiver that
		// is already registered is not registered a second time. The action strings must match the
		// ones the downloader broadcasts.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.belnetor.aghani_maghribia.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.belnetor.aghani_maghribia.FileDownloader.broadcast.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}

		// Registering the saver receiver also resets the saving state, so no save counts as in
		// progress at start.
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}

		// Same pattern for the loader: register once and start with no load in progress.
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From API 33 the three-argument form with RECEIVER_NOT_EXPORTED is used, so the receivers do
	 * not take broadcasts from other apps; older releases use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered and savingFile reset before the final save. Because
		// savingFile is now "", saveCache does not skip the save as a duplicate, but its SAVED
		// result will no longer be received here.
		if (downloaderReceiver!=null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Must run before cache is set to null, since saveCache returns early on a null map; with
		// no file loaded, pendingSaveFile is "" and nothing is saved.
		saveCache(pendingSaveFile);

		if (cache != null)
			cache.setListener(null);

		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Does nothing for a null or empty name, a null map, or a name already being saved. The map
	 * goes to AudioCacheSaver as a parcelable extra, so the cast requires the current map to be an
	 * AudioCacheMap.
	 */
	private void saveCache(String filename)
	{
		if (filename == null || filename.length() == 0 || cache == null)
			return;

		if (filename.equals(savingFile))
			return;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		intent.putExtra(EXTRA_AUDIO_CACHE, ((AudioCacheMap) cache));
		intent.putExtra(EXTRA_FILENAME, filename);
		saving = true;
		savingFile = filename;
		startService(intent);
	}

	/**
	 * Same guards as saveCache, keyed on loadingFile. Clearing pendingLoadFile when it names this
	 * file keeps the saver receiver from starting the same load again.
	 */
	void loadCache(String filename)
	{
		if (filename == null || filename.length() == 0 || cache == null)
			return;

		if (filename.equals(loadingFile))
			return;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loading = true;
		loadingFile = filename;
		startService(intent);
		if (filename.equals(pendingLoadFile))
			pendingLoadFile = "";
	}

	// The current cache is saved first; the requested file is loaded once saving has finished.
	public void requestLoad(String filename)
	{
		if (filename == null || filename.length() == 0)
			return;

		if (pendingSaveFile != null && pendingSaveFile.length() != 0)
		{
			if (!filename.equals(pendingSaveFile))
			{
				pendingLoadFile = filename;
				saveCache(pendingSaveFile);
			} else
				pendingLoadFile = "";
		} else
			loadCache(filename);
	}

    /**
     * Returns true when the file is already on disk or a download was started, and false for an
     * empty URI, a null map or no network. If the entry is marked cached but its file is gone, it
     * falls through to a fresh download.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);

            File file = new File(toPath);
            if (file != null && file.exists()) {
                // A hit is answered at once with ALREADY_IN_CACHE, carrying the stored path and
                // the autoPlay flag, without the network or the downloader.
                cache.setStatus(fromUri,DownloadStatus.READY);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_AUDIOCACHE_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, toPath);
					intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					sendBroadcast(intent);

					return true;
            }
        }

		// Checked only after the cache lookup, so files already on disk can be served without a
		// network.
		if (!NetworkChecker.isAvailable())
			return false;

        // QUEUED marks the request until the downloader broadcasts DOWNLOADING, which
        // FileDownloaderReceiver turns into the DOWNLOADING status.
        cache.setStatus(fromUri, DownloadStatus.QUEUED);

        // Makes sure the cache directory exists; the result of mkdirs is not checked, and a
        // directory that already exists is fine.
        File cacheDirectory = new File(cache.getCachePath());
        if (cacheDirectory != null)
            cacheDirectory.mkdirs();

        // The generated path is stored in the entry first, and the intent reads it back through
        // getPath, so the entry and the downloader use the same path.
        String toPath = cache.generatePath(fromUri);
        cache.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
        // The accept header and the MIME-type exclusion list, holding only text/html, go under the
        // downloader's own extra names.
        intent.putExtra("com.belnetor.aghani_maghribia.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.belnetor.aghani_maghribia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);
        return true;
    }

    /**
     * Used by download, the receivers and the broadcast helpers alike.
     */
    static public final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    static public final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    static public final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Only an entry in DOWNLOADING gets a CANCEL intent to the downloader; QUEUED and every other
	 * status send nothing. The CANCELLED status itself is set later, when the downloader's
	 * CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return;

		DownloadStatus status = cache.getStatus(fromUri);
		if (status == DownloadStatus.QUEUED)
		{
		} else if (status == DownloadStatus.DOWNLOADING)
		{
			Intent intent = new Intent( "com.belnetor.aghani_maghribia.FileDownloader.action.CANCEL" );
			intent.setClass(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns true for any entry marked cached, even when its stored path is empty and nothing is
	 * done. An existing file is passed to FileCheckTask with a FileDeleteCallback holding the URI
	 * and path, and the method returns before that task finishes.
	 */
	public boolean deleteFile(String fromUri) {

		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		if (cache.isCached(fromUri))
		{
			
			String toPath = cache.getPath(fromUri);
			if (toPath != null && toPath.length() > 0)
			{
				File file = new File(toPath);
				if (file != null && file.exists())
				{
					FileCheckTask task = new FileCheckTask( new FileDeleteCallback(this,fromUri,toPath));
					task.execute(toPath);
				} else {
					// The file is already gone, so only the entry is reset: not cached, and READY.
					cache.setCached(fromUri, false);
					cache.setStatus(fromUri, DownloadStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * These AudioCacheStore methods forward to the current map. Once onDestroy has set it to null,
	 * reads return CacheItem.empty(), "", false or NONE, and writes are dropped.
	 */
	@Override
	public CacheItem getItem(String fileUri)
	{
		return cache!=null?cache.getItem(fileUri) : CacheItem.empty();
	}

	@Override
	public void setItem(String fileUri, int progress, DownloadStatus status)
	{
		if (cache != null)
			cache.setItem(fileUri,progress,status);
	}

	@Override
	public void setPath(String fileUri, String path)
	{
		if (cache != null)
			cache.setPath(fileUri,path);
	}

	@Override
	public void setCached(String fileUri, boolean isCached)
	{
		if (cache != null)
			cache.setCached(fileUri,isCached);
	}

	@Override
	public void setStatus(String fileUri, DownloadStatus status)
	{
		if (cache != null)
			cache.setStatus(fileUri,status);
	}

	@Override
	public void setProgress(String fileUri, int progress)
	{
		if (cache != null)
			cache.setProgress(fileUri,progress);
	}

	@Override
	public String getCachePath()
	{
		return cache!=null?cache.getCachePath():"";
	}

	@Override
	public String getPath(String fileUri)
	{
		return cache!=null?cache.getPath(fileUri):"";
	}

	@Override
	public String getFileName(String fileUri)
	{
		return cache!=null?cache.getFileName(fileUri):"";
	}

	@Override
	public boolean isCached(String fileUri)
	{
		return cache!=null?cache.isCached(fileUri):false;
	}

	@Override
	public boolean contains(String fileUri)
	{
		return cache!=null?cache.contains(fileUri):false;
	}

	@Override
	public DownloadStatus getStatus(String fileUri)
	{
		return cache!=null?cache.getStatus(fileUri):DownloadStatus.NONE;
	}

	@Override
	public String generatePath(String fileUri)
	{
		return cache!=null?cache.generatePath(fileUri):"";
	}

	/**
	 * Picks the handler by action; an action that matches none is ignored. START_NOT_STICKY asks
	 * the system not to recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if (action.equals(ACTION_START))
		{

		} else
			if (action.equals(ACTION_SAVE_CACHE))
			{
				// Save and load intents without a filename fall back to DEFAULT_SAVE_FILENAME.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() == 0)
					filename = DEFAULT_SAVE_FILENAME;
				saveCache(filename);
			} else
				if (action.equals(ACTION_LOAD_CACHE))
				{
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename == null || filename.length() == 0)
						filename = DEFAULT_SAVE_FILENAME;
					loadCache(filename);
				} else
					if (action.equals(ACTION_SET_ITEM))
					{
						// The status extra must be an enum constant name, the same form
						// broadcastStatusChange sends; progress defaults to 0.
						setItem(intent.getStringExtra(EXTRA_FROM_URI), intent.getIntExtra(EXTRA_PROGRESS, 0),
								DownloadStatus.valueOf(intent.getStringExtra(EXTRA_STATUS)));
					} else
						if (action.equals(ACTION_DOWNLOAD))
						{
							String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
							boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
							boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);

							download( fromUri, overwrite, autoPlay );
						}

						else if (action.equals( ACTION_DELETE ))
						{
							String fromUri = intent.getStringExtra( EXTRA_FROM_URI );

							deleteFile( fromUri );
						}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Every helper below builds an implicit intent with CATEGORY_DEFAULT and sends it as an
	 * ordinary broadcast.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_AUDIOCACHE_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_AUDIOCACHE_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_AUDIOCACHE_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Sends the ERROR action with an empty EXTRA_FILE; broadcastFileError sends the same action
	 * naming the file.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_AUDIOCACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	void broadcastFileError(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_AUDIOCACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, filename);
		sendBroadcast(intent);
	}

	/**
	 * The status goes as name() so a receiver can turn it back with DownloadStatus.valueOf, as
	 * ACTION_SET_ITEM does.
	 */
	void broadcastStatusChange(String fileUri, DownloadStatus status) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_DOWNLOAD_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileUri);
		sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fromUri);
		sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_AUDIOCACHE_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Turns downloader broadcasts into map updates and re-broadcasts. A URI not in the current map
	 * is ignored, for example after a load has replaced the map. It uses service.cache directly,
	 * without the null checks of the forwarding methods.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// DOWNLOADING is tested by its own if; the other three actions form one else-if chain.
			if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
			// A finished download marks the entry cached and DOWNLOADED, and passes on the
			// autoPlay flag the downloader sent back.
			if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					service.cache.setCached(fromUri, true);
					service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					service.broadcastDownloaded(fromUri, toPath, autoPlay);
				}
			} else
			if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
					service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
			} else
			if ("com.belnetor.aghani_maghribia.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
					service.cache.setStatus(fromUri, DownloadStatus.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A non-empty message is sent with the URL that failed. Otherwise the broadcast
					// carries an empty EXTRA_FILE.
					if (message != null && message.length() > 0)
						service.broadcastErrorMessage(fromUri, message);
					else
						service.broadcastError();
				}
			}
		}
	}

	/**
	 * Ignores results for any file other than savingFile. Saved, cancelled and error all clear the
	 * saving state and then start a queued load, so a failed or cancelled save does not hold that
	 * load back.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			} else
				if ("com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(service.savingFile)) {
						service.broadcastCancelled(filename);
						service.saving = false;
						service.savingFile = "";
						if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
							service.loadCache(service.pendingLoadFile);
							service.pendingLoadFile = "";
						}
					}
				} else
					if ("com.belnetor.aghani_maghribia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						if (filename != null && filename.equals(service.savingFile)) {
							service.broadcastError();
							service.saving = false;
							service.savingFile = "";
							if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
								service.loadCache(service.pendingLoadFile);
								service.pendingLoadFile = "";
							}
						}
					}
		}
	}

	/**
	 * Results for any file other than loadingFile are ignored. Cancelled and error only broadcast
	 * and clear the loading state; the current map and pendingSaveFile stay as they were.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(service.loadingFile)) {
					// The loaded file becomes the target for later saves, including the one in
					// onDestroy.
					service.pendingSaveFile = filename;
					// The map from the broadcast replaces the whole cache, so statuses set on the
					// old map are lost; the new map then gets a ReceiverCacheListener in place of
					// the one set in onCreate.
					service.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (filename.equals(service.pendingLoadFile))
						service.pendingLoadFile = "";
					service.cache.setListener(new ReceiverCacheListener(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else
				if ("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(service.loadingFile)) {
						service.broadcastCancelled(filename);
						service.loading = false;
						service.loadingFile = "";
					}
				} else
					if ("com.belnetor.aghani_maghribia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						if (filename != null && filename.equals(service.loadingFile)) {
							service.broadcastError();
							service.loading = false;
							service.loadingFile = "";
						}
					}
		}
	}
}
