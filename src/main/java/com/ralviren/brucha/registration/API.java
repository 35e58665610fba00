/*
 * Each API object carries one request: a method name plus parameters gathered by putParam, and
 * execute runs it on an AsyncTask. The background step posts to the shared address plus the method
 * and turns any exception or non-200 status into an error string. Otherwise it parses the body
 * with Gson into the listener's type argument, and onPostExecute passes the outcome to the
 * listener on the main thread.
 */
package com.ralviren.brucha.registration;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

// POSTs the parameters form-encoded to the server address + method; reads the JSON answer into T.
public class API {

    /**
     * Read when the background task runs, not when the request is prepared, so it must be set
     * before execute and is joined to the method by plain concatenation.
     */
    public static String sServerUrl;

    private final String mMethod;
    private final StringBuilder mParams = new StringBuilder();

    public interface ApiListener<T> {
        void loadComplete(T result);

        void loadError(String message);
    }

    private API(String method) {
        mMethod = method;
    }

    public static API prepareRequest(String method) {
        return new API(method);
    }

    public API putParam(String name, String value) {
        // Adds & only after the first pair, so putParam("a","1").putParam("b","x y") gives
        // a=1&b=x%20y.
        mParams.append(mParams.length() == 0 ? "" : "&").append(Uri.encode(name)).append('=').append(Uri.encode(value));
        return this;
    }

    public void execute() {
        execute(null);
    }

    public <T> void execute(final ApiListener<T> listener) {
        new AsyncTask<Void, Void, Object>() {
            String mError;

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(sServerUrl + mMethod).openConnection();
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(mParams.toString().getBytes("UTF-8"));
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    String json = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    // The target type is the first generic interface of the listener's class, so
                    // the listener must be a class that implements ApiListener with a concrete
                    // type argument, such as an anonymous ApiListener<Categories>. With no
                    // listener the body is read but not parsed.
                    return listener == null ? null : new Gson().fromJson(json,
                            ((ParameterizedType) listener.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0]);
                } catch (Exception e) {
                    mError = mMethod + ": " + e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // mError is set only in the catch, so a null parse result still goes to
                // loadComplete.
                if (listener != null && mError != null) {
                    listener.loadError(mError);
                } else if (listener != null) {
                    listener.loadComplete((T) result);
                }
            }
        }.execute();
    }
}
