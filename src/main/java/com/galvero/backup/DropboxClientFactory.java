package com.galvero.backup;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.galvero.BuildConfig;

import java.io.IOException;

/**
 * Holds the single Dropbox client of the process. init builds it for an access token, and builds
 * it again when a different token arrives (the user reconnected with another account).
 * getClient returns null until init has been given a token.
 */
public class DropboxClientFactory {

    /**
     * Optional base URL (e.g. "http://127.0.0.1:8089") that replaces Dropbox's API and content
     * hosts. The SDK only builds https URLs to its own hosts, so requests are rewritten on their
     * way out. Unset in production.
     */
    public static final String URL_PROPERTY = "galvero.dropbox.url";

    private static final String API_HOST = "https://api.dropboxapi.com";
    private static final String CONTENT_HOST = "https://content.dropboxapi.com";

    private static DbxClientV2 sDbxClient;
    private static String sToken;

    public static synchronized void init(String accessToken) {
        if (accessToken == null || (sDbxClient != null && accessToken.equals(sToken))) {
            return;
        }
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("GalveRo/" + BuildConfig.VERSION_NAME)
                .withHttpRequestor(httpRequestor())
                .build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
        sToken = accessToken;
    }

    public static synchronized DbxClientV2 getClient() {
        return sDbxClient;
    }

    private static HttpRequestor httpRequestor() {
        final String baseUrl = System.getProperty(URL_PROPERTY);
        if (baseUrl == null || baseUrl.isEmpty()) {
            return StandardHttpRequestor.INSTANCE;
        }
        final String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return new HttpRequestor() {
            private String rewrite(String url) {
                if (url.startsWith(API_HOST + "/")) {
                    return base + url.substring(API_HOST.length());
                }
                if (url.startsWith(CONTENT_HOST + "/")) {
                    return base + url.substring(CONTENT_HOST.length());
                }
                return url;
            }

            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                return StandardHttpRequestor.INSTANCE.doGet(rewrite(url), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                return StandardHttpRequestor.INSTANCE.startPost(rewrite(url), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return StandardHttpRequestor.INSTANCE.startPut(rewrite(url), headers);
            }
        };
    }
}
