/*
 * Keeps images fetched from URLs as files on disk and as decoded bitmaps in memory, behind one
 * shared instance. requestDownload counts a URL as loaded when its file already exists, and
 * otherwise queues a DownloadTask on a pool of three threads. pendingTasks holds URLs in flight.
 * getBitmap reads a URL's disk file, reuses a live soft-referenced bitmap keyed by the file's
 * absolute path, and otherwise decodes the file again. The maps are concurrent because download
 * threads and callers change them at the same time.
 */
package vn.alvirix.util.ads.utils.offline.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vn.alvirix.util.offers.internal.imagecache.DiskCache;
import vn.alvirix.util.offers.helpers.StorageUtils;

public class ImageCache
{
    /**
     * Created lazily by getInstance; only the first caller's Context reaches DiskCache, and later
     * ones are ignored.
     */
    private static ImageCache instance;

    private DiskCache storage;
    private ExecutorService executor;
    private ConcurrentHashMap<String, String> loadedUrls;
    /**
     * Maps a URL to the key of its running task; DownloadTask removes the entry by value when it
     * ends, whether the fetch worked or not.
     */
    private ConcurrentHashMap<String, UrlKey> pendingTasks;

    /**
     * Keyed by absolute file path, not URL. Soft references let the runtime reclaim bitmaps when
     * memory runs low, and getBitmap then decodes the file again.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapRefs;
    private ConcurrentLinkedQueue<String> accessOrder;

    public static final ImageCache getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ImageCache(context);
        }
        return instance;
    }

    private ImageCache(Context context)
    {
        this.storage = new DiskCache(context, "data/alvirix/offline");
        this.executor = Executors.newFixedThreadPool(3);
        this.loadedUrls = new ConcurrentHashMap<String, String>();
        this.pendingTasks = new ConcurrentHashMap<String, UrlKey>();

        this.bitmapRefs = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
        this.accessOrder = new ConcurrentLinkedQueue<String>();
    }

    public void requestDownload(String url)
    {
        if (url != null)
        {
            // ConcurrentHashMap.contains tests values, which here are the URL itself or a UrlKey
            // compared by URL, so a URL that is loaded or in flight is skipped.
            if (!loadedUrls.contains(url) && !pendingTasks.contains(new UrlKey(url)))
            {
                if (isCached(url))
                {
                    loadedUrls.put(url, url);
                }
                else
                {
                    startDownload(url);
                }
            }
        }
    }

    private void startDownload(String url)
    {
        UrlKey key = new UrlKey(url);
        if (!pendingTasks.contains(key))
        {
            pendingTasks.put(url, key);
            executor.submit(new DownloadTask(key));
        }
    }

    public Bitmap getBitmap(String url)
    {
        File file = storage.getCacheFile(url);

        if (file.exists())
        {
            String key = file.getAbsolutePath();
            if (bitmapRefs.containsKey(key))
            {
                SoftReference<Bitmap> smRef = bitmapRefs.get(key);
                // A cleared reference or a recycled bitmap drops the entry and falls through to
                // decode the file again.
                if (smRef != null && smRef.get() != null)
                {
                    Bitmap bm = smRef.get();
                    if (!bm.isRecycled()) return bm;
                    bitmapRefs.remove(key);
                    accessOrder.remove(key);
                }
                else
                {
                    bitmapRefs.remove(key);
                }
            }


            // Decoding runs on the caller's thread; a good bitmap is cached in memory and the URL
            // is counted as loaded.
            Bitmap b = decodeFile(file);
            if (b != null)
            {
                loadedUrls.put(url, url);

                bitmapRefs.put(key, new SoftReference<Bitmap>(b));

                return b;
            }
            else
            {
                // unreadable file that is not being downloaded any more
                if (!pendingTasks.contains(new UrlKey(url)))
                {
                    // Deleting lets a later requestDownload fetch the URL again; a file that a
                    // pending task is still writing is left alone.
                    file.delete();
                }
            }
        }
        return null;
    }

    public boolean isCached(String url)
    {
        // Only existence is checked, so a partly written or undecodable file still counts as
        // cached.
        File file = storage.getCacheFile(url);
        return file.exists();
    }


    class DownloadTask implements Runnable
    {
        UrlKey key;

        DownloadTask(UrlKey key)
        {
            this.key = key;
        }

        public void run()
        {
            boolean b = false;
            try
            {
                b = download(key.url);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (b) loadedUrls.put(key.url, key.url);
            // values().remove uses UrlKey.equals, so it removes the entry whose key holds the same
            // URL.
            pendingTasks.values().remove(key);
        }

        private boolean download(String url)
        {
            File file = storage.getCacheFile(url);
            // The old file goes first, so a failed fetch leaves either no file or a partial one.
            if (file.exists()) file.delete();
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The 30-second connect and read limits bound how long a stalled server can hold
                // one of the three pool threads.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                // Both streams are closed even if copying throws; the exception then reaches the
                // outer catch and the method returns false.
                try (InputStream inputStream = connection.getInputStream();
                        OutputStream outputStream = new FileOutputStream(file))
                {
                    StorageUtils.copy(inputStream, outputStream);
                }
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }

    private class UrlKey
    {
        public String url;

        public UrlKey(String url)
        {
            this.url = url;
        }

        public boolean equals(Object o)
        {
            if (o != null && o instanceof Object)
            {
                return url.equals(((UrlKey) o).url);
            }
            return false;
        }
    }

    private Bitmap decodeFile(File file)
    {
        try (FileInputStream in = new FileInputStream(file))
        {
            return BitmapFactory.decodeStream(in);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public int getCachedCount()
    {
        return loadedUrls.size();
    }

    public boolean isDownloading()
    {
        return !pendingTasks.isEmpty();
    }
}
