/*
 * Serves each GET or POST request by handing it to a native handler and wrapping the bytes it
 * returns in a fixed-length response. get passes an empty body, while post first parses the body
 * and passes the entry stored under "postData". getNativeResponse flattens the request into
 * method, URI, query string and a header block, then calls the native method; if that method is
 * not linked, it falls back to an empty body. getResponse turns the native status and content type
 * into library values, defaulting to OK and text/html.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.util.Log;

import com.selrovik.nassdk.MyCloudUIServer;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class MyCloudWD extends MyCloudUIServer {
    private static final String TAG = "MyCloudWD";

    private static final String emptyString = "";

    public MyCloudWD(Context context) {
        super(context);
    }

    @Override
    public Response get(IHTTPSession session) {
        NativeResponseContainer response = getNativeResponse(session, emptyString);
        return getResponse(response);
    }

    @Override
    public Response post(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        // Make sure we handle multipart form data as well as other
        try {
            // A parse failure is only logged, so the request still goes to the native handler,
            // possibly with no body.
            session.parseBody(files);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        // files.get yields null when there is no "postData" entry, and that null is passed to
        // native code as the body.
        String postData = files.get("postData");
        NativeResponseContainer response = getNativeResponse(session, postData);
        return getResponse(response);
    }

    private NativeResponseContainer getNativeResponse(IHTTPSession session, String postData) {
        NativeResponseContainer response;
        try {
            String httpHeader = getHttpHeader(session);
            String httpMethod = session.getMethod().name();
            String uri = session.getUri();
            String query = session.getQueryParameterString();

            response = nativeGetHttpResponse(httpMethod, uri, query, httpHeader, postData);
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, error.getLocalizedMessage());
            // A fresh container keeps status 0 and a null content type, so getResponse answers
            // with an empty text/html body, falling back to OK when no Status carries code 0.
            response = new NativeResponseContainer();
            response.content = new byte[0];
        }
        return response;
    }

    public static String getRootFolder(Context context) {
        String rootFolder = MyCloudUIServer.getRootFolder(context, "Xeoma");
        Log.d(TAG, "Root Folder: " + rootFolder);
        return rootFolder;
    }

    private String getHttpHeader(IHTTPSession session) {
        StringBuilder result = new StringBuilder();
        Map<String, String> headers = session.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            result.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        return result.toString();
    }

    private Response getResponse(NativeResponseContainer response) {
        return newFixedLengthResponse(
                getResponseStatus(response.status),
                getResponseContentType(response.contentType),
                new ByteArrayInputStream(response.content),
                response.content.length
        );
    }

    private String getResponseContentType(String contentType) {
        if (contentType == null || contentType.isEmpty()) {
            contentType = "text/html";
        }
        return contentType;
    }

    private Response.Status getResponseStatus(int requestStatus) {
        Response.Status status = Response.Status.OK;
        // The linear scan takes the first Status whose code equals the native one; an unmatched
        // code leaves the OK default.
        for (Response.Status possibleVariant : Response.Status.values()) {
            if (possibleVariant.getRequestStatus() == requestStatus) {
                status = possibleVariant;
                break;
            }
        }
        return status;
    }

    private int getStatusNumber(String statusNumLine) {
        int statusNum = 0;

        try {
            statusNum = Integer.parseInt(statusNumLine);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return statusNum;
    }

    /* Native methods */
    private native NativeResponseContainer nativeGetHttpResponse(String httpMethod, String uri, String query, String httpHeader, String postData);
}
