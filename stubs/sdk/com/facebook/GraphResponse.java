// Stand-in for the Facebook SDK's GraphResponse (the SDK is not part of this project).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    /** The answer's JSON, or null when the call failed. */
    public JSONObject getJSONObject() {
        return object;
    }
}
