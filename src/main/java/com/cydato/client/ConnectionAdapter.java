/*
 * Static HTTP client for a REST API of tasks, folders, labels, alerts, user info and push
 * registration. Each public method builds a fresh Apache HttpClient with a 10 s connect timeout
 * and a 15 s socket timeout, adds the version header through addVersionHeader, attaches a bearer
 * token, executes the request and maps the response to a model, a string or a status code. Token
 * state is shared through the static mToken and Config: auth stores the first token, most later
 * calls read it from Config before sending, and they replace it with the X-Auth-Token response
 * header when one is present, so the token can change after every call. Read methods that return
 * models throw UnauthorizedException on 401 and otherwise return null on failure; the mutating
 * methods return the HTTP status, or 500 when building or executing the request throws.
 */
package com.cydato.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class ConnectionAdapter {

    /**
     * Resolved once when the class loads, so setting the system property afterwards has no effect.
     * Every method appends a path that starts with "/" directly to this value, so it should not
     * end with a slash.
     */
    private static final String BASE_URL = System.getProperty("cydato.api", "https://api.watchservice.example");
    /**
     * Upper bound on attempts in the retrying read methods. A loop stops as soon as a non-null
     * result is parsed, so a server that keeps sending an unparsable body costs three requests
     * before null is returned.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * In-memory copy of the bearer token, shared by every method and overwritten by nearly every
     * call: read from Config before a request, or taken from the X-Auth-Token header after one. It
     * starts as "" until the first method assigns it.
     */
    private static String mToken = "";

    /**
     * Returns only the in-memory copy and does not consult Config, so it is "" until auth or a
     * request method has run in this process.
     */
    public static String get_token() {
        return mToken;
    }

    /**
     * Tags the request with the app's versionName, for example "android-2.1", and falls back to
     * "android-0.0.0" when the package lookup throws. It returns the same object it was given,
     * which lets callers cast it back to HttpPost, HttpGet or HttpDelete.
     */
    private static HttpRequestBase addVersionHeader(HttpRequestBase reqBase, Context cntx) {
        String versionName = "0.0.0";
        try {
            PackageInfo pInfo = cntx.getPackageManager().getPackageInfo(cntx.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {}
        reqBase.setHeader("X-client", "android-" + versionName);
        return reqBase;
    }

    /**
     * Exchanges an authorization code for an access token. It returns the server's status code
     * once a response arrives, and 500 only when building or executing the request throws. The
     * token is stored in mToken and in Config only when the body parses into an AuthResponse; a
     * parse failure is logged but still returns the real status.
     */
    public static int auth(String code, String client_id, String client_secret, Context cntx) {
        Log.d("Watchete", "Creating client for auth");
        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        // The same four values are sent twice, appended unencoded to the query string here and
        // URL-encoded in the form body below.
        String methodURL = "/v1/oauth/token?grant_type=authorization_code&code=" + code
                + "&client_id=" + client_id + "&client_secret=" + client_secret;

        HttpPost http = (HttpPost)addVersionHeader(new HttpPost(BASE_URL + methodURL), cntx);
        http.setHeader("Content-type", "application/x-www-form-urlencoded");

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
            nameValuePairs.add(new BasicNameValuePair("code", code));
            nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
            nameValuePairs.add(new BasicNameValuePair("client_secret", client_secret));
            http.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            // Unlike the other request methods, this one sends no Authorization header and ignores
            // any X-Auth-Token header in the response.
            HttpResponse response = client.execute(http);
            Log.d("Watchete", response.getStatusLine().toString());

            try {
                HttpEntity entity = response.getEntity();
                InputStream tokenRespStream = entity.getContent();

                String json = convertStreamToString(tokenRespStream);

                tokenRespStream.close();

                // Gson leaves access_token null when the JSON lacks that key. An error body that
                // parses therefore sets mToken to null and stores null in Config, while an empty
                // body makes fromJson return null and the next line throw into the inner catch.
                AuthResponse tokenResponse = new GsonBuilder().create().fromJson(json, AuthResponse.class);

                mToken = tokenResponse.access_token;
                Log.d("Watchete", "Token returned");

                Config.setmToken(mToken, cntx);
            } catch (Exception ex) {
                Log.e("Watchete", ex.getMessage());
            }
            // Reached whether or not the token was parsed, so callers must check the code
            // themselves: a 400 with a JSON error body returns 400 here, after the parsing above
            // has already run.
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return 500;
    }

    /**
     * Registers a device token with the server and returns the registrationId it sends back. It
     * returns "" when the request or the parsing throws, and null when the response parses but has
     * no registrationId. It reads the token from Config but never saves a rotated one from the
     * response.
     */
    public static String registerForPushNotifications(String deviceToken, String registrationId, Context cntx) {

        Log.d("Watchete", "Creating client for notifications registering");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/user/registerforpushnotifications";

        HttpPost http = (HttpPost)addVersionHeader(new HttpPost(BASE_URL + methodURL), cntx);
        http.setHeader("Content-type", "application/json");

        try {
            mToken = Config.getmToken(cntx);
            http.setHeader("Authorization", "bearer " + mToken);
            // This Gson instance is used only to parse the response; the request body below is
            // built by hand.
            Gson gson = new GsonBuilder().create();
            // The JSON is built by string concatenation with no escaping, and the registrationId
            // key is left out when the argument is null. For example, deviceToken "abc" with a
            // null id gives {"platform":"gcm", "token":"abc"}.
            String json = "{" +
                        "\"platform\":\"gcm\", " +
                        "\"token\":\"" + deviceToken + "\"" +
                        (registrationId != null ? ", \"registrationId\":\"" + registrationId + "\"" : "") +
                       "}";
            http.setEntity(new StringEntity(json, "UTF8"));

            HttpResponse response = client.execute(http);
            Log.d("Watchete", response.getStatusLine().toString());

            try {
                HttpEntity entity = response.getEntity();
                InputStream tokenRespStream = entity.getContent();

                json = convertStreamToString(tokenRespStream);

                tokenRespStream.close();

                NotificationRegistrationResponse notificationRegistrationResponse = gson.fromJson(json, NotificationRegistrationResponse.class);
                Log.d("Watchete", "Registration token returned: " + notificationRegistrationResponse.registrationId);

                return notificationRegistrationResponse.registrationId;
            } catch (Exception ex) {
                Log.e("Watchete", ex.getMessage());
            }
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return "";
    }


    /**
     * Uses the caller's accessToken rather than Config, and neither reads nor changes mToken. The
     * response body is ignored; the result is the HTTP status, or 500 when the request throws.
     */
    public static int unregisterForPushNotifications(String accessToken, String registrationId, Context cntx) {

        Log.d("Watchete", "unregistering client from notifications");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/user/unregisterFromPushNotifications";

        HttpPost http = (HttpPost)addVersionHeader(new HttpPost(BASE_URL + methodURL), cntx);
        http.setHeader("Content-type", "application/json");

        try {
            http.setHeader("Authorization", "bearer " + accessToken);
            // registrationId is inserted unescaped, so a null argument sends the JSON string
            // "null".
            String json = "{\"registrationId\": \"" + registrationId + "\"}";
            http.setEntity(new StringEntity(json, "UTF8"));

            HttpResponse response = client.execute(http);
            Log.d("Watchete", response.getStatusLine().toString());

            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return 500;
    }

    /**
     * Fetches tasks, filtered to the given ids when ids is non-null. Each attempt rereads the
     * token, executes the request, saves any rotated token and parses the body as a TaskModel
     * array. It returns null after MAX_RETRIES failed attempts, and a 401 escapes at once as
     * UnauthorizedException.
     */
    public static TaskModel[] get_tasks(Context cntx, String[] ids) throws UnauthorizedException {
        Log.d("Watchete", "Creating client for getting tasks");
        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/task/get";
        if (ids != null) {
            String query = "?";
            // Builds repeated parameters; for example, ids {"a","b"} gives "?taskId=a&taskId=b&"
            // before the trim below. Ids are appended unencoded.
            for (String taskId:ids) query = query + "taskId=" + taskId + "&";
            // Drops the trailing "&". For an empty array the query is just "?", and this removes
            // it, so the request goes out with no filter at all.
            query = query.substring(0, query.length() - 1);

            methodURL = methodURL + query;
        }

        // The same HttpGet is reused on every retry; only its Authorization header is replaced
        // through setHeader on each attempt.
        HttpGet httpget = (HttpGet)addVersionHeader(new HttpGet(BASE_URL + methodURL), cntx);

        TaskModel[] tasks = null;
        for (int i=0; i < MAX_RETRIES && tasks == null; i++) {
            try {
                // Reread on every attempt so that a token rotated by the previous attempt's
                // response header is the one sent.
                mToken = Config.getmToken(cntx);

                httpget.setHeader("Authorization", "bearer " + mToken);
                HttpResponse response = client.execute(httpget);
                Log.d("Watchete", response.getStatusLine().toString());

                try {
                    // When the header is absent the array is empty and indexing it throws; the
                    // inner catch absorbs that, so the token stored in Config stays unchanged.
                    Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                    mToken = HeaderResponse[0].getValue();
                    Log.d("Watchete", "Token returned");

                    Config.setmToken(mToken, cntx);

                } catch (Exception ex) {
                    Log.e("Watchete", ex.getMessage());
                }
                HttpEntity entity = response.getEntity();
                // The 401 check comes after the token update, so a rotated token sent with a 401
                // response is still saved. The exception goes to the UnauthorizedException catch
                // below and is rethrown, which leaves the loop without retrying.
                if (response.getStatusLine().getStatusCode() == 401) {
                    throw new UnauthorizedException("Unauthorized");
                }
                else if (entity != null) {
                    InputStream instream = entity.getContent();
                    String json = convertStreamToString(instream);

                    instream.close();

                    // Non-401 error responses are parsed here too. An error object cannot be read
                    // as an array, so Gson throws, the outer catch logs it and the loop tries
                    // again; a body that parses to null also causes another attempt.
                    tasks = new GsonBuilder().create().fromJson(json, TaskModel[].class);
                }
            } catch (UnauthorizedException e) {
                throw new UnauthorizedException("Unauthorized");
            } catch (Exception e) {
                Log.e("Watchete", e.getMessage());
            }
        }
        return tasks;
    }

    /**
     * Fetches one folder's content, or the content requested without a parentId when the argument
     * is null. It uses the same retry, token-rotation and 401 handling as get_tasks and returns
     * null after MAX_RETRIES attempts without a parsed FolderModel.
     */
    public static FolderModel get_folder_content(Context cntx, String parentId) throws UnauthorizedException {
        Log.d("Watchete", "Creating client for getting folder content for folder" + parentId);

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/folder/getContent";
        // parentId is appended without URL encoding.
        if (parentId != null) methodURL = methodURL + "?parentId=" + parentId;

        HttpGet httpget = (HttpGet)addVersionHeader(new HttpGet(BASE_URL + methodURL), cntx);

        FolderModel folder = null;
        for (int i=0; i<MAX_RETRIES && folder == null; i++)
        {
            try {
                mToken = Config.getmToken(cntx);

                httpget.setHeader("Authorization", "bearer " + mToken);
                HttpResponse response = client.execute(httpget);
                Log.d("Watchete", response.getStatusLine().toString());
                try {
                    Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                    mToken = HeaderResponse[0].getValue();
                    Log.d("Watchete", "Token returned");

                    Config.setmToken(mToken, cntx);

                } catch (Exception ex) {
                    Log.e("Watchete", ex.getMessage());
                }
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() == 401) {
                    throw new UnauthorizedException("Unauthorized");
                }
                else if (entity != null) {
                    InputStream instream = entity.getContent();
                    String json = convertStreamToString(instream);

                    instream.close();

                    folder = new GsonBuilder().create().fromJson(json, FolderModel.class);
                }

            } catch (UnauthorizedException e) {
                throw new UnauthorizedException("Unauthorized");
            } catch (Exception e) {
                Log.e("Watchete", e.getMessage());
            }
        }
        return folder;
    }

    /**
     * Fetches label strings using the same retry loop as get_tasks. The one difference is that the
     * Authorization header is set only when Config returns a non-null token.
     */
    public static String[] get_popular_labels(Context cntx) throws UnauthorizedException {
        Log.d("Watchete", "Creating client for getting labels");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/task/getsampletaskslabels";

        HttpGet httpget = (HttpGet)addVersionHeader(new HttpGet(BASE_URL + methodURL), cntx);

        String[] labels = null;
        for (int i=0; i<MAX_RETRIES && labels == null; i++)
        {
            try {
                mToken = Config.getmToken(cntx);

                // Because the request object is reused, a header set on an earlier attempt stays
                // in place if a later read of Config returns null.
                if (mToken != null)	httpget.setHeader("Authorization", "bearer " + mToken);
                HttpResponse response = client.execute(httpget);
                Log.d("Watchete", response.getStatusLine().toString());

                try {
                    Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                    mToken = HeaderResponse[0].getValue();
                    Log.d("Watchete", "Token returned");

                    Config.setmToken(mToken, cntx);

                } catch (Exception ex) {
                    Log.e("Watchete", ex.getMessage());
                }
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() == 401) {
                    throw new UnauthorizedException("Unauthorized");
                }
                else if (entity != null) {
                    InputStream instream = entity.getContent();
                    String json = convertStreamToString(instream);

                    instream.close();

                    // The TypeToken produces the same type as String[].class; either way the body
                    // must be a JSON array of strings, for example ["news","sports"].
                    Type listType = new TypeToken<String[]>() {}.getType();
                    labels = new GsonBuilder().create().fromJson(json, listType);
                }
            } catch (UnauthorizedException e) {
                throw new UnauthorizedException("Unauthorized");
            } catch (Exception e) {
                Log.e("Watchete", e.getMessage());
            }
        }
        return labels;
    }

    /**
     * Single attempt, with no retry loop. It saves any rotated token and returns the raw status,
     * including 401, instead of throwing UnauthorizedException; it returns 500 when the request
     * throws. taskId is appended to the query unencoded.
     */
    public static int DeleteTask(String taskId, Context cntx) {
        Log.d("Watchete", "Creating client for deleting tasks");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/task/delete?taskId=" + taskId;

        HttpDelete http = (HttpDelete)addVersionHeader(new HttpDelete(BASE_URL + methodURL), cntx);

        try {
            mToken = Config.getmToken(cntx);
            http.setHeader("Authorization", "bearer " + mToken);
            HttpResponse response = client.execute(http);
            Log.d("Watchete", response.getStatusLine().toString());
            try {
                Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                mToken = HeaderResponse[0].getValue();
                Log.d("Watchete", "Token returned");

                Config.setmToken(mToken, cntx);

            } catch (Exception ex) {
                Log.e("Watchete", ex.getMessage());
            }
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return 500;
    }

    /**
     * Posts a copy of the task to the server. It returns 401 directly, 1418 when an error body
     * carries the code TooManyTasks, the raw status for every other response, and 500 when
     * something in the request path throws.
     */
    public static int CreateTask(TaskModel task, Context cntx) {
        Log.d("Watchete", "Creating client for creating tasks");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        Gson gson = new GsonBuilder().create();

        TaskModel newTask = new TaskModel();

        try {
            // A JSON round trip makes a deep copy, so clearing fields below does not change the
            // caller's task.
            newTask = gson.fromJson(gson.toJson(task), TaskModel.class);
        } catch (Exception ex) {
            Log.e("Watchete", ex.getMessage());
        }

        // Gson's default builder omits null fields when serializing, so id and data are left out
        // of the request body entirely.
        newTask.id = null;
        newTask.data = null;
        String methodURL = "/v1/task/set";

        HttpPost http = (HttpPost)addVersionHeader(new HttpPost(BASE_URL + methodURL), cntx);

        try {
            String json = gson.toJson(newTask);
            mToken = Config.getmToken(cntx);

            http.setHeader("Authorization", "bearer " + mToken);
            http.setEntity(new StringEntity(json, "UTF8"));
            http.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(http);
            Log.d("Watchete", response.getStatusLine().toString());
            try {
                Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                mToken = HeaderResponse[0].getValue();
                Log.d("Watchete", "Token returned");

                Config.setmToken(mToken, cntx);

            } catch (Exception ex) {
                Log.e("Watchete", ex.getMessage());
            }

            // The 401 result is returned before the body is read, so an error code inside a 401
            // body is never inspected.
            if (response.getStatusLine().getStatusCode() == 401) {
                return 401;
            }
            else if (response.getStatusLine().getStatusCode() >= 400) {
                // Only error statuses of 400 and above have their body read. A body whose code is
                // anything other than TooManyTasks falls through to the raw status. A body with no
                // code field makes the equals call throw, and the outer catch then returns 500.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    json = convertStreamToString(instream);

                    instream.close();
                    ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                    // app-specific status for the task limit being reached
                    if (errorResponse.code.equals("TooManyTasks")) return 1418;
                }
            }
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return 500;
    }

    /**
     * Asks the server to copy a shared task identified by taskKey, which is appended to the query
     * unencoded. The POST carries no body. Token rotation and result mapping match CreateTask:
     * 401, 1418 for TooManyTasks, the raw status, or 500 when the request throws.
     */
    public static int CopyTask(String taskKey, Context cntx) {
        Log.d("Watchete", "Creating client for copying tasks");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        // This Gson instance is used only to parse error bodies.
        Gson gson = new GsonBuilder().create();

        String methodURL = "/v1/task/copyshared?key=" + taskKey;

        HttpPost http = (HttpPost)addVersionHeader(new HttpPost(BASE_URL + methodURL), cntx);
        try {
            mToken = Config.getmToken(cntx);

            http.setHeader("Authorization", "bearer " + mToken);

            HttpResponse response = client.execute(http);
            Log.d("Watchete", response.getStatusLine().toString());
            try {
                Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                mToken = HeaderResponse[0].getValue();
                Log.d("Watchete", "Token returned");

                Config.setmToken(mToken, cntx);

            } catch (Exception ex) {
                Log.e("Watchete", ex.getMessage());
            }
            if (response.getStatusLine().getStatusCode() == 401) {
                return 401;
            }
            else if (response.getStatusLine().getStatusCode() >= 400) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    String json = convertStreamToString(instream);

                    instream.close();
                    ErrorResponse errorResponse = gson.fromJson(json, ErrorResponse.class);
                    // app-specific status for the task limit being reached
                    if (errorResponse.code.equals("TooManyTasks")) return 1418;
                }
            }
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return 500;
    }

    /**
     * Single attempt, with no retry loop. Returns the parsed UserInfo, or null when the response
     * has no entity or the request or parsing throws. A 401 throws UnauthorizedException.
     */
    public static UserInfo get_user_info(Context cntx) throws UnauthorizedException {
        Log.d("Watchete", "Creating client for getting user info");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/user/getInfo";

        HttpGet httpget = (HttpGet)addVersionHeader(new HttpGet(BASE_URL + methodURL), cntx);

        try {
            mToken = Config.getmToken(cntx);

            // The header is left off when Config returns null, so the request still goes out with
            // no Authorization at all.
            if (mToken != null)	httpget.setHeader("Authorization", "bearer " + mToken);
            HttpResponse response = client.execute(httpget);
            Log.d("Watchete", response.getStatusLine().toString());

            try {
                Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                mToken = HeaderResponse[0].getValue();
                Log.d("Watchete", "Token returned");

                Config.setmToken(mToken, cntx);

            } catch (Exception ex) {
                Log.e("Watchete", ex.getMessage());
            }
            HttpEntity entity = response.getEntity();
            // As in the retrying methods, a token rotated on a 401 response is saved before the
            // exception is thrown. The UnauthorizedException catch below rethrows it past the
            // generic catch, so it is not turned into a null result.
            if (response.getStatusLine().getStatusCode() == 401) {
                throw new UnauthorizedException("Unauthorized");
            }
            else if (entity != null) {
                InputStream instream = entity.getContent();
                String json = convertStreamToString(instream);

                instream.close();

                return new GsonBuilder().create().fromJson(json, UserInfo.class);
            }
        } catch (UnauthorizedException e) {
            throw new UnauthorizedException("Unauthorized");
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return null;
    }

    /**
     * Fetches sample tasks with the same retry loop as get_tasks but without any query. The
     * Authorization header is set only when Config returns a non-null token.
     */
    public static TaskModel[] get_popular_tasks(Context cntx) throws UnauthorizedException {
        Log.d("Watchete", "Creating client for getting popular tasks");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        String methodURL = "/v1/task/getsampletasks";

        HttpGet httpget = (HttpGet)addVersionHeader(new HttpGet(BASE_URL + methodURL), cntx);

        TaskModel[] tasks = null;
        for (int i=0; i<MAX_RETRIES && tasks == null; i++)
        {
            try {
                mToken = Config.getmToken(cntx);

                if (mToken != null)	httpget.setHeader("Authorization", "bearer " + mToken);
                HttpResponse response = client.execute(httpget);
                Log.d("Watchete", response.getStatusLine().toString());
                try {
                    Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                    mToken = HeaderResponse[0].getValue();
                    Log.d("Watchete", "Token returned");

                    Config.setmToken(mToken, cntx);

                } catch (Exception ex) {
                    Log.e("Watchete", ex.getMessage());
                }
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() == 401) {
                    throw new UnauthorizedException("Unauthorized");
                }
                else if (entity != null) {
                    InputStream instream = entity.getContent();
                    String json = convertStreamToString(instream);

                    instream.close();

                    tasks = new GsonBuilder().create().fromJson(json, TaskModel[].class);
                }

            } catch (UnauthorizedException e) {
                throw new UnauthorizedException("Unauthorized");
            } catch (Exception e) {
                Log.e("Watchete", e.getMessage());
            }
        }
        return tasks;
    }

    /**
     * Fetches sample tasks for one label string using the same retry loop as get_popular_tasks. A
     * null labels argument throws NullPointerException in URLEncoder before any request is made,
     * and that exception is not caught here.
     */
    public static TaskModel[] get_popular_tasks_by_labels(Context cntx, String labels) throws UnauthorizedException {
        Log.d("Watchete", "Creating client for getting popular tasks by labels");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        // The single-argument encode uses the platform default charset; for example "my label"
        // becomes "my+label" in the query.
        String methodURL = "/v1/task/getsampletasksbylabels?label=" + URLEncoder.encode(labels);


        HttpGet httpget = (HttpGet)addVersionHeader(new HttpGet(BASE_URL + methodURL), cntx);

        TaskModel[] tasks = null;
        for (int i=0; i<MAX_RETRIES && tasks == null; i++)
        {
            try {
                mToken = Config.getmToken(cntx);

                if (mToken != null)	httpget.setHeader("Authorization", "bearer " + mToken);
                HttpResponse response = client.execute(httpget);
                Log.d("Watchete", response.getStatusLine().toString());
                try {
                    Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                    mToken = HeaderResponse[0].getValue();
                    Log.d("Watchete", "Token returned");

                    Config.setmToken(mToken, cntx);

                } catch (Exception ex) {
                    Log.e("Watchete", ex.getMessage());
                }
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() == 401) {
                    throw new UnauthorizedException("Unauthorized");
                }
                else if (entity != null) {
                    InputStream instream = entity.getContent();
                    String json = convertStreamToString(instream);

                    instream.close();

                    tasks = new GsonBuilder().create().fromJson(json, TaskModel[].class);
                }

            } catch (UnauthorizedException e) {
                throw new UnauthorizedException("Unauthorized");
            } catch (Exception e) {
                Log.e("Watchete", e.getMessage());
            }
        }
        return tasks;
    }

    /**
     * Requests one page of alerts with count=10, filtered to one task when taskId is non-null.
     * Single attempt; returns null when the response has no entity or the request or parsing
     * throws. A 401 throws UnauthorizedException.
     */
    public static AlertRange get_alerts(String taskId, String continuationToken, Context cntx) throws UnauthorizedException {
        Log.d("Watchete", "Creating client for getting alerts");

        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        // The continuationToken is appended unencoded, and string concatenation turns a null token
        // into the literal text "null".
        String methodURL = "/v1/alert/range?count=10&continuationToken=" + continuationToken;
        // When taskId is present the whole path is rebuilt, with the lowercase "taskid" parameter
        // placed before the continuation token.
        if (taskId != null) methodURL = "/v1/alert/range?count=10&taskid=" + taskId + "&continuationToken=" + continuationToken;

        HttpGet http = (HttpGet)addVersionHeader(new HttpGet(BASE_URL + methodURL), cntx);

        try {
            mToken = Config.getmToken(cntx);

            http.setHeader("Authorization", "bearer " + mToken);
            HttpResponse response = client.execute(http);
            Log.d("Watchete", response.getStatusLine().toString());

            try {
                Header[] HeaderResponse = response.getHeaders("X-Auth-Token");
                mToken = HeaderResponse[0].getValue();
                Log.d("Watchete", "Token returned");

                Config.setmToken(mToken, cntx);

            } catch (Exception ex) {
                Log.e("Watchete", ex.getMessage());
            }
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 401) {
                throw new UnauthorizedException("Unauthorized");
            }
            else if (entity != null) {
                InputStream instream = entity.getContent();
                String json = convertStreamToString(instream);

                instream.close();
                return new GsonBuilder().create().fromJson(json, AlertRange.class);
            }
        } catch (UnauthorizedException e) {
            throw new UnauthorizedException("Unauthorized");
        } catch (Exception e) {
            Log.e("Watchete", e.getMessage());
        }
        return null;
    }

    /**
     * Gson target for the token response; it matches JSON keys to field names exactly, and only
     * access_token is read.
     */
    private class AuthResponse {
        public String access_token;
    }

    /**
     * Gson target for the push registration response; a missing registrationId key leaves the
     * field null.
     */
    private class NotificationRegistrationResponse {
        public String registrationId;
    }

    /**
     * Gson target for error bodies in CreateTask and CopyTask; those methods read only code, while
     * message is parsed but not used there.
     */
    public class ErrorResponse {
        public String code;
        public String message;
    }

    /**
     * Reads the whole stream as text line by line and appends "\n" after each line, so CRLF
     * endings become LF and any non-empty result ends with a newline. The reader uses the platform
     * default charset. It returns whatever was read before an IOException, possibly "", and it
     * always closes the stream, so the close() calls made afterwards by callers act on a stream
     * that is already closed.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e("Watchete", e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("Watchete", e.getMessage());
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
