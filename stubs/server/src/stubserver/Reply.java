// Part of the backend replacement (see StubServer): the status and body of one answer.
package stubserver;

import com.google.gson.JsonElement;

public class Reply {
    final int code;
    final String body;
    final String contentType;

    private Reply(int code, String body, String contentType) {
        this.code = code;
        this.body = body;
        this.contentType = contentType;
    }

    static Reply json(JsonElement body) {
        return new Reply(200, StubServer.GSON.toJson(body), "application/json");
    }

    static Reply ok() {
        return new Reply(200, "{}", "application/json");
    }

    static Reply status(int code, String message) {
        return new Reply(code, message, "text/plain");
    }

    static Reply unauthorized() {
        return status(401, "Not logged in");
    }
}
