/*
 * Lets Picasso show a still frame from a video. It accepts URIs whose scheme starts with the
 * video_ prefix, strips that prefix and extracts a frame with MediaMetadataRetriever. Frames are
 * stored as WEBP in a DiskLruCache under the app cache directory, keyed by the MD5 of the full
 * request URI, and load checks that cache before opening the video. The constructor opens the
 * cache; if that fails the field stays null, reads miss, and cacheBitmap tries to open it again.
 */
package com.elberen.walle.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Picasso request handler to allow display of video thumbnails.
 */

public class VideoRequestHandler extends RequestHandler {
    /**
     * canHandleRequest matches with startsWith and load removes the first occurrence, so
     * video_file becomes file and video_https becomes https.
     */
    public final static String SCHEME_VIDEO = "video_";
    private final static String CACHE_DIR = "video-thumbnails";
    private final static int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private final static int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024; // 100MB
    /**
     * Null when opening failed; the code that uses it checks for null instead of throwing.
     */
    @Nullable
    private DiskLruCache diskCache;
    private Context context;

    public VideoRequestHandler(Context context) {
        this.context = context;
        this.diskCache = getDiskCache();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return (scheme != null && scheme.startsWith(SCHEME_VIDEO));
    }

    @Nullable
    public Bitmap getCachedBitmap(String key) {
        Bitmap bitmap;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // Each entry holds a single value, so the image bytes sit at index 0. A missing key or
            // an unopened cache gives null.
            snapshot = (diskCache == null) ? null : diskCache.get(key);
            InputStream cacheIn = (snapshot == null) ? null : snapshot.getInputStream(0);
            if (cacheIn == null)
                return null;

            bitmap = BitmapFactory.decodeStream(cacheIn);
        } catch (Exception e) {
            Log.e("GifHeaderParser", e.getLocalizedMessage(), e);
            return null;
        } finally {
            // Closing the snapshot in finally releases the entry's stream on success, on early
            // return and on error.
            if (snapshot != null)
                snapshot.close();
        }
        return bitmap;
    }

    @Nullable
    private synchronized DiskLruCache getDiskCache() {
        if (diskCache == null) {
            try {
                File cacheDir = new File(context.getCacheDir() + File.separator + CACHE_DIR);
                if (!cacheDir.exists())
                    cacheDir.mkdirs();

                // Opens the cache with one value per entry and MAX_DISK_CACHE_SIZE as the byte
                // limit; beyond that limit DiskLruCache evicts the least recently used entries.
                diskCache = DiskLruCache.open(cacheDir, 1060, 1, MAX_DISK_CACHE_SIZE);
            } catch (Exception e) {
                Log.e("GifHeaderParser", e.getLocalizedMessage(), e);
            }
        }
        return diskCache;
    }

    @NonNull
    private String getKey(@NonNull Uri uri) {
        String key = md5(uri.toString());
        if (key == null || key.isEmpty())
            key = String.valueOf(uri.hashCode());
        return key;
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Bitmap bitmap;
        String key = getKey(request.uri);
        // A cached frame is returned with DISK as its source, and the retriever is never created.
        if ((bitmap = getCachedBitmap(key)) != null) {
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        } else {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                // canHandleRequest has already ensured a non-null scheme carrying the prefix;
                // removing the prefix leaves the underlying file or network URI.
                Uri uri = request.uri.buildUpon().scheme(request.uri.getScheme().replaceFirst(SCHEME_VIDEO, "")).build();
                // Local files are opened by path; other schemes go through the URL overload with
                // an empty header map.
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    mediaMetadataRetriever.setDataSource(uri.getPath());
                } else {
                    mediaMetadataRetriever.setDataSource(uri.toString(), new HashMap<String, String>());
                }
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            } finally {
                // Releasing in finally frees the retriever even when setDataSource or frame
                // extraction throws.
                mediaMetadataRetriever.release();
            }
            if (bitmap != null)
                cacheBitmap(key, bitmap);
            // A freshly extracted frame is reported as NETWORK even when it came from a local
            // file, and the result of caching is not checked.
            return new Result(bitmap, Picasso.LoadedFrom.NETWORK);
        }
    }

    @Nullable
    public static String md5(final String toEncrypt) {
        String produced;
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits, which gives a 32-character key
            // after lowercasing.
            for (byte b : digest.digest())
                sb.append(String.format("%02X", b));

            produced = sb.toString().toLowerCase();
        } catch (Exception e) {
            Log.e("GifHeaderParser", e.getLocalizedMessage(), e);
            // Any failure, including a null input, returns null, and getKey then falls back to the
            // hash code.
            return null;
        }
        return produced;
    }

    private boolean cacheBitmap(@Nullable String key, @Nullable Bitmap bitmap) {
        try {
            if (bitmap == null)
                return false;

            DiskLruCache diskCache = getDiskCache();

            DiskLruCache.Editor editor = (diskCache == null) ? null : diskCache.edit(key);
            // edit returns null while the entry is already being edited, and in that case nothing
            // is written.
            OutputStream out = (editor == null) ? null : new BufferedOutputStream(editor.newOutputStream(0));
            if (out != null) {
                boolean committed = false;
                try {
                    if (bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out)) {
                        // The stream is closed before commit so the buffered WEBP bytes reach the
                        // entry file.
                        out.close();
                        editor.commit();
                        committed = true;
                    }
                } finally {
                    // A failed compress or a thrown error aborts the edit, so the entry is not
                    // left locked and half-written.
                    if (!committed) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                        editor.abort();
                    }
                }
                return committed;
            }
        } catch (IOException e) {
            Log.e("GifHeaderParser", e.getLocalizedMessage(), e);
        }
        return false;
    }
}
