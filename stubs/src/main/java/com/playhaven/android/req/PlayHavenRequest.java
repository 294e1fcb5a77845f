// Stand-in for the ad SDK: a GET of an API server path, answered on the caller's thread.
package com.playhaven.android.req;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PlayHavenRequest {

    private final String _path;

    private final Uri.Builder _query = new Uri.Builder();

    private RequestListener _responseHandler;

    public PlayHavenRequest(String path) {
        _path = path;
    }

    public void put(String name, Object value) {
        if (value != null) {
            _query.appendQueryParameter(name, value.toString());
        }
    }

    public void setResponseHandler(RequestListener responseHandler) {
        _responseHandler = responseHandler;
    }

    public void send(Context context) {
        try {
            String responseJson = get(context);
            if (_responseHandler != null) {
                _responseHandler.handleResponse(context, responseJson);
            }
        } catch (PlayHavenException e) {
            PlayHaven.e("%s failed: %s", _path, e.getMessage());
            if (_responseHandler != null) {
                _responseHandler.handleResponse(context, e);
            }
        }
    }

    private String get(Context context) throws PlayHavenException {
        SharedPreferences prefs = PlayHaven.getPreferences(context);
        String server = prefs.getString(PlayHaven.Config.APIServer.name(), "");
        if (server.isEmpty()) {
            throw new PlayHavenException("no API server set");
        }
        Uri uri = Uri.parse(server).buildUpon().appendEncodedPath(_path).encodedQuery(_query.build().getEncodedQuery())
            .appendQueryParameter("token", prefs.getString(PlayHaven.Config.Token.name(), ""))
            .appendQueryParameter("plugin", PlayHaven.getVendorCompat().getVendorId()).build();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new PlayHavenException("API server answered HTTP " + status);
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new PlayHavenException("could not reach the API server: " + e);
        }
    }
}
