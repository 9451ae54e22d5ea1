/*
 * Builds the network layer for the given API key: a Retrofit service for API calls and a Picasso
 * instance for images. Each uses its own OkHttp client with its own timeouts. Both clients share
 * one 50 MiB HTTP disk cache in the app's cache directory. The constructor fixes all of this at
 * once, and offline mode only skips creating the API service. The image methods wrap Picasso
 * requests with RGB_565 decoding, resizing and no fade.
 */
package com.lorrino.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();

    @NonNull
    private final OkHttpClient okHttpClient;
    @Nullable
    private final LorrinoApiService lorrinoApiService;

    /**
     * Values are in seconds. SessionParamSettings uses the same two constants as its defaults.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 20;
    public static final int DEFAULT_IMAGE_TIMEOUT = 5;

    /**
     * The %s placeholder is filled with the API key by String.format in the constructor.
     */
    private static final String BASE_URL_HTTP = "http://%s.service-api.example";
    private static final String BASE_URL_HTTPS = "https://%s.service-api.example";

    @NonNull
    private final OkHttpClient okHttpClientForPicasso;
    @NonNull
    private final Picasso picasso;

    public RestClient(@NonNull final String apiKey,
                      int connectionTimeoutInSeconds,
                      int imageDownloadTimeoutInSeconds,
                      boolean isOfflineMode,
                      @NonNull final Context context,
                      boolean isEnableHttps) {
        if(apiKey == null) {
            throw new IllegalArgumentException("apiKey must be not null");
        }

        if(context == null) {
            throw new IllegalArgumentException("context must be not null");
        }

        final int cacheSize = 50 * 1024 * 1024; // 50 MiB
        // Both OkHttp clients below receive this same Cache instance, so API responses and images
        // are stored together within the 50 MiB limit.
        final Cache cache = new Cache(context.getCacheDir(), cacheSize);

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectionTimeoutInSeconds, TimeUnit.SECONDS)
                .readTimeout(connectionTimeoutInSeconds, TimeUnit.SECONDS)
                .cache(cache)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format(System.getProperty("lorrino.baseUrl", isEnableHttps ? BASE_URL_HTTPS : BASE_URL_HTTP), apiKey))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        // Kept separate so image requests time out after imageDownloadTimeoutInSeconds instead of
        // the longer connection timeout.
        okHttpClientForPicasso = new OkHttpClient.Builder()
                .connectTimeout(imageDownloadTimeoutInSeconds, TimeUnit.SECONDS)
                .readTimeout(imageDownloadTimeoutInSeconds, TimeUnit.SECONDS)
                .cache(cache)
                .build();

        picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(okHttpClientForPicasso))
                .build();

        // In offline mode no service is created, so callers of getLorrinoApiService must handle
        // null.
        if(!isOfflineMode) {
            lorrinoApiService = retrofit.create(LorrinoApiService.class);
        } else {
            lorrinoApiService = null;
        }
    }

    @Nullable
    public LorrinoApiService getLorrinoApiService() {
        return lorrinoApiService;
    }

    /**
     * Requests a single image through the Picasso client without keeping it. Memory NO_STORE keeps
     * it out of the memory cache, and network NO_STORE keeps the response out of the disk cache.
     * The only effect is the network request itself.
     */
    public void fetchImageToCreateConnection() {
        picasso.load("https://cdn.example/b/pixel.jpg")
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_STORE)
                .fetch();
    }

    public void loadImageFromMainThreadWithCallback(@NonNull String path,
                                                    @NonNull ImageView imageView,
                                                    int width,
                                                    int height,
                                                    @NonNull Picasso.Priority priority,
                                                    @NonNull Callback callback,
                                                    int screenIndex) {
        // Only screen index 0 uses MemoryPolicy.NO_CACHE, which makes Picasso skip both reading
        // and writing its memory cache. Every other index may be served from the memory cache.
        if(screenIndex == 0) {
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. For example, a 1080x1920
            // target takes 4,147,200 bytes.
            picasso.load(path)
                    .config(Bitmap.Config.RGB_565)
                    .resize(width, height)
                    .noFade()
                    .priority(priority)
                    .noPlaceholder()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(imageView, callback);
        } else {
            picasso.load(path)
                    .config(Bitmap.Config.RGB_565)
                    .resize(width, height)
                    .noFade()
                    .priority(priority)
                    .noPlaceholder()
                    .into(imageView, callback);
        }
    }

    /**
     * Picasso's get() runs synchronously and throws if called on the main thread, so this must run
     * on a background thread. It returns null when loading fails with an IOException.
     */
    @Nullable
    public Bitmap loadImageFromBgThread(@NonNull String path,
                                        int width,
                                        int height,
                                        @NonNull Picasso.Priority priority) {
        Bitmap bitmap = null;

        try {
            bitmap = picasso.load(path)
                    .config(Bitmap.Config.RGB_565)
                    .resize(width, height)
                    .noFade()
                    .priority(priority)
                    .get();
        } catch (IOException e) {
            Log.e(TAG, "Cannot load image: " + path);
        }

        return bitmap;
    }
}
