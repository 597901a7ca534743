// Part of the backend replacement (see StubServer): the school run, its chat rooms and the late routes.
// Collections: driveSettings (a user's transport settings and home), srRequests (travel requests),
// srJourneys (accepted journeys: a driver carries a passenger for its owner), srRoutes (routes that
// drivers start and end, with the stops made), srRooms / srRoomUsers / srMessages / srFiles (chat),
// lateRoutes and lateAssignments. Sockets: chat rooms "chat/<idRoom>" and tracking rooms
// "driver/<idDriver>" (see sockets()).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SchoolRunApi {
    static final int USERS_PAGE = 4;
    static final int HISTORY_PAGE = 10;
    private static StubServer running;

    static void register(StubServer server) {
        running = server;
        schoolRun(server);
        requests(server);
        chat(server);
        lateRoutes(server);
        sockets(server);
    }

    /** A position that a driver's device reports (e.g. from a test): kept with the started route and sent to its trackers. */
    public static void driverPosition(int idDriver, double latitude, double longitude, int battery) {
        synchronized (running) {
            JsonObject route = activeRoute(running, idDriver);
            if (route == null) {
                throw new IllegalStateException("Driver " + idDriver + " has not started a route");
            }
            route.addProperty("latitude", latitude);
            route.addProperty("longitude", longitude);
            route.addProperty("battery", battery);
            running.sockets.getRoomOperations("driver/" + idDriver).sendEvent("position", position(route));
        }
    }

    private static void schoolRun(StubServer server) {
        server.on("GET", "getInfSchoolRun", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int me = request.userId();
            JsonObject info = new JsonObject();
            info.addProperty("requests", server.where("srRequests", "idUserDriver", me).stream()
                    .filter(r -> r.get("status").getAsString().equals("pending")).count());
            JsonArray passengers = new JsonArray();
            for (JsonObject journey : server.where("srJourneys", "idDriver", me)) {
                if (travelsToday(journey)) {
                    passengers.add(passenger(server, journey));
                }
            }
            info.add("passengers", passengers);
            JsonObject setting = server.first("driveSettings", "idUserapp", me);
            info.add("driveSetting", setting == null ? JsonNull.INSTANCE : driveSetting(setting));
            info.addProperty("isRouteStarted", activeRoute(server, me) != null);
            info.addProperty("isNewMessage", unread(server, me, 0) ? 1 : 0);
            return Reply.json(info);
        });
        server.on("POST", "cancelJourney", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            for (JsonObject journey : server.where("srJourneys", "idDriver", request.userId())) {
                if (journey.get("idPassenger").getAsInt() == request.getInt("idPassenger") && !journey.get("cancelled").getAsBoolean()) {
                    journey.addProperty("cancelled", true);
                    return Reply.ok();
                }
            }
            return Reply.status(404, "No journey of this passenger");
        });
        server.on("POST", "startRoute", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int me = request.userId();
            if (activeRoute(server, me) != null) {
                return Reply.status(410, "The route is already started");
            }
            JsonObject route = new JsonObject();
            route.addProperty("idRoute", nextId(server, "srRoutes", "idRoute"));
            route.addProperty("idDriver", me);
            route.addProperty("started", now());
            route.addProperty("ended", "");
            route.add("stops", new JsonArray());
            server.table("srRoutes").add(route);
            for (JsonObject journey : server.where("srJourneys", "idDriver", me)) {
                journey.addProperty("status", "");
            }
            moveTo(server, route, request, -1, "start");
            return Reply.ok();
        });
        server.on("POST", "changePassangersStatus", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject route = activeRoute(server, request.userId());
            String status = request.get("status");
            if (route == null) {
                return Reply.status(409, "Start the route first");
            } else if (!status.equals("up") && !status.equals("down")) {
                return Reply.status(400, "Unknown status " + status);
            }
            for (JsonObject journey : server.where("srJourneys", "idDriver", request.userId())) {
                if (journey.get("idPassenger").getAsInt() == request.getInt("idChild") && travelsToday(journey)) {
                    journey.addProperty("status", status);
                    moveTo(server, route, request, request.getInt("idChild"), status.equals("up") ? "childUp" : "childDown");
                    return Reply.ok();
                }
            }
            return Reply.status(404, "Not a passenger of today");
        });
        server.on("POST", "endRoute", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject route = activeRoute(server, request.userId());
            if (route == null) {
                return Reply.status(409, "No route started");
            }
            route.addProperty("ended", now());
            route.addProperty("latitude", Double.parseDouble(request.get("latitude")));
            route.addProperty("longitude", Double.parseDouble(request.get("longitude")));
            return Reply.ok();
        });
        server.on("GET", "getInfTracking", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject info = new JsonObject();
            JsonArray drivers = new JsonArray();
            JsonArray childs = new JsonArray();
            JsonArray stops = new JsonArray();
            Map<Integer, JsonObject> byDriver = new LinkedHashMap<>();
            for (JsonObject journey : server.where("srJourneys", "idOwner", request.userId())) {
                JsonObject route = activeRoute(server, journey.get("idDriver").getAsInt());
                if (route == null || !travelsToday(journey)) {
                    continue;
                }
                JsonObject driver = byDriver.get(route.get("idDriver").getAsInt());
                if (driver == null) {
                    driver = new JsonObject();
                    driver.add("idDriver", route.get("idDriver"));
                    driver.addProperty("nameDriver", fullName(server.first("users", "idUserapp", route.get("idDriver").getAsInt())));
                    driver.add("passengers", new JsonArray());
                    driver.add("startTimeRoute", route.get("started"));
                    byDriver.put(route.get("idDriver").getAsInt(), driver);
                    drivers.add(driver);
                    route.getAsJsonArray("stops").forEach(stops::add);
                    JsonObject school = server.first("schools", "idSchool", request.user.getAsJsonArray("schools").get(0).getAsInt());
                    stops.add(stop(0, school.get("latitude").getAsDouble(), school.get("longitude").getAsDouble(), school.get("school").getAsString(), ""));
                }
                driver.getAsJsonArray("passengers").add(passenger(server, journey));
                JsonObject child = new JsonObject();
                child.add("idChild", journey.get("idPassenger"));
                child.add("name", journey.get("name"));
                child.add("status", journey.get("status"));
                childs.add(child);
            }
            info.add("drivers", drivers);
            info.add("childs", childs);
            info.add("lastsStops", stops);
            return Reply.json(info);
        });
        server.on("POST", "setDriveSetting", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject old = server.first("driveSettings", "idUserapp", request.userId());
            String sign = request.files.containsKey("signImage") ? request.files.get("signImage")
                    : old != null && old.has("signImage") ? old.get("signImage").getAsString() : null;
            if (request.get("postalCode") == null || request.get("postalCode").trim().isEmpty()) {
                return Reply.status(400, "The postcode is required");
            } else if (request.get("isTracking").equals("1") && sign == null) {
                return Reply.status(422, "Tracking needs the signed consent");
            }
            JsonObject setting = new JsonObject();
            setting.addProperty("idUserapp", request.userId());
            setting.add("transportType", list(request.get("transportType")));
            setting.addProperty("postalCode", request.get("postalCode").trim());
            setting.addProperty("isTracking", request.get("isTracking").equals("1"));
            setting.addProperty("dateStart", request.get("dateStart"));
            setting.addProperty("dateEnd", request.get("dateEnd"));
            setting.add("weekdays", list(request.get("weekdays")));
            JsonObject car = new JsonObject();
            car.addProperty("make", request.get("carMake"));
            car.addProperty("model", request.get("carModel"));
            car.addProperty("plate", request.get("carPlate"));
            car.addProperty("year", request.get("carYear"));
            car.addProperty("fuelType", request.get("carFuelType"));
            car.addProperty("capacity", request.getInt("carCapacity"));
            setting.add("car", car);
            setting.addProperty("isShare", request.get("isShare").equals("1"));
            if (sign != null) {
                setting.addProperty("signImage", sign);
            }
            if (old != null) {
                setting.add("latitude", old.get("latitude"));
                setting.add("longitude", old.get("longitude"));
                server.table("driveSettings").remove(old);
            }
            server.table("driveSettings").add(setting);
            return Reply.ok();
        });
    }

    private static void requests(StubServer server) {
        server.on("GET", "getRequests", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int me = request.userId();
            JsonArray answer = new JsonArray();
            for (JsonElement element : server.table("srRequests")) {
                JsonObject travel = element.getAsJsonObject();
                boolean mine = travel.get("idUserFrom").getAsInt() == me;
                String status = travel.get("status").getAsString();
                if ((mine || travel.get("idUserDriver").getAsInt() == me) && (status.equals("pending") || status.equals("accepted"))) {
                    JsonObject row = new JsonObject();
                    row.add("idRequest", travel.get("idRequest"));
                    row.addProperty("status", status);
                    row.add("dateStart", travel.get("dateStart"));
                    row.add("dateEnd", travel.get("dateEnd"));
                    row.add("weekdays", travel.get("weekdays"));
                    row.add("typeTravel", travel.get("typeTravel"));
                    row.addProperty("parentName", fullName(server.first("users", "idUserapp", travel.get(mine ? "idUserDriver" : "idUserFrom").getAsInt())));
                    row.add("studentName", travel.get("passengerName"));
                    JsonObject stop = server.first("stops", "idStop", travel.get("idStop").getAsInt());
                    row.addProperty("nameStop", stop == null ? "" : stop.get("name").getAsString());
                    row.addProperty("isMine", mine);
                    row.add("created", travel.get("created"));
                    answer.add(row);
                }
            }
            return Reply.json(answer);
        });
        server.on("POST", "changeRequestStatus", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject travel = server.first("srRequests", "idRequest", request.getInt("idRequest"));
            String status = request.get("status");
            if (travel == null) {
                return Reply.status(404, "No such request");
            }
            int party = travel.get(status.equals("cancelled") ? "idUserFrom" : "idUserDriver").getAsInt();
            if (!status.equals("cancelled") && !status.equals("accepted") && !status.equals("rejected")) {
                return Reply.status(400, "Unknown status " + status);
            } else if (party != request.userId()) {
                return Reply.status(403, "Not yours to " + status);
            } else if (!travel.get("status").getAsString().equals("pending")) {
                return Reply.status(409, "The request is already " + travel.get("status").getAsString());
            }
            travel.addProperty("status", status);
            if (status.equals("accepted")) {
                JsonObject journey = new JsonObject();
                journey.addProperty("idJourney", nextId(server, "srJourneys", "idJourney"));
                journey.add("idDriver", travel.get("idUserDriver"));
                journey.add("idPassenger", travel.get("idPassenger"));
                journey.add("name", travel.get("passengerName"));
                journey.add("idOwner", travel.get("idUserFrom"));
                for (String field : new String[]{"dateStart", "dateEnd", "weekdays", "typeTravel", "idStop"}) {
                    journey.add(field, travel.get(field));
                }
                journey.addProperty("status", "");
                journey.addProperty("cancelled", false);
                journey.addProperty("created", now());
                server.table("srJourneys").add(journey);
            }
            return Reply.ok();
        });
        server.on("POST", "sendRequest", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject driver = server.first("driveSettings", "idUserapp", request.getInt("idUserDriver"));
            String passengerName;
            if (request.user.get("permission").getAsString().equals("user")) {
                JsonObject child = server.first("students", "idStudent", request.getInt("idPassenger"));
                if (child == null || child.get("idParent").isJsonNull() || child.get("idParent").getAsInt() != request.userId()) {
                    return Reply.status(403, "Not your child");
                }
                passengerName = child.get("name").getAsString();
            } else if (request.getInt("idPassenger") == request.userId()) {
                passengerName = request.user.get("name").getAsString();
            } else {
                return Reply.status(403, "You can only ask for yourself");
            }
            if (driver == null || request.getInt("idUserDriver") == request.userId()) {
                return Reply.status(404, "No school-run driver " + request.get("idUserDriver"));
            } else if (request.get("weekdays").isEmpty()) {
                return Reply.status(400, "Pick at least one day");
            }
            JsonObject travel = new JsonObject();
            travel.addProperty("idRequest", nextId(server, "srRequests", "idRequest"));
            travel.addProperty("idUserFrom", request.userId());
            travel.addProperty("idUserDriver", request.getInt("idUserDriver"));
            travel.addProperty("idPassenger", request.getInt("idPassenger"));
            travel.addProperty("passengerName", passengerName);
            travel.addProperty("dateStart", request.get("dateStart"));
            travel.addProperty("dateEnd", request.get("dateEnd").isEmpty() ? "0000-00-00" : request.get("dateEnd"));
            travel.add("weekdays", list(request.get("weekdays")));
            travel.addProperty("typeTravel", request.get("typeTravel"));
            travel.addProperty("idStop", request.get("typeTravel").equals("inbound") ? request.getInt("idStop") : 0);
            travel.addProperty("status", "pending");
            travel.addProperty("created", now());
            server.table("srRequests").add(travel);
            return Reply.ok();
        });
        server.on("GET", "getSingleData", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject data = new JsonObject();
            JsonArray classes = new JsonArray();
            for (JsonObject item : server.where("classes", "idSchool", request.user.getAsJsonArray("schools").get(0).getAsInt())) {
                classes.add(idName(item.get("idClass"), item.get("name")));
            }
            JsonArray children = new JsonArray();
            for (JsonObject child : server.where("students", "idParent", request.userId())) {
                children.add(idName(child.get("idStudent"), child.get("name")));
            }
            // The stops of the routes of the user's school.
            JsonArray schoolStops = new JsonArray();
            for (JsonObject route : server.where("routes", "idSchool", request.user.getAsJsonArray("schools").get(0).getAsInt())) {
                schoolStops.addAll(route.getAsJsonArray("stops"));
            }
            JsonArray stops = new JsonArray();
            for (JsonElement stop : server.table("stops")) {
                if (schoolStops.contains(stop.getAsJsonObject().get("idStop"))) {
                    stops.add(idName(stop.getAsJsonObject().get("idStop"), stop.getAsJsonObject().get("name")));
                }
            }
            data.add("classes", classes);
            data.add("children", children);
            data.add("stops", stops);
            return Reply.json(data);
        });
        server.on("POST", "getListUsers", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject home = server.first("driveSettings", "idUserapp", request.userId());
            String name = request.get("name").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : server.table("driveSettings")) {
                JsonObject setting = element.getAsJsonObject();
                JsonObject user = server.first("users", "idUserapp", setting.get("idUserapp").getAsInt());
                double miles = home == null ? 0.0 : Math.round(miles(home, setting) * 10) / 10.0;
                if (user.get("idUserapp").getAsInt() == request.userId() || !user.get("schools").equals(request.user.get("schools"))
                        || !fullName(user).toLowerCase(Locale.ROOT).contains(name)
                        || request.getInt("distance") != 0 && (home == null || miles > request.getInt("distance"))
                        || !hasChild(server, user, request.getInt("class"), request.getInt("ageChild"))) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.add("idUser", user.get("idUserapp"));
                row.addProperty("name", fullName(user));
                row.addProperty("distance", miles);
                row.addProperty("isNewMessage", unread(server, request.userId(), user.get("idUserapp").getAsInt()) ? 1 : 0);
                found.add(row);
            }
            found.sort(Comparator.comparingDouble((JsonObject row) -> row.get("distance").getAsDouble())
                    .thenComparing(row -> row.get("name").getAsString()));
            JsonArray page = new JsonArray();
            found.stream().skip((long) request.getInt("page") * USERS_PAGE).limit(USERS_PAGE).forEach(page::add);
            return Reply.json(page);
        });
    }

    private static void chat(StubServer server) {
        server.on("POST", "createChat", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int me = request.userId();
            int other = request.getInt("idOtherUser");
            JsonObject room = null;
            if (other == -1) {
                JsonObject setting = server.first("driveSettings", "idUserapp", me);
                if (setting == null) {
                    return Reply.status(409, "Set your postcode in the transport settings first");
                }
                for (JsonObject group : server.where("srRooms", "postcode", setting.get("postalCode").getAsString())) {
                    room = group.get("isGroup").getAsInt() == 1 ? group : room;
                }
                if (room == null) {
                    room = newRoom(server, 1, setting.get("postalCode").getAsString());
                }
            } else {
                if (server.first("users", "idUserapp", other) == null || other == me) {
                    return Reply.status(404, "No such user");
                }
                for (JsonObject member : server.where("srRoomUsers", "idUserapp", me)) {
                    JsonObject candidate = server.first("srRooms", "idRoom", member.get("idRoom").getAsInt());
                    if (candidate.get("isGroup").getAsInt() == 0 && otherMember(server, candidate, me) == other) {
                        room = candidate;
                    }
                }
                if (room == null) {
                    room = newRoom(server, 0, "");
                    member(server, room, other);
                }
            }
            return Reply.json(room(server, room, member(server, room, me)));
        });
        server.on("POST", "getHistorySr", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int me = request.userId();
            JsonObject member = null;
            for (JsonObject candidate : server.where("srRoomUsers", "idRoom", request.get("idRoom"))) {
                member = candidate.get("idUserapp").getAsInt() == me ? candidate : member;
            }
            if (member == null) {
                return Reply.status(403, "Not a member of this room");
            }
            List<JsonObject> messages = server.where("srMessages", "idRoom", request.get("idRoom"));
            messages.sort(Comparator.comparingInt((JsonObject message) -> message.get("idMessage").getAsInt()).reversed());
            if (request.getInt("page") == 0 && !messages.isEmpty()) {
                member.add("lastRead", messages.get(0).get("idMessage"));
            }
            JsonArray page = new JsonArray();
            messages.stream().skip((long) request.getInt("page") * HISTORY_PAGE).limit(HISTORY_PAGE).forEach(message -> {
                JsonObject row = new JsonObject();
                int from = message.get("idUserapp").getAsInt();
                row.addProperty("from", from == me ? "" : server.first("users", "idUserapp", from).get("name").getAsString());
                for (String field : new String[]{"text", "type", "idFile", "created", "nameFile", "idUserapp"}) {
                    row.add(field, message.get(field));
                }
                page.add(row);
            });
            return Reply.json(page);
        });
        server.on("POST", "createFileSr", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            } else if (!request.files.containsKey("file")) {
                return Reply.status(400, "No file");
            }
            JsonObject file = new JsonObject();
            file.addProperty("idFile", nextId(server, "srFiles", "idFile"));
            file.addProperty("name", request.files.get("file"));
            file.addProperty("url", "files/" + request.files.get("file"));
            file.addProperty("idUserapp", request.userId());
            server.table("srFiles").add(file);
            return Reply.json(file);
        });
    }

    private static void lateRoutes(StubServer server) {
        server.on("GET", "getInfoLateRoute", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject info = new JsonObject();
            JsonArray students = new JsonArray();
            for (JsonElement element : server.table("students")) {
                JsonObject student = element.getAsJsonObject();
                if (ownsStudent(student, request.userId())) {
                    JsonObject late = new JsonObject();
                    late.add("name", student.get("name"));
                    late.add("idStudent", student.get("idStudent"));
                    JsonObject assigned = server.first("lateAssignments", "idStudent", student.get("idStudent").getAsInt());
                    late.addProperty("idRouteLate", assigned == null ? 0 : assigned.get("idRoute").getAsInt());
                    students.add(late);
                }
            }
            JsonArray routes = new JsonArray();
            for (JsonObject route : server.where("lateRoutes", "idSchool", request.user.getAsJsonArray("schools").get(0).getAsInt())) {
                routes.add(SharedApi.route(server, route, request.userId()));
            }
            info.add("students", students);
            info.add("lateRoutes", routes);
            return Reply.json(info);
        });
        server.on("POST", "assignStudentLateRoute", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            } else if (!ownsStudent(server.first("students", "idStudent", request.getInt("idStudent")), request.userId())) {
                return Reply.status(403, "Not your child");
            }
            JsonObject route = server.first("lateRoutes", "idRoute", request.getInt("idRoute"));
            if (route == null) {
                return Reply.status(404, "No late route " + request.get("idRoute"));
            } else if (!route.getAsJsonArray("stops").contains(new JsonPrimitive(request.getInt("idStopUp")))
                    || !route.getAsJsonArray("stops").contains(new JsonPrimitive(request.getInt("idStopDown")))) {
                return Reply.status(400, "The stops are not on this route");
            }
            server.table("lateAssignments").remove(server.first("lateAssignments", "idStudent", request.getInt("idStudent")));
            JsonObject assignment = new JsonObject();
            for (String field : new String[]{"idStudent", "idRoute", "idStopUp", "idStopDown"}) {
                assignment.addProperty(field, request.getInt(field));
            }
            for (String field : new String[]{"dateStart", "dateEnd", "weekDays"}) {
                assignment.addProperty(field, request.get(field));
            }
            server.table("lateAssignments").add(assignment);
            return Reply.ok();
        });
        server.on("POST", "unassignStudentLateRoute", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            } else if (!ownsStudent(server.first("students", "idStudent", request.getInt("idStudent")), request.userId())) {
                return Reply.status(403, "Not your child");
            }
            JsonObject assignment = server.first("lateAssignments", "idStudent", request.getInt("idStudent"));
            if (assignment == null || assignment.get("idRoute").getAsInt() != request.getInt("idRoute")) {
                return Reply.status(404, "Not assigned to this route");
            }
            server.table("lateAssignments").remove(assignment);
            return Reply.ok();
        });
    }

    /**
     * Chat: join {room: idRoom (String)}, leave, createMessage (stored, then newMessage to the
     * room's other members), isTyping (to the others). Tracking: join {room: idDriver (Number)}
     * enters the driver's room and gets the last position of a started route at once.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void sockets(StubServer server) {
        server.sockets.addEventListener("join", Map.class, (client, data, ack) -> {
            Object room = data.get("room");
            if (room instanceof String) {
                client.joinRoom("chat/" + room);
            } else if (room instanceof Number) {
                client.joinRoom("driver/" + ((Number) room).intValue());
                synchronized (server) {
                    JsonObject route = activeRoute(server, ((Number) room).intValue());
                    if (route != null && route.has("latitude")) {
                        client.sendEvent("position", position(route));
                    }
                }
            }
        });
        server.sockets.addEventListener("leave", Map.class, (client, data, ack) -> {
            Object room = data.get("room");
            if (room != null) {
                client.leaveRoom((room instanceof String ? "chat/" : "driver/") + room);
            }
        });
        server.sockets.addEventListener("createMessage", Map.class, (client, data, ack) -> {
            Map<String, Object> message = new LinkedHashMap<>();
            String room;
            synchronized (server) {
                JsonObject member = server.first("srRoomUsers", "idRoomUser", data.get("idRoomUser"));
                if (member == null || !String.valueOf(data.get("idUser")).equals(member.get("idUserapp").getAsString())) {
                    return;
                }
                JsonObject stored = new JsonObject();
                stored.addProperty("idMessage", nextId(server, "srMessages", "idMessage"));
                stored.add("idRoom", member.get("idRoom"));
                stored.add("idUserapp", member.get("idUserapp"));
                stored.addProperty("text", String.valueOf(data.get("text")));
                stored.addProperty("type", ((Number) data.get("type")).intValue());
                stored.addProperty("idFile", ((Number) data.get("idFile")).intValue());
                stored.addProperty("nameFile", String.valueOf(data.get("nameFile")));
                stored.addProperty("created", now());
                server.table("srMessages").add(stored);
                member.add("lastRead", stored.get("idMessage"));
                message.put("from", server.first("users", "idUserapp", member.get("idUserapp").getAsInt()).get("name").getAsString());
                for (String field : new String[]{"text", "type", "idFile", "nameFile"}) {
                    message.put(field, data.get(field));
                }
                message.put("idUser", member.get("idUserapp").getAsInt());
                room = "chat/" + member.get("idRoom").getAsString();
            }
            server.sockets.getRoomOperations(room).sendEvent("newMessage", client, message);
        });
        server.sockets.addEventListener("isTyping", Map.class, (client, data, ack) -> {
            Map<String, Object> typing = new LinkedHashMap<>();
            typing.put("from", data.get("from"));
            typing.put("isTyping", data.get("isTyping"));
            server.sockets.getRoomOperations("chat/" + data.get("room")).sendEvent("isTyping", client, typing);
        });
    }

    /** The driver's route that is started and not ended, or null. */
    static JsonObject activeRoute(StubServer server, int idDriver) {
        for (JsonObject route : server.where("srRoutes", "idDriver", idDriver)) {
            if (route.get("ended").getAsString().isEmpty()) {
                return route;
            }
        }
        return null;
    }

    /** Records a stop of the route at the request's position and sends the position to its trackers. */
    private static void moveTo(StubServer server, JsonObject route, Request request, int idStop, String name) {
        double latitude = Double.parseDouble(request.get("latitude"));
        double longitude = Double.parseDouble(request.get("longitude"));
        route.addProperty("latitude", latitude);
        route.addProperty("longitude", longitude);
        route.getAsJsonArray("stops").add(stop(idStop, latitude, longitude, name, now()));
        server.sockets.getRoomOperations("driver/" + route.get("idDriver").getAsInt()).sendEvent("position", position(route));
    }

    private static Map<String, Object> position(JsonObject route) {
        Map<String, Object> position = new LinkedHashMap<>();
        position.put("idDriver", route.get("idDriver").getAsInt());
        position.put("latitude", route.get("latitude").getAsDouble());
        position.put("longitude", route.get("longitude").getAsDouble());
        if (route.has("battery")) {
            position.put("battery", route.get("battery").getAsInt());
        }
        return position;
    }

    private static JsonObject stop(int idStop, double latitude, double longitude, String name, String date) {
        JsonObject stop = new JsonObject();
        stop.addProperty("idStop", idStop);
        stop.addProperty("latitude", latitude);
        stop.addProperty("longitude", longitude);
        stop.addProperty("name", name);
        stop.addProperty("date", date);
        return stop;
    }

    /** Not cancelled, within its dates and on today's weekday. */
    private static boolean travelsToday(JsonObject journey) {
        String today = LocalDate.now().toString();
        String end = journey.get("dateEnd").getAsString();
        return !journey.get("cancelled").getAsBoolean() && journey.get("dateStart").getAsString().compareTo(today) <= 0
                && (end.equals("0000-00-00") || end.compareTo(today) >= 0)
                && journey.getAsJsonArray("weekdays").contains(new JsonPrimitive(LocalDate.now().getDayOfWeek().name().toLowerCase(Locale.ROOT)));
    }

    private static JsonObject passenger(StubServer server, JsonObject journey) {
        JsonObject passenger = new JsonObject();
        passenger.add("idPassenger", journey.get("idPassenger"));
        passenger.add("name", journey.get("name"));
        passenger.add("dateEnd", journey.get("dateEnd"));
        passenger.add("status", journey.get("status"));
        JsonObject parent = new JsonObject();
        parent.add("idParent", journey.get("idOwner"));
        parent.addProperty("parentName", fullName(server.first("users", "idUserapp", journey.get("idOwner").getAsInt())));
        JsonArray parents = new JsonArray();
        parents.add(parent);
        passenger.add("parents", parents);
        passenger.addProperty("created", journey.get("created").getAsString().replace(' ', 'T') + "Z");
        passenger.addProperty("isUploading", false);
        return passenger;
    }

    private static JsonObject driveSetting(JsonObject setting) {
        JsonObject answer = setting.deepCopy();
        for (String field : new String[]{"idUserapp", "signImage", "latitude", "longitude"}) {
            answer.remove(field);
        }
        return answer;
    }

    /** Whether the user has a child of the class and of the age (0: any). */
    private static boolean hasChild(StubServer server, JsonObject user, int idClass, int age) {
        if (idClass == 0 && age == 0) {
            return true;
        }
        for (JsonObject child : server.where("students", "idParent", user.get("idUserapp").getAsInt())) {
            int years = Period.between(LocalDate.parse(child.get("dateOfBirth").getAsString()), LocalDate.now()).getYears();
            if ((idClass == 0 || child.get("idClass").getAsInt() == idClass) && (age == 0 || years == age)) {
                return true;
            }
        }
        return false;
    }

    /** Miles between two records' positions; 0 while either has none (settings saved for the first time). */
    private static double miles(JsonObject from, JsonObject to) {
        if (!from.has("latitude") || !to.has("latitude") || from.get("latitude").isJsonNull() || to.get("latitude").isJsonNull()) {
            return 0;
        }
        double lat1 = Math.toRadians(from.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(to.get("latitude").getAsDouble());
        double dLng = Math.toRadians(to.get("longitude").getAsDouble() - from.get("longitude").getAsDouble());
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Whether a room of the user (only the private room with other, unless 0) has messages the user has not read. */
    private static boolean unread(StubServer server, int me, int other) {
        for (JsonObject member : server.where("srRoomUsers", "idUserapp", me)) {
            JsonObject room = server.first("srRooms", "idRoom", member.get("idRoom").getAsInt());
            if (other != 0 && (room.get("isGroup").getAsInt() == 1 || otherMember(server, room, me) != other)) {
                continue;
            }
            for (JsonObject message : server.where("srMessages", "idRoom", member.get("idRoom").getAsInt())) {
                if (message.get("idUserapp").getAsInt() != me && message.get("idMessage").getAsInt() > member.get("lastRead").getAsInt()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int otherMember(StubServer server, JsonObject room, int me) {
        for (JsonObject member : server.where("srRoomUsers", "idRoom", room.get("idRoom").getAsInt())) {
            if (member.get("idUserapp").getAsInt() != me) {
                return member.get("idUserapp").getAsInt();
            }
        }
        return 0;
    }

    private static JsonObject newRoom(StubServer server, int isGroup, String postcode) {
        JsonObject room = new JsonObject();
        room.addProperty("idRoom", nextId(server, "srRooms", "idRoom"));
        room.addProperty("isGroup", isGroup);
        room.addProperty("name", postcode);
        room.addProperty("postcode", postcode);
        room.addProperty("color", isGroup == 1 ? "#2E9E44" : "#1E6FD9");
        server.table("srRooms").add(room);
        return room;
    }

    /** The user's membership of the room, made if missing. */
    private static JsonObject member(StubServer server, JsonObject room, int idUser) {
        for (JsonObject member : server.where("srRoomUsers", "idRoom", room.get("idRoom").getAsInt())) {
            if (member.get("idUserapp").getAsInt() == idUser) {
                return member;
            }
        }
        JsonObject member = new JsonObject();
        member.addProperty("idRoomUser", nextId(server, "srRoomUsers", "idRoomUser"));
        member.add("idRoom", room.get("idRoom"));
        member.addProperty("idUserapp", idUser);
        member.addProperty("lastRead", 0);
        server.table("srRoomUsers").add(member);
        return member;
    }

    /** The Room as the member sees it: a private room carries the other user's name and photo. */
    private static JsonObject room(StubServer server, JsonObject room, JsonObject me) {
        int idRoom = room.get("idRoom").getAsInt();
        JsonObject answer = new JsonObject();
        answer.addProperty("idRoom", String.valueOf(idRoom));
        JsonObject other = server.first("users", "idUserapp", otherMember(server, room, me.get("idUserapp").getAsInt()));
        boolean group = room.get("isGroup").getAsInt() == 1;
        answer.addProperty("name", group || other == null ? room.get("name").getAsString() : fullName(other));
        answer.add("isGroup", room.get("isGroup"));
        answer.addProperty("photo", group || other == null ? "" : other.get("img").getAsString());
        answer.add("color", room.get("color"));
        answer.add("idRoomUser", me.get("idRoomUser"));
        List<JsonObject> messages = server.where("srMessages", "idRoom", idRoom);
        JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        answer.addProperty("textLastMessage", last == null ? "" : last.get("text").getAsString());
        answer.addProperty("fromLastMessage", last == null ? "" : server.first("users", "idUserapp", last.get("idUserapp").getAsInt()).get("name").getAsString());
        answer.addProperty("typeLastMessage", last == null ? 0 : last.get("type").getAsInt());
        JsonArray members = new JsonArray();
        for (JsonObject member : server.where("srRoomUsers", "idRoom", idRoom)) {
            JsonObject user = server.first("users", "idUserapp", member.get("idUserapp").getAsInt());
            JsonObject entry = new JsonObject();
            entry.add("idUser", user.get("idUserapp"));
            entry.addProperty("name", fullName(user));
            entry.add("photoProfile", user.get("img"));
            entry.addProperty("token", "");
            entry.addProperty("keyRooms", "");
            members.add(entry);
        }
        answer.add("members", members);
        return answer;
    }

    /** The parent who asks for the student, or the student's own account. */
    private static boolean ownsStudent(JsonObject student, int idUser) {
        return student != null && (!student.get("idParent").isJsonNull() && student.get("idParent").getAsInt() == idUser
                || !student.get("idUserapp").isJsonNull() && student.get("idUserapp").getAsInt() == idUser);
    }

    private static JsonObject idName(JsonElement id, JsonElement name) {
        JsonObject item = new JsonObject();
        item.add("id", id);
        item.add("name", name);
        return item;
    }

    private static JsonArray list(String csv) {
        JsonArray items = new JsonArray();
        for (String item : csv == null ? new String[0] : csv.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static String fullName(JsonObject user) {
        return user.get("name").getAsString() + " " + user.get("surname1").getAsString();
    }

    private static int nextId(StubServer server, String collection, String field) {
        int max = 0;
        for (JsonElement element : server.table(collection)) {
            max = Math.max(max, element.getAsJsonObject().get(field).getAsInt());
        }
        return max + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
