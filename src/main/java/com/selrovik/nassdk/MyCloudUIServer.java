/*
 * NanoHTTPD-based server base class that looks up its listening port while being constructed, logs
 * each request, and routes it by HTTP method. GET and POST go to get and post, which subclasses
 * must implement. PUT, DELETE and HEAD by default answer 200 with a fixed HTML body. Static
 * helpers read the user id, access token, cloud id and redirect base URL from a request, pick an
 * app root folder, and send broadcasts, and several of them change behaviour on Utils.isNotWdNas.
 */
package com.selrovik.nassdk;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public abstract class MyCloudUIServer extends NanoHTTPD {

    private static final String TAG    = "MyCloudUIServer";
    private Context             mContext;

    public MyCloudUIServer(Context context) {
        // getPort must be static because it runs as the argument to super(), before any instance
        // exists; it can block on an HTTP request.
        super(getPort(context));
        mContext = context;
    }

    public MyCloudUIServer(String host, Context context) {
        super(host, getPort(context));
        mContext = context;
    }

    /**
     * Asks the local endpoint /sdk/v1/apps/<package name> for this app's port and parses the
     * "port" field of the JSON reply, so a body {"port":"8123"} gives 8123. Off the NAS it skips
     * the request and returns 9090. A connection or JSON error is caught and falls through to the
     * default.
     */
    public static int getPort(Context context) {
        String sdkPortUrl = "http://localhost/sdk/v1/apps/" + context.getPackageName();
        
        Log.e(TAG, "Full url::: ->" + sdkPortUrl);

        String sdkPort = "9090";

        if ( Utils.isNotWdNas() )
            return Integer.parseInt( sdkPort );

        HttpURLConnection connection = null;
        try {            
            URL url = new URL( sdkPortUrl );
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;

            // Lines are joined with '\r' in place of their original breaks, which JSON parsing
            // treats as whitespace.
            StringBuffer response = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }

            reader.close();

            final JSONObject jObj = new JSONObject( response.toString() );
            sdkPort = jObj.getString("port");            

            return Integer.parseInt( sdkPort );
        }
        catch (Exception e) {

            Log.e(TAG, "Application is not running on WD NAS");
    
            e.printStackTrace();
        }
        finally {
            if ( connection != null) {
                connection.disconnect();
            }
        }

        // Reached only when the try block threw.
        return Integer.parseInt( sdkPort );
    }

    public abstract Response get(IHTTPSession session);

    public abstract Response post(IHTTPSession session);

    /**
     * Off the NAS the folder is under external storage and is created here with a single-level
     * mkdir whose result is ignored; File normalises the path, so it has no trailing separator. On
     * the NAS the path is under the app's data directory, is not created, and keeps its trailing
     * separator, so addonName "demo" gives "<dataDir>/demo/".
     */
    public static String getRootFolder(Context context, String addonName) {
        String path;
        if (Utils.isNotWdNas()) {
            path = Environment.getExternalStorageDirectory() + File.separator + addonName + File.separator;
            File root = new File(path);
            root.mkdir();
            return root.getAbsolutePath();
        } else {
            return context.getApplicationInfo().dataDir + File.separator + addonName + File.separator;
        }

    }

    /**
     * Headers are logged for every request before dispatch; methods other than the five listed
     * fall back to NanoHTTPD's own serve.
     */
    public Response serve(IHTTPSession session) {

        Method method = session.getMethod();
        Log.d(TAG, "HTTP Method-> " + method.name());
        Log.d(TAG, "Query Parameter String-> " + session.getQueryParameterString());
        Log.d(TAG, "<-- Headers start -->");
        for (Map.Entry<String, String> entry : session.getHeaders().entrySet()) {
            Log.i(TAG, entry.getKey() + ", " + entry.getValue());
        }
        Log.d(TAG, "<-- Headers end -->");

        switch (method) {
        case POST:
            return post(session);
        case DELETE:
            return delete(session);
        case PUT:
            return put(session);
        case HEAD:
            return head(session);
        case GET:
            return get(session);
        default:
            return super.serve(session);
        }
    }

    /**
     * Default PUT handler; delete and head below are identical. Each ignores the request and
     * answers 200 with the same fixed HTML, so override them to handle those methods.
     */
    public Response put(IHTTPSession session) {
        return newFixedLengthResponse(new Response.IStatus() {
            @Override
            public int getRequestStatus() {
                return 200;
            }

            @Override
            public String getDescription() {
                return "200 OK";
            }
        }, "text/html", "<html><body>Sucess<body></html>");
    }

    public Response delete(IHTTPSession session) {
        return newFixedLengthResponse(new Response.IStatus() {
            @Override
            public int getRequestStatus() {
                return 200;
            }

            @Override
            public String getDescription() {
                return "200 OK";
            }
        }, "text/html", "<html><body>Sucess<body></html>");
    }

    public Response head(IHTTPSession session) {
        return newFixedLengthResponse(new Response.IStatus() {
            @Override
            public int getRequestStatus() {
                return 200;
            }

            @Override
            public String getDescription() {
                return "200 OK";
            }
        }, "text/html", "<html><body>Sucess<body></html>");
    }

    /**
     * On the NAS, userId is a user serial number parsed as an int, so a non-numeric value throws
     * NumberFormatException. The hidden Context.sendBroadcastAsUser is then found by reflection,
     * matching the name case-insensitively and requiring two parameters, and every match is
     * invoked. Off the NAS the intent goes out as an ordinary broadcast. Both paths set the action
     * first.
     */
    public void sendBroadCastAsUser(Intent intent, String userId, String action) {

        Log.d(TAG, "# sendCommand");
        if (!Utils.isNotWdNas()) {
            UserManager manager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            Log.d(TAG, "# fetching user for serial number: " + userId);
            UserHandle userHandle = manager.getUserForSerialNumber(Integer.parseInt(userId));

            // A null handle is only logged; the reflective call still runs with it.
            if (userHandle == null) {
                Log.w(TAG, "# userHandle is null");
            }

            // sendBroadcastAsUser is hidden API, so it is invoked via reflection
            for (java.lang.reflect.Method method : mContext.getClass().getMethods()) {
                if ("sendBroadcastAsUser".equalsIgnoreCase(method.getName())) {
                    if (method.getParameterTypes().length == 2) {
                        method.setAccessible(true);
                        intent.setAction(action);
                        try {
                            method.invoke(mContext, intent, userHandle);
                            Log.d(TAG, "# sendCommand called");
                        } catch (Exception ex) {
                            Log.e(TAG, "ex=" + ex.getMessage(), ex);
                        }
                    }
                }
            }
        } else {
            intent.setAction(action);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Returns "0" for a null session or when reading headers throws; otherwise it returns the
     * x-wd-user-id header value. The key is lower case, matching how NanoHTTPD stores header
     * names.
     */
    public static String getId(IHTTPSession session) {
        if (session == null)
            return "0";

        try {
            return session.getHeaders().get("x-wd-user-id");
        } catch (Exception ex) {
            return "0";
        }
    }

    public static String getBaseUrl(IHTTPSession session) {

        String baseUrl = session.getParms().get("redirect-ip");

        if ((baseUrl == null) || (baseUrl.length() == 0)) {
            Log.d(TAG, "##### baseUrl is empty");
            return null;
        }

        Log.d(TAG, "baseUrl " + baseUrl);

        String accToken = getAccessToken(session);

        baseUrl = baseUrl + "?access_token=" + accToken;

        return baseUrl;
    }

    public static String getAccessToken(IHTTPSession session) {
        try {
            return session.getParms().get("access_token");
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getMyCloudUserId(IHTTPSession session) {
        try {
            return session.getHeaders().get("x-wd-mycloud-id");
        } catch (Exception ex) {
            return null;
        }
    }
}
