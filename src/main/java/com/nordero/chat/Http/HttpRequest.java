/*
 * Sends HTTP or HTTPS requests to the chat server and returns the result as a JSONObject. getData
 * resolves the URL, passes it to sendRequest, times and logs the call, and on a non-200 response
 * can store an error flag and restart the app. sendRequest makes a GET when args is null and a
 * POST otherwise, with a JSON or form body. It can limit a connection's trust to a bundled BKS
 * keystore, and it retries selected status codes with quadratically growing delays. The static
 * disableSSLCertificateChecking installs a process-wide HTTPS socket factory that accepts a server
 * chain if either the platform trust store or the bundled keystore accepts it.
 */
package com.nordero.chat.Http;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpRequest {
    /**
     * Password for the bundled keystore read from R.raw.key; it is an instance field, so the
     * static method below creates a throwaway HttpRequest just to read it.
     */
    private final char[] JKS_PASSWORD = "<KEYSTORE_PASSWORD>".toCharArray();
    private static final String TAG = "HttpRequest";
    /**
     * Base delay in milliseconds; the wait before attempt n (counting from 0) is RETRY_DELAY * n *
     * n.
     */
    private static final long RETRY_DELAY = 500;
    /**
     * When true, every connection opened by sendRequest gets a socket factory that trusts only the
     * bundled keystore; the URL must then be https, because otherwise the cast to
     * HttpsURLConnection throws and the request returns the error response.
     */
    private boolean isSSL = false;

    public HttpRequest() {
    }

    public HttpRequest(boolean isSSL) {
        this.isSSL = isSSL;
    }

    // send a request; on a bad response optionally restart the app
    public JSONObject getData(String strUrl, JSONObject args, int maxRetries, boolean isJSON, boolean isRestartNeededOnBadResponse) {
        // The caller's strUrl is passed through DataAccessLayer.getServerUrl, and the resolved
        // value is what gets requested, logged and reported.
        strUrl = com.nordero.chat.DataAccessLayer.DataAccessLayer.getServerUrl(strUrl);
        long sTime = System.currentTimeMillis();

        JSONObject jo = sendRequest(strUrl, args, maxRetries, isJSON);

        long eTime = System.currentTimeMillis();
        UtilsDebug.logD(TAG, "request ok - time: " + (eTime - sTime) + ", URL: " + strUrl + ", args: " + args + ", response: " + jo.optString("response"));

        // optInt yields 0 when the response carries no responseCode, so such a response also takes
        // the error branch below.
        int error = jo.optInt("responseCode");

        if (error != HttpURLConnection.HTTP_OK) {
            UtilsDebug.logE(TAG, "error - URL: " + strUrl + ", error: " + error);

            if (isRestartNeededOnBadResponse) {
                JSONObject report = new JSONObject();

                // A failing put is only printed, so the report may be passed on with fewer fields.
                try {
                    report.put("source", TAG);
                    report.put("url", strUrl);
                    report.put("args", args);
                    report.put("response", jo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String msg = jo.optString("responseMessage", "");

                UtilsDebug.logE(TAG, "response status error - URL: " + strUrl + ",  status: " + error + ", message: " + msg + ", args: " + args);
                // The popup error flag is written to local storage before restartApp is called.
                UtilsLocalStorage.setLocalStorageInt(Globals.context, "popup", "error", 100);
                Utils.restartApp(Globals.context, report);
            }
        }

        return jo;
    }

    // GET (no args) or POST args as JSON or form data, retrying on server errors
    private JSONObject sendRequest(String strUrl, JSONObject args, int maxRetries, boolean isJSON) {
        JSONObject jo = null;
        HttpURLConnection conn = null;
        // args alone decides the method: null means a GET with no body, and any object, even an
        // empty one, means a POST.
        String method = (args == null) ? "GET" : "POST";
        int retry = 0;

        if (args == null)
            UtilsDebug.logD(TAG, "GET request - URL: " + strUrl);
        else
            UtilsDebug.logD(TAG, "POST request - URL: " + strUrl + ", args: " + args.toString());

        // Because this is a do-while, at least one attempt is made even when maxRetries is 0 or
        // negative.
        do {
            try {
                URL url = new URL(strUrl);

                // The backoff grows quadratically: retry 0 waits 0 ms, 1 waits 500 ms, 2 waits
                // 2000 ms and 3 waits 4500 ms; an interrupt here is handled by the generic catch
                // below as a failed attempt.
                Thread.sleep(RETRY_DELAY * retry * retry);

                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(method.equals("POST"));
                conn.setRequestMethod(method);

                conn.setRequestProperty("Client-Version", Utils.getVersionName());

                if (!isJSON) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0");
                } else {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                    // In JSON mode the path part of the URL is also sent as a urlPath header.
                    conn.setRequestProperty("urlPath", url.getPath().toString());
                }

                // The keystore is reloaded and the SSL setup rebuilt on every attempt; any failure
                // returns the error response at once without retrying, and the finally block still
                // disconnects.
                if (isSSL) {
                    try {
                        KeyStore trusted = KeyStore.getInstance("BKS");
                        InputStream in = null;

                        try {
                            in = ChatMahal.getInstance().getResources().openRawResource(R.raw.key);
                            trusted.load(in, JKS_PASSWORD);
                        } catch (Exception e) {
                            return Http.getErrorResponse();
                        } finally {
                            if (in != null)
                                in.close();
                        }

                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(trusted);
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, tmf.getTrustManagers(), null);
                        SSLSocketFactory sslFactory = sc.getSocketFactory();
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                        httpsConnection.setSSLSocketFactory(sslFactory);
                    } catch (Exception e) {
                        UtilsDebug.logD(TAG, e.toString());
                        return Http.getErrorResponse();
                    }
                }

                String urlParams = "";

                if (args != null) {
                    if (isJSON) {
                        urlParams = args.toString();
                    } else {
                        // Form mode appends each key=value pair followed by an ampersand, in the
                        // order keys() returns them, so {"a":"1","b":"2"} may become "a=1&b=2&";
                        // values come from optString.
                        Iterator<String> keys = args.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = args.optString(key);

                            urlParams = urlParams + key + "=" + value + "&";
                        }
                    }
                }

                // Fixed-length mode needs the body to be exactly sLen bytes. A GET sends no body,
                // and the JDK's connection would refuse to read its answer in this mode.
                int sLen = urlParams.getBytes("UTF-8").length;
                if (args != null) conn.setFixedLengthStreamingMode(sLen);

                conn.connect();

                // The body is written only for a POST, after connect, with exactly the byte count
                // fixed above.
                if (args != null) {
                    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                    out.write(urlParams);
                    out.flush();
                    out.close();
                }

                // The response is parsed before the status is read, so jo exists for every status
                // that reaches the switch.
                jo = Http.getJSONResponse(conn);

                int status = conn.getResponseCode();

                // Records how many earlier attempts came before this response, e.g. 0 when the
                // first attempt answers.
                UtilsJSON.JSONObjectPut(jo, "retryCounter", retry);

                // A 200 returns at once; the listed 4xx/5xx codes break out toward another
                // attempt; 404 and any other code add maxRetries to retry, which with the
                // increment below ends the loop: with maxRetries 3, retry goes from 0 to 3 and
                // then 4, and 4 < 3 is false.
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        UtilsDebug.logD(TAG, "HTTP_OK - URL: " + url + ", args: " + args);
                        return jo;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    case HttpURLConnection.HTTP_BAD_METHOD:
                    case HttpURLConnection.HTTP_BAD_GATEWAY:
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        UtilsDebug.logE(TAG, "HTTP " + conn.getResponseCode() + " - URL: " + url + ", args: " + args + ", response message: " + conn.getResponseMessage() + ", content: "+getHttpContent(conn));
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        UtilsDebug.logE(TAG, "HTTP Not found - URL: " + url + ", args: " + args);
                        retry+=maxRetries;
                        break;
                    default:
                        UtilsDebug.logE(TAG, "unknown response code - URL: " + url + ", args: " + args);
                        retry+=maxRetries;
                        break;
                }
            } catch (InterruptedIOException ioe) {
                // Timeouts and interrupted I/O end the loop without a retry: jo from this or an
                // earlier attempt is reused if present, otherwise built from conn, and anything
                // not reporting 200 is replaced by the interrupted response.
                if (jo == null)
                    jo = Http.getJSONResponse(conn);

                int error = jo.optInt("responseCode", 0);

                if (error != HttpURLConnection.HTTP_OK)
                    jo = Http.getInterruptedResponse(ioe);

                return jo;
            } catch (Exception e) {
                // Any other failure is logged and the attempt counts toward a retry, with jo
                // rebuilt from the connection's current state.
                UtilsDebug.logE(TAG, "error streaming - URL: " + strUrl + ", e: " + e.toString() + ", args: " + args);
                jo = Http.getJSONResponse(conn);
            } finally {
                // Runs on every exit from the try, including the early returns, so each attempt's
                // connection is closed.
                if (conn != null)
                    conn.disconnect();
            }

            retry++;

            UtilsDebug.logD(TAG, "trying again " + retry + "/" + maxRetries);
        } while (retry < maxRetries);

        // Reached only when no attempt returned; jo then holds the last attempt's response, or the
        // generic error response if none was produced.
        UtilsDebug.logE(TAG, "aborting POST, too many retries.");

        if (jo == null)
            jo = Http.getErrorResponse();

        return jo;
    }

    /**
     * Never throws: a failure to read the content becomes the exception's text, so the error log
     * still gets a string.
     */
    private String getHttpContent(HttpURLConnection conn) {

        try {
            return conn.getContent().toString();
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * Replaces the default HttpsURLConnection socket factory for the whole process, which affects
     * later connections that set no factory of their own, such as those made with isSSL false. If
     * either trust manager is not found, or any step throws, nothing is installed and the failure
     * is silently ignored.
     */
    public static void disableSSLCertificateChecking() {
        try {
            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes this factory use the platform's default
            // trust store.
            defaultTmf.init((KeyStore) null);
            final X509TrustManager defaultTm = findX509TrustManager(defaultTmf.getTrustManagers());

            KeyStore bundled = KeyStore.getInstance("BKS");
            InputStream in = null;

            try {
                in = ChatMahal.getInstance().getResources().openRawResource(R.raw.key);
                bundled.load(in, new HttpRequest().JKS_PASSWORD);
            } finally {
                if (in != null)
                    in.close();
            }

            TrustManagerFactory bundledTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            bundledTmf.init(bundled);
            final X509TrustManager bundledTm = findX509TrustManager(bundledTmf.getTrustManagers());

            if (defaultTm == null || bundledTm == null)
                return;

            // Client chains are checked only against the platform store, and the accepted issuers
            // are the platform issuers followed by the bundled ones.
            TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] a = defaultTm.getAcceptedIssuers();
                    X509Certificate[] b = bundledTm.getAcceptedIssuers();
                    X509Certificate[] all = new X509Certificate[a.length + b.length];
                    System.arraycopy(a, 0, all, 0, a.length);
                    System.arraycopy(b, 0, all, a.length, b.length);
                    return all;
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTm.checkClientTrusted(certs, authType);
                }

                // A server chain rejected by the platform store gets a second check against the
                // bundled keystore, and fails only if both reject it.
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    try {
                        defaultTm.checkServerTrusted(certs, authType);
                    } catch (CertificateException e) {
                        bundledTm.checkServerTrusted(certs, authType);
                    }
                }
            } };

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first X509TrustManager in the array, or null when there is none, including for
     * an empty array.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] managers) {
        for (TrustManager tm : managers) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        return null;
    }
}
