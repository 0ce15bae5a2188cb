// Stand-in for the Facebook Graph service (not part of this project): the one stand-in user, an
// empty friend list, and the game requests sent through GameRequestDialog, kept in memory.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInGraph {
    public static final String USER_ID = "100000000000001";
    static final String FIRST_NAME = "Stand";
    static final String NAME = "Stand In";

    private static final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private static long nextRequestId = 500000000000001L;

    /** Keeps a game request and answers its new id. */
    public static synchronized String addRequest(String title, String message, String data) {
        String id = Long.toString(nextRequestId++);
        JSONObject request = new JSONObject();
        try {
            request.put("id", id).put("title", title).put("message", message).put("data", data);
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        requests.put(id, request);
        return id;
    }

    /** Answers a Graph call as the service would, or null for an error. */
    static synchronized JSONObject answer(AccessToken token, String path, HttpMethod method) throws JSONException {
        if (token == null || token.isExpired()) {
            return null;
        }
        if (method == HttpMethod.DELETE) {
            return requests.remove(path) == null ? null : new JSONObject().put("success", true);
        }
        if ("me".equals(path)) {
            return new JSONObject().put("id", USER_ID).put("first_name", FIRST_NAME).put("name", NAME);
        }
        if ("me/friends".equals(path)) {
            return new JSONObject().put("data", new JSONArray());
        }
        return requests.get(path);
    }
}
