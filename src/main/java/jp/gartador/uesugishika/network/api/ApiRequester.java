package jp.gartador.uesugishika.network.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import jp.gartador.uesugishika.shop.AppSession;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client of the server's API. A request for API X is a POST to "&lt;base&gt;api/X" whose
 * form-encoded body holds the given "k=v&amp;k2=v2" parameters, with the app's Basic auth. The
 * call runs on a background thread; the response text (null on any failure) is handed to the
 * callback on the main thread.
 * <p>
 * IMAGE_REGIST is given the URI of a picked image in place of parameters: the image goes as the
 * multipart part "image" (an image that cannot be read is left out).
 */
public class ApiRequester {

    /** Receives the result of a request on the main thread. */
    public interface ApiResponseCallback {
        /**
         * @param requestType the API that was called
         * @param message the response body, or null when the request failed
         * @param tag the tag given with the request
         */
        void onApiResponse(String requestType, String message, String tag);
    }

    private static final String API_PATH = "api/";
    private static final String IMAGE_REGIST = "IMAGE_REGIST";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static OkHttpClient httpClient;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ApiResponseCallback callback;
    private final Context context;

    public ApiRequester(Context context) {
        // Only the application context is kept, so a pending request does not hold on to an
        // activity.
        this.context = context == null ? null : context.getApplicationContext();
        // The server address comes from the app's resources once the session has a context.
        if (context != null && !AppSession.isInitialized()) {
            AppSession.init(context);
        }
    }

    /** Sets the callback used for requests that name none. */
    public void setCallback(ApiResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Calls the API in the background.
     *
     * @param api the API name, e.g. "GET_LANGUAGE"
     * @param cb receives the result; null means the callback given to setCallback
     * @param params "k=v&amp;k2=v2" (values unescaped), or null for none
     * @param tag handed back with the result
     */
    public void request(final String api, ApiResponseCallback cb, String params, final String tag) {
        // The callback is chosen now, so a later setCallback does not redirect a request already
        // under way.
        final ApiResponseCallback target = cb != null ? cb : callback;
        Request request;
        try {
            AppSession session = AppSession.getInstance();
            request = new Request.Builder()
                    .url(session.getBaseUrl() + API_PATH + api)
                    .header("Authorization", Credentials.basic(session.getAuthUser(), session.getAuthPassword()))
                    .post(api.equals(IMAGE_REGIST) ? imageBody(params) : formBody(params))
                    .build();
        } catch (IllegalArgumentException e) {
            // A malformed server address fails like an unreachable server.
            deliver(target, api, null, tag);
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(target, api, null, tag);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = null;
                ResponseBody responseBody = response.body();
                try {
                    // A non-2xx status is reported like a network failure, as a null message.
                    if (response.isSuccessful() && responseBody != null) {
                        body = new String(responseBody.bytes(), UTF_8);
                    }
                } catch (IOException e) {
                    body = null;
                } finally {
                    // Closing in finally releases the connection even when reading the body fails.
                    response.close();
                }
                deliver(target, api, body, tag);
            }
        });
    }

    /** Same as {@link #request}. */
    public void sendRequest(String api, ApiResponseCallback cb, String params, String tag) {
        request(api, cb, params, tag);
    }

    private void deliver(final ApiResponseCallback target, final String api, final String body, final String tag) {
        // With no callback at all, the result is dropped.
        if (target == null) {
            return;
        }
        // Even the early failure in request is posted, so the callback always runs on the main
        // thread after request has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onApiResponse(api, body, tag);
            }
        });
    }

    /** Splits "k=v&amp;k2=v2" into form fields; FormBody escapes the names and values. */
    private static FormBody formBody(String params) {
        FormBody.Builder builder = new FormBody.Builder(UTF_8);
        if (params == null) {
            return builder.build();
        }
        // An "&" inside a value would split it; an "=" is kept, since only the first one
        // separates. Example: "a=1&&b&k=x=y" gives a="1", b="", k="x=y".
        for (String pair : params.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                builder.add(pair, "");
            } else {
                builder.add(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return builder.build();
    }

    /** The image at the URI as the part "image"; no part when it cannot be read. */
    private RequestBody imageBody(String uri) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        byte[] image = null;
        try {
            // Any failure opening or reading the image, a null context included, is caught below
            // and leaves the part out.
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                image = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            image = null;
        }
        if (image == null) {
            // MultipartBody.Builder throws when built with no parts, so an unreadable image sends
            // an empty form body instead.
            return formBody(null);
        }
        builder.addFormDataPart("image", "image", RequestBody.create(MediaType.parse("image/*"), image));
        return builder.build();
    }

    /**
     * One client serves every requester, so its connection pool and threads are shared; it is made
     * on first use.
     */
    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            // Connecting may take 15 s; each read or write may take 30 s.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }
}
