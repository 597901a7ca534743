// Part of the backend replacement (see StubServer): endpoints that screens of several areas call.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SharedApi {

    static void register(StubServer server) {
        server.on("GET", "notifications/idschool/{idschool}/device/{device}", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            boolean ofMySchool = false;
            for (JsonElement idSchool : request.user.getAsJsonArray("schools")) {
                ofMySchool |= idSchool.getAsString().equals(request.get("idschool"));
            }
            if (!ofMySchool) {
                return Reply.status(404, "No such school");
            }
            JsonArray mine = new JsonArray();
            server.where("notifications", "idUserapp", request.userId()).forEach(mine::add);
            return Reply.json(mine);
        });
        server.on("POST", "removeNotifications", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            String module = request.get("module");
            for (java.util.Iterator<JsonElement> it = server.table("notifications").iterator(); it.hasNext(); ) {
                JsonObject notification = it.next().getAsJsonObject();
                if (notification.get("idUserapp").getAsInt() == request.userId()
                        && ("all".equals(module) || module.equals(notification.get("module").getAsString()))) {
                    it.remove();
                }
            }
            return Reply.ok();
        });
        server.on("POST", "checkVersionBooking", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject school = server.first("schools", "idSchool", request.user.getAsJsonArray("schools").get(0).getAsInt());
            return request.getInt("version") >= school.get("bookingVersion").getAsInt()
                    ? Reply.ok() : Reply.status(426, "Update the app to book");
        });
        server.on("GET", "getChildrenHealthParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray children = new JsonArray();
            for (JsonObject student : server.where("students", "idParent", request.userId())) {
                JsonArray notes = new JsonArray();
                server.where("healthNotes", "idStudent", student.get("idStudent").getAsInt()).forEach(notes::add);
                children.add(NotesApi.childHealth(student, notes));
            }
            return Reply.json(children);
        });
        server.on("GET", "getStudentsTravelPassBSG", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray students = new JsonArray();
            List<JsonObject> mine = server.where("students", "idParent", request.userId());
            mine.addAll(server.where("students", "idUserapp", request.userId()));
            for (JsonObject student : mine) {
                JsonObject simple = new JsonObject();
                simple.add("idStudent", student.get("idStudent"));
                simple.addProperty("name", student.get("name").getAsString() + " " + student.get("surname").getAsString());
                simple.add("currentTravelType", student.get("currentTravelType"));
                simple.add("year", student.get("year"));
                students.add(simple);
            }
            return Reply.json(students);
        });
        server.on("GET", "getClasses", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray lessons = new JsonArray();
            for (JsonObject lesson : server.where("timetable", "idTeacher", request.userId())) {
                JsonObject subject = lesson.deepCopy();
                subject.add("className", server.first("classes", "idClass", lesson.get("idClass").getAsInt()).get("name"));
                JsonArray students = new JsonArray();
                for (JsonObject student : server.where("students", "idClass", lesson.get("idClass").getAsInt())) {
                    JsonObject pupil = new JsonObject();
                    pupil.add("idStudent", student.get("idStudent"));
                    pupil.add("name", student.get("name"));
                    pupil.add("surname1", student.get("surname"));
                    pupil.addProperty("status", "");
                    pupil.addProperty("reason", "");
                    pupil.add("nfc", student.get("nfc"));
                    pupil.add("attendanceStatusSymbol", server.table("symbols").get(0));
                    students.add(pupil);
                }
                subject.add("students", students);
                lessons.add(subject);
            }
            return Reply.json(lessons);
        });
        server.on("GET", "getRoutes", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject routes = new JsonObject();
            routes.add("inbound", new JsonArray());
            routes.add("outbound", new JsonArray());
            int idSchool = request.user.getAsJsonArray("schools").get(0).getAsInt();
            for (JsonObject route : server.where("routes", "idSchool", idSchool)) {
                routes.getAsJsonArray(route.get("type").getAsString()).add(route(server, route, request.userId()));
            }
            return Reply.json(routes);
        });
        server.on("POST", "checkCapacityPayment", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            Map<Integer, Integer> wanted = new HashMap<>();
            for (int i = 0; request.get("bookings[" + i + "][idRoute]") != null; i++) {
                wanted.merge(request.getInt("bookings[" + i + "][idRoute]"), 1, Integer::sum);
            }
            JsonArray full = new JsonArray();
            wanted.forEach((idRoute, seats) -> {
                if (freeSeats(server, idRoute) < seats) {
                    full.add(idRoute);
                }
            });
            return Reply.json(full);
        });
    }

    /** A route with its stops, and whether a child of the user travels on it. */
    static JsonObject route(StubServer server, JsonObject route, int idUser) {
        JsonObject answer = route.deepCopy();
        JsonArray stops = new JsonArray();
        for (JsonElement idStop : route.getAsJsonArray("stops")) {
            stops.add(server.first("stops", "idStop", idStop.getAsInt()));
        }
        answer.add("stops", stops);
        boolean chosen = false;
        for (JsonObject student : server.where("students", "idParent", idUser)) {
            chosen |= student.getAsJsonArray("routes").contains(route.get("idRoute"));
        }
        answer.addProperty("choosenRoute", chosen);
        return answer;
    }

    /** The route's capacity less its active bookings. */
    static int freeSeats(StubServer server, int idRoute) {
        List<JsonObject> bookings = server.where("bookings", "idRoute", idRoute);
        bookings.removeIf(booking -> booking.has("active") && booking.get("active").getAsInt() == 0);
        return server.first("routes", "idRoute", idRoute).get("capacity").getAsInt() - bookings.size();
    }
}
