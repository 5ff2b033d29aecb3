/*
 * Posts a sign-in request to the project's SSO sign-in endpoint and returns the parsed JSON body.
 * The request carries either a provider ID token with an optional nonce, or a custom token. The
 * request methods run on the caller's thread, while submit and submitCustom first validate their
 * input, then run the same request on a new thread and report through Callback. Both request paths
 * read the server URL and project id from BugpunchRuntime, start from BugpunchHttp.baseHeaders,
 * add the device token when present and put the stable device id in the payload. Every failure is
 * logged and collapses to null, which the async wrappers turn into onError.
 */
package au.com.elreza.bugpunch;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Submits an SSO ID token, or a custom token, to the server's SSO sign-in
 * endpoint and returns the parsed JSON response.
 */
public final class BugpunchPostSsoSignIn {

    private static final String TAG = "[Bugpunch.SsoSignIn]";
    private static final String PATH_SSO_SIGNIN = "/api/v1/projects/:projectId/profiles/sso-sign-in";

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS    = 8000;

    private BugpunchPostSsoSignIn() {}

    /**
     * Called on the worker thread, never the caller's thread, except for the input-validation
     * errors. It fires at most once per submit, and not at all when ctx or cb is null.
     */
    public interface Callback {
        void onSuccess(JSONObject response);
        void onError(String message);
    }

    /**
     * Blocks the calling thread until the HTTP call returns, and does no token check of its own,
     * unlike submitCustom.
     */
    public static JSONObject requestCustomSignIn(Context context, String customToken) {
        return postCustomSignIn(context, customToken);
    }

    public static JSONObject requestSsoSignIn(Context context, String provider, String idToken, String nonce) {
        return postSsoSignIn(context, provider, idToken, nonce);
    }

    private static JSONObject postCustomSignIn(Context context, String customToken) {
        String serverUrl = BugpunchRuntime.getServerUrl();
        String projectId = BugpunchRuntime.getProjectId();
        // Both values must be checked before the URL is built, since a null serverUrl would throw
        // in replaceAll.
        if (serverUrl == null || serverUrl.isEmpty() || projectId == null || projectId.isEmpty()) {
            BugpunchLog.w(TAG, "missing serverUrl / projectId — refusing custom sign-in");
            return null;
        }
        Map<String, String> headers = BugpunchHttp.baseHeaders(context);
        // A null header map stops the request before any network call is made.
        if (headers == null) {
            BugpunchLog.w(TAG, "BugpunchHttp.baseHeaders returned null — apiKey not configured");
            return null;
        }
        String deviceToken = BugpunchPoller.getDeviceToken();
        // The header is added only for a non-empty token, so a device without one sends no
        // X-Device-Token at all.
        if (!TextUtils.isEmpty(deviceToken)) headers.put("X-Device-Token", deviceToken);

        String deviceId = BugpunchIdentity.getStableDeviceId(context);
        // The regex strips every trailing slash, so "host//" plus the path still joins with a
        // single slash.
        String url = serverUrl.replaceAll("/+$", "") + PATH_SSO_SIGNIN.replace(":projectId", projectId);

        String body;
        try {
            JSONObject payload = new JSONObject();
            payload.put("provider", "custom");
            payload.put("customToken", customToken);
            // A null device id is sent as an empty string, so the deviceId key is always present.
            payload.put("deviceId", deviceId != null ? deviceId : "");
            body = payload.toString();
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "custom payload build failed", t);
            return null;
        }

        BugpunchHttp.Result result = BugpunchHttp.jsonRequest("POST", url, headers, body,
            CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        if (result == null) {
            BugpunchLog.w(TAG, "POST " + url + " → null result");
            return null;
        }
        // A non-ok status is logged with its code and body, then reported as null like every other
        // failure.
        if (!result.ok) {
            BugpunchLog.w(TAG, "POST " + url + " → " + result.code + " body=" + result.body);
            return null;
        }
        try {
            // The body must be a JSON object, so an array, empty text or malformed text falls into
            // the catch and yields null.
            return new JSONObject(result.body);
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "POST " + url + " → bad JSON", t);
            return null;
        }
    }

    /**
     * Identical flow to postCustomSignIn, except the caller supplies the provider and idToken, and
     * a nonce is added when given.
     */
    private static JSONObject postSsoSignIn(Context context, String provider, String idToken, String nonce) {
        String serverUrl = BugpunchRuntime.getServerUrl();
        String projectId = BugpunchRuntime.getProjectId();
        if (serverUrl == null || serverUrl.isEmpty() || projectId == null || projectId.isEmpty()) {
            BugpunchLog.w(TAG, "missing serverUrl / projectId — refusing sso-sign-in");
            return null;
        }
        Map<String, String> headers = BugpunchHttp.baseHeaders(context);
        if (headers == null) {
            BugpunchLog.w(TAG, "BugpunchHttp.baseHeaders returned null — apiKey not configured");
            return null;
        }
        String deviceToken = BugpunchPoller.getDeviceToken();
        if (!TextUtils.isEmpty(deviceToken)) headers.put("X-Device-Token", deviceToken);

        String deviceId = BugpunchIdentity.getStableDeviceId(context);
        String url = serverUrl.replaceAll("/+$", "") + PATH_SSO_SIGNIN.replace(":projectId", projectId);

        String body;
        try {
            JSONObject payload = new JSONObject();
            payload.put("provider", provider);
            payload.put("idToken", idToken);
            payload.put("deviceId", deviceId != null ? deviceId : "");
            // A null or empty nonce leaves the key out entirely rather than sending an empty
            // value.
            if (!TextUtils.isEmpty(nonce)) payload.put("nonce", nonce);
            body = payload.toString();
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "payload build failed", t);
            return null;
        }

        BugpunchHttp.Result result = BugpunchHttp.jsonRequest("POST", url, headers, body,
            CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        if (result == null) {
            BugpunchLog.w(TAG, "POST " + url + " → null result");
            return null;
        }
        if (!result.ok) {
            BugpunchLog.w(TAG, "POST " + url + " → " + result.code + " body=" + result.body);
            return null;
        }
        try {
            return new JSONObject(result.body);
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "POST " + url + " → bad JSON", t);
            return null;
        }
    }

    public static void submitCustom(final Context ctx, final String customToken, final Callback cb) {
        // A null context or callback returns silently with nothing reported.
        if (ctx == null || cb == null) return;
        // An empty token is rejected on the caller's thread before any thread is started.
        if (TextUtils.isEmpty(customToken)) { cb.onError("missing token"); return; }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                JSONObject response = requestCustomSignIn(ctx, customToken);
                if (response == null) cb.onError("custom sign-in failed");
                else cb.onSuccess(response);
            }
        }, "Bugpunch.SsoSignIn.custom");
        // Every call starts its own unpooled thread, so concurrent submissions run in parallel.
        t.start();
    }

    public static void submit(final Context ctx, final String provider, final String idToken,
                              final String nonce, final Callback cb) {
        if (ctx == null || cb == null) return;
        if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(idToken)) {
            cb.onError("missing provider or idToken");
            return;
        }
        // The provider is part of the thread name, which helps tell concurrent sign-ins apart.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                JSONObject response = requestSsoSignIn(ctx, provider, idToken, nonce);
                if (response == null) cb.onError("sso-sign-in failed");
                else cb.onSuccess(response);
            }
        }, "Bugpunch.SsoSignIn." + provider);
        t.start();
    }

    /**
     * Passes a null nonce, so the payload never carries a nonce key.
     */
    public static void submit(Context ctx, String provider, String idToken, Callback cb) {
        submit(ctx, provider, idToken, null, cb);
    }
}
