package com.axhive.cache.atlas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the axhive image cache, which no registry serves: loads the bytes behind a URL on a
 * thread of its own, with no caching, and hands them to the callback (a null result when it can't).
 */
public class ImageLoader {

    public interface LoadedCallback {
        void loaded(ImageLoaderResult imageLoaderResult);
    }

    public static class ImageLoaderResult {
        private final byte[] rawImage;

        ImageLoaderResult(byte[] rawImage) {
            this.rawImage = rawImage;
        }

        public byte[] getRawImage() {
            return rawImage;
        }
    }

    public void asyncLoadImage(final String url, String name, String md5, boolean persistent, final LoadedCallback callback, Object options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageLoaderResult result = null;
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    result = new ImageLoaderResult(out.toByteArray());
                } catch (Exception ex) {
                    LogFactory.get().e(ImageLoader.class, "Can't load " + url, ex);
                }
                callback.loaded(result);
            }
        }).start();
    }
}
