// Part of the backend replacement (see StubServer): accounts and sessions.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.UUID;

class CoreApi {

    static void register(StubServer server) {
        server.on("POST", "login", request -> {
            JsonObject user = server.first("users", "username", request.get("username"));
            if (user == null || !user.get("password").getAsString().equals(request.get("password"))
                    || !user.getAsJsonArray("schools").contains(new com.google.gson.JsonPrimitive(request.getInt("idSchool")))) {
                return Reply.unauthorized();
            }
            String token = UUID.randomUUID().toString();
            server.sessions.put(token, user.get("idUserapp").getAsInt());
            JsonObject device = new JsonObject();
            device.addProperty("idUserapp", user.get("idUserapp").getAsInt());
            device.addProperty("token_app", request.get("token_app"));
            device.addProperty("device", request.get("device"));
            server.table("devices").add(device);
            return Reply.json(login(server, user, token));
        });
        server.on("POST", "is_alive", request ->
                request.user == null ? Reply.unauthorized() : Reply.json(login(server, request.user, request.token)));
        server.on("POST", "logout", request -> {
            String tokenApp = request.get("token_app");
            server.table("devices").remove(server.first("devices", "token_app", tokenApp));
            if (request.token != null) {
                server.sessions.remove(request.token);
            }
            JsonObject logout = new JsonObject();
            logout.addProperty("token_app", tokenApp);
            server.table("logouts").add(logout);
            return Reply.ok();
        });
    }

    /** The Login answer: the user's own fields, its schools and modules, and the session token. */
    static JsonObject login(StubServer server, JsonObject user, String token) {
        JsonObject login = user.deepCopy();
        login.remove("password");
        login.remove("username");
        JsonArray schools = new JsonArray();
        for (JsonElement idSchool : user.getAsJsonArray("schools")) {
            schools.add(server.first("schools", "idSchool", idSchool.getAsInt()));
        }
        login.add("schools", schools);
        login.addProperty("school_name", schools.get(0).getAsJsonObject().get("school").getAsString());
        JsonArray modules = new JsonArray();
        for (JsonElement moduleId : user.getAsJsonArray("modules")) {
            modules.add(server.first("modules", "moduleId", moduleId.getAsInt()));
        }
        login.add("modules", modules);
        login.addProperty("token", token);
        return login;
    }
}
