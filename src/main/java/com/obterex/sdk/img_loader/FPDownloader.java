/*
 * Fetches image files for the loader and copies HTTP responses into streams. The Request overloads
 * run on ImgLoader.startDownload: they check the request's disk cache by source key first and fall
 * back to the cache's network fetch, passing a completion callback. The url-to-file overload opens
 * the file and calls the stream overload, which does a plain GET with fixed timeouts and this
 * instance's User-Agent. That overload reports success only for a 200 response with a complete
 * body.
 */
package com.obterex.sdk.img_loader;

import android.os.Build;

import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.obterex.sdk.img_loader.interfaces.IDownloader;
import com.obterex.sdk.img_loader.interfaces.IFileReady;
import com.obterex.sdk.img_loader.interfaces.OnDownloadComplete;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * fun sdk helper program lib
 * <p>
 * File download manager
 * <p>
 *
 */
public final class FPDownloader implements IDownloader {
    /**
     * Built once per instance; for SDK level 30 it reads "Android/v30/" followed by the device
     * model.
     */
    private final String mUserAgent = String.format(Locale.ENGLISH, "Android/v%d/%s", Build.VERSION.SDK_INT, Build.MODEL);

    /**
     * Package-private, so instances are made only from inside this package.
     */
    FPDownloader() {
    }

    @Override
    public void download(final Request request) {
        // A cached file completes right away through the request. Otherwise the network fetch
        // completes through Request::onFileReady, which is called on the request with the
        // downloaded file.
        ImgLoader.startDownload(() -> {
            final String sourceKey = request.sourceKey();
            File file = request.cache().getFileFromDisk(sourceKey);
            if (file == null) {
                request.cache().getFileFromNet(sourceKey, request.setOnDownloadComplete(Request::onFileReady));
            } else {
                request.downloadComplete(file);
            }
        });
    }

    @Override
    public void download(final Request request, final OnDownloadComplete complete) {
        ImgLoader.startDownload(() -> {
            final String sourceKey = request.sourceKey();
            // Unlike the overload above, a disk hit goes to the caller's callback, and a null
            // callback simply drops the result.
            File file = request.cache().getFileFromDisk(sourceKey);
            if (file == null) {
                request.cache().getFileFromNet(sourceKey, request.setOnDownloadComplete(complete));
            } else {
                if (complete != null) {
                    complete.complete(request, file);
                }
            }
        });
    }

    @Override
    public void download(final String url, final File file, final IFileReady fileReady) {
        ImgLoader.startDownload(() -> {
            try {
                // Opening the FileOutputStream creates or truncates the file; the stream overload
                // closes it when it finishes.
                final OutputStream outputStream = new FileOutputStream(file);
                if (download(url, outputStream) && fileReady != null) {
                    fileReady.onReady(file, url);
                }
            } catch (Exception e) {
                // Like a plain false return, an exception does not call the callback, so no empty
                // or partial file is handed over.
                FunLog.w("[FPDownloader] download failed: {0}#{1}", url, file, e);
            }
        });
    }

    @Override
    public boolean download(final String url, OutputStream outputStream) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        // Stays false unless a 200 response body was copied and, where a length was known, matched
        // it.
        boolean success = false;
        try {
            final URL downloadUrl = new URL(url);
            connection = (HttpURLConnection) downloadUrl.openConnection();
            setConnection(connection);
            // Fetched before the status code; for error statuses getInputStream throws
            // IOException, which the catch below logs, so false is returned.
            inputStream = connection.getInputStream();
            final int code = connection.getResponseCode();
            // Only 200 counts; any other status, even another 2xx, leaves success false and
            // nothing is written.
            if (code == HttpURLConnection.HTTP_OK) {
                final long contentLength = FunHttpHelper.responseContentLength(connection);
                long bytesRead = 0;
                bufferedInputStream = new BufferedInputStream(inputStream, 4096);
                bufferedOutputStream = new BufferedOutputStream(outputStream, 4096);
                byte[] buffer = new byte[2048];
                int count;
                while ((count = bufferedInputStream.read(buffer)) != -1) {
                    bytesRead += count;
                    bufferedOutputStream.write(buffer, 0, count);
                }
                bufferedOutputStream.flush();
                // download only counts as complete when the full content length was received; an
                // unknown length (chunked, or a body that was decompressed on the way) is not compared
                success = contentLength < 0 || contentLength == bytesRead;
            }
        } catch (IOException e) {
            FunLog.w("[BaseCache|getStreamFromUrl] download failed: {0}", url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Also closes the caller's outputStream in every case, so callers must not reuse it
            // after this returns.
            FunIOUtil.close(bufferedInputStream, bufferedOutputStream, outputStream, inputStream);
        }
        return success;
    }

    // ------------------------------------------------------------------------------------------------
    // ---------------------- regular method ----------------------

    /**
     * set conn config
     * @param connection conn
     * @throws IOException IO exp
     */
    private void setConnection(HttpURLConnection connection) throws IOException {
        // Read and connect timeouts are 7 seconds each, caching is off, and redirects are
        // followed.
        connection.setRequestMethod("GET");
        connection.setReadTimeout(7 * 1000);
        connection.setConnectTimeout(7 * 1000);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("connection", "keep-alive");
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", mUserAgent);
        // Connects here, so connection failures surface as IOException inside download's try
        // block.
        connection.connect();
    }
}
