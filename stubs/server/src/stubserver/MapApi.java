// Part of the backend replacement (see StubServer): the bus map: buses, routes, stops, positions, absences, alert zones.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MapApi {
    private static StubServer running;

    static void register(StubServer server) {
        running = server;
        // Position socket: the map joins and leaves one room per bus ({"idBus": id}).
        server.sockets.addEventListener("join", Map.class, (client, data, ack) -> {
            if (data.containsKey("idBus")) {
                client.joinRoom("bus" + data.get("idBus"));
            }
        });
        server.sockets.addEventListener("leave", Map.class, (client, data, ack) -> {
            if (data.containsKey("idBus")) {
                client.leaveRoom("bus" + data.get("idBus"));
            }
        });

        server.on("GET", "getChildrenSbt", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            String permission = request.user.get("permission").getAsString();
            List<JsonObject> children = children(server, request.user);
            Set<Integer> routes = new LinkedHashSet<>();
            for (JsonObject child : children) {
                assignments(server, child).forEach(a -> routes.add(a.get("idRoute").getAsInt()));
            }
            JsonObject chosen = server.first("chosenRoutes", "idUserapp", request.userId());
            if (chosen != null) {
                routes.add(chosen.get("idRouteAM").getAsInt());
                routes.add(chosen.get("idRoutePM").getAsInt());
            }
            boolean family = permission.equals("user") || permission.equals("student");
            JsonArray buses = new JsonArray();
            JsonArray students = new JsonArray();
            for (JsonElement element : server.table("buses")) {
                JsonObject bus = element.getAsJsonObject();
                JsonObject route = server.first("routes", "idRoute", bus.get("idRoute").getAsInt());
                if (route.get("idSchool").getAsInt() == school(request.user) && (!family || routes.contains(route.get("idRoute").getAsInt()))) {
                    buses.add(bus(server, bus, route));
                    if (permission.equals("corporate")) {
                        students.add(childSbt(bus.get("name").getAsString(), "", bus.get("idBus").getAsInt(), ""));
                    }
                }
            }
            for (JsonObject child : family ? children : List.<JsonObject>of()) {
                students.add(childSbt(child.get("name").getAsString(), child.get("surname").getAsString(),
                        child.get("idStudent").getAsInt(), status(server, child)));
            }
            for (JsonObject route : permission.equals("uni_passenger") ? server.where("routes", "idSchool", school(request.user)) : List.<JsonObject>of()) {
                students.add(childSbt(route.get("name").getAsString(), "", route.get("idRoute").getAsInt(), ""));
            }
            JsonArray freePoints = new JsonArray();
            for (JsonObject child : children) {
                for (JsonObject point : server.where("freePoints", "idStudent", child.get("idStudent").getAsInt())) {
                    JsonObject free = new JsonObject();
                    free.add("studentName", child.get("name"));
                    free.add("studentSurname", child.get("surname"));
                    free.add("latitude", point.get("latitude"));
                    free.add("longitude", point.get("longitude"));
                    free.add("routeName", server.first("routes", "idRoute", point.get("idRoute").getAsInt()).get("name"));
                    free.add("date", point.get("date"));
                    free.add("status", point.get("status"));
                    freePoints.add(free);
                }
            }
            JsonObject info = new JsonObject();
            info.add("students", students);
            info.add("buses", buses);
            info.add("logFreePoint", freePoints);
            return Reply.json(info);
        });
        server.on("GET", "getRoute", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject chosen = server.first("chosenRoutes", "idUserapp", request.userId());
            JsonArray routes = new JsonArray();
            for (JsonObject route : server.where("routes", "idSchool", school(request.user))) {
                JsonObject answer = SharedApi.route(server, route, request.userId());
                boolean inbound = route.get("type").getAsString().equals("inbound");
                answer.addProperty("type", inbound ? "1" : "2");
                answer.addProperty("choosenRoute", chosen != null && chosen.get(inbound ? "idRouteAM" : "idRoutePM").equals(route.get("idRoute")));
                routes.add(answer);
            }
            return Reply.json(routes);
        });
        server.on("POST", "updateChoosenRoute", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            server.table("chosenRoutes").remove(server.first("chosenRoutes", "idUserapp", request.userId()));
            JsonObject chosen = new JsonObject();
            chosen.addProperty("idUserapp", request.userId());
            chosen.addProperty("idRouteAM", request.getInt("idRouteAM"));
            chosen.addProperty("idRoutePM", request.getInt("idRoutePM"));
            server.table("chosenRoutes").add(chosen);
            return Reply.ok();
        });
        Map<String, String> toggles = Map.of("toggleOneStopAwayNotifications", "oneStopNotifications",
                "toggleDestinationNotifications", "destinationNotifications",
                "toggleRouteStartNotifications", "routeStartNotifications",
                "toggleChildStateChangeNotifications", "childStateChangeNotification");
        toggles.forEach((path, field) -> server.on("POST", path, request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            request.user.addProperty(field, request.getInt("status"));
            return Reply.ok();
        }));

        // Alert points: one per user and route.
        server.on("POST", "getPointAlertParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            Set<Integer> routes = new LinkedHashSet<>();
            for (JsonObject child : children(server, request.user)) {
                if (request.getInt("idStudent") == -1 || request.getInt("idStudent") == child.get("idStudent").getAsInt()) {
                    assignments(server, child).forEach(a -> routes.add(a.get("idRoute").getAsInt()));
                }
            }
            JsonArray points = new JsonArray();
            for (int idRoute : routes) {
                JsonObject route = SharedApi.route(server, server.first("routes", "idRoute", idRoute), request.userId());
                JsonObject saved = alertPoint(server, request.userId(), idRoute);
                JsonObject point = new JsonObject();
                point.addProperty("idRoute", idRoute);
                point.add("name", route.get("name"));
                point.addProperty("radius", saved == null ? 0 : saved.get("radius").getAsInt());
                point.addProperty("latitude", saved == null ? 0.0 : saved.get("latitude").getAsDouble());
                point.addProperty("longitude", saved == null ? 0.0 : saved.get("longitude").getAsDouble());
                point.add("stops", route.get("stops"));
                points.add(point);
            }
            return Reply.json(points);
        });
        server.on("POST", "setPointAlertParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            server.table("alertPoints").remove(alertPoint(server, request.userId(), request.getInt("idRoute")));
            JsonObject point = new JsonObject();
            point.addProperty("idUserapp", request.userId());
            point.addProperty("idRoute", request.getInt("idRoute"));
            point.addProperty("latitude", Double.parseDouble(request.get("latitude")));
            point.addProperty("longitude", Double.parseDouble(request.get("longitude")));
            point.addProperty("radius", request.getInt("radius"));
            server.table("alertPoints").add(point);
            return Reply.ok();
        });
        server.on("POST", "deletePointAlertParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            return server.table("alertPoints").remove(alertPoint(server, request.userId(), request.getInt("idRoute")))
                    ? Reply.ok() : Reply.status(404, "No alert point");
        });

        // Absences ("no school bus"): an absence that has begun can no longer be cancelled (410).
        server.on("POST", "noBusAttendance", request -> {
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(404, "Not your child");
            }
            JsonObject absence = new JsonObject();
            absence.addProperty("idException", nextId(server, "absences", "idException"));
            absence.add("idStudent", child.get("idStudent"));
            absence.addProperty("dateStart", request.get("startDate"));
            absence.addProperty("dateEnd", request.get("endDate"));
            absence.addProperty("inbound", request.getInt("inbound"));
            absence.addProperty("outbound", request.getInt("outbound"));
            absence.addProperty("message", request.get("message"));
            server.table("absences").add(absence);
            return Reply.ok();
        });
        server.on("GET", "getStudentAbsent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray answer = new JsonArray();
            for (JsonObject child : children(server, request.user)) {
                JsonArray absents = new JsonArray();
                for (JsonObject absence : server.where("absences", "idStudent", child.get("idStudent").getAsInt())) {
                    JsonObject absent = new JsonObject();
                    absent.add("idException", absence.get("idException"));
                    absent.add("dateStart", absence.get("dateStart"));
                    absent.add("dateEnd", absence.get("dateEnd"));
                    absent.addProperty("weekdays", weekdays(absence.get("dateStart").getAsString(), absence.get("dateEnd").getAsString()));
                    absents.add(absent);
                }
                JsonObject student = new JsonObject();
                student.add("idStudent", child.get("idStudent"));
                student.add("name", child.get("name"));
                student.add("absents", absents);
                answer.add(student);
            }
            return Reply.json(answer);
        });
        server.on("POST", "partiallyCancelAbsent", request -> {
            JsonObject absence = server.first("absences", "idException", request.getInt("idException"));
            if (request.user == null || absence == null || !mine(server, request.user, absence)) {
                return Reply.status(404, "No such absence");
            }
            LocalDate start = LocalDate.parse(absence.get("dateStart").getAsString());
            LocalDate end = LocalDate.parse(absence.get("dateEnd").getAsString());
            if (!start.isAfter(LocalDate.now())) {
                return Reply.status(410, "The absence has begun");
            }
            LocalDate from = request.getInt("removeComplete") == 1 ? start : LocalDate.parse(request.get("dateStart"));
            LocalDate to = request.getInt("removeComplete") == 1 ? end : LocalDate.parse(request.get("dateEnd"));
            if (to.isBefore(end)) {
                JsonObject rest = absence.deepCopy();
                rest.addProperty("idException", nextId(server, "absences", "idException"));
                rest.addProperty("dateStart", to.plusDays(1).toString());
                server.table("absences").add(rest);
            }
            if (from.isAfter(start)) {
                absence.addProperty("dateEnd", from.minusDays(1).toString());
            } else {
                server.table("absences").remove(absence);
            }
            return Reply.ok();
        });

        // Route assignments ("bookings" of a route with its stops, dates and week days).
        server.on("POST", "getRoutesAssignedStudent", request -> {
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(404, "Not your child");
            }
            JsonObject routes = new JsonObject();
            routes.add("inbound", new JsonArray());
            routes.add("outbound", new JsonArray());
            for (JsonObject assignment : assignments(server, child)) {
                JsonObject route = server.first("routes", "idRoute", assignment.get("idRoute").getAsInt());
                routes.getAsJsonArray(route.get("type").getAsString()).add(SharedApi.route(server, route, request.userId()));
            }
            return Reply.json(routes);
        });
        server.on("POST", "newChangeRoutePetition", request -> {
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(404, "Not your child");
            }
            int idRoute = request.getInt("idNewRoute");
            if (seats(server, idRoute) < 1) {
                return Reply.status(410, "Bus capacity is full");
            }
            boolean permanent = request.getInt("exception") == 0;
            if (permanent) {
                for (JsonObject old : assignments(server, child)) {
                    if (old.get("idRoute").getAsInt() == request.getInt("idOldRoute")) {
                        server.table("assignments").remove(old);
                    }
                }
            }
            JsonObject assignment = new JsonObject();
            assignment.addProperty("idException", nextId(server, "assignments", "idException"));
            assignment.add("idStudent", child.get("idStudent"));
            assignment.addProperty("idRoute", idRoute);
            assignment.addProperty("idStopUp", request.getInt("idStopUp"));
            assignment.addProperty("idStopDown", request.getInt("idStopDown"));
            assignment.addProperty("dateStart", request.get("dateStart"));
            assignment.addProperty("dateEnd", permanent ? "" : request.get("dateEnd"));
            JsonArray days = new JsonArray();
            for (String day : request.get("weekDays").split(",")) {
                days.add(day);
            }
            assignment.add("weekdays", days);
            assignment.addProperty("reason", request.get("reason"));
            server.table("assignments").add(assignment);
            return Reply.ok();
        });
        server.on("GET", "getBookings", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray answer = new JsonArray();
            for (JsonObject child : children(server, request.user)) {
                for (JsonObject assignment : server.where("assignments", "idStudent", child.get("idStudent").getAsInt())) {
                    JsonObject row = new JsonObject();
                    row.addProperty("name", child.get("name").getAsString() + " " + child.get("surname").getAsString());
                    row.add("route", server.first("routes", "idRoute", assignment.get("idRoute").getAsInt()).get("name"));
                    row.add("dateStart", assignment.get("dateStart"));
                    row.add("dateEnd", assignment.get("dateEnd"));
                    row.add("weekdays", assignment.get("weekdays"));
                    row.add("stopUp", server.first("stops", "idStop", assignment.get("idStopUp").getAsInt()).get("name"));
                    row.add("stopDown", server.first("stops", "idStop", assignment.get("idStopDown").getAsInt()).get("name"));
                    row.add("typePass", child.has("nextTravelType") ? child.get("nextTravelType") : child.get("currentTravelType"));
                    row.add("idException", assignment.get("idException"));
                    row.add("idStudent", child.get("idStudent"));
                    answer.add(row);
                }
            }
            return Reply.json(answer);
        });
        server.on("POST", "deleteBooking", request -> {
            JsonObject assignment = server.first("assignments", "idException", request.getInt("idException"));
            if (request.user == null || assignment == null || !mine(server, request.user, assignment)) {
                return Reply.status(404, "No such assignment");
            }
            server.table("assignments").remove(assignment);
            return Reply.ok();
        });
        // The travel pass for the next term: 410 no next term, 411 past the change day, 412 past its hour.
        server.on("POST", "sendTypePassNextTermBsg", request -> {
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(404, "Not your child");
            }
            JsonObject term = null;
            for (JsonObject next : server.where("terms", "idSchool", school(request.user))) {
                if (LocalDate.parse(next.get("start").getAsString()).isAfter(LocalDate.now())) {
                    term = next;
                }
            }
            if (term == null) {
                return Reply.status(410, "No calendar for the next term");
            }
            LocalDateTime until = LocalDateTime.parse(term.get("passChangeUntil").getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            if (LocalDate.now().isAfter(until.toLocalDate())) {
                return Reply.status(411, "The change period is over");
            }
            if (LocalDateTime.now().isAfter(until)) {
                return Reply.status(412, "Too late today");
            }
            child.addProperty("nextTravelType", request.get("typePass"));
            return Reply.ok();
        });

        // Arriving late (routes whose bus is on the way) and drop-off (outbound routes).
        server.on("POST", "getArrivinglate", request -> {
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(404, "Not your child");
            }
            JsonArray routes = new JsonArray();
            for (JsonObject assignment : assignments(server, child)) {
                JsonObject bus = server.first("buses", "idRoute", assignment.get("idRoute").getAsInt());
                if (bus != null && bus.get("movement").getAsBoolean()) {
                    JsonObject route = new JsonObject();
                    route.add("route", server.first("routes", "idRoute", assignment.get("idRoute").getAsInt()).get("name"));
                    route.add("idRoute", assignment.get("idRoute"));
                    route.add("idBus", bus.get("idBus"));
                    routes.add(route);
                }
            }
            return Reply.json(routes);
        });
        server.on("POST", "sendArrivinglate", request -> {
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(410, "Not your child");
            }
            for (JsonObject sent : server.where("arrivingLate", "idStudent", request.getInt("idStudent"))) {
                if (sent.get("idRoute").getAsInt() == request.getInt("idRoute") && sent.get("date").getAsString().equals(LocalDate.now().toString())) {
                    return Reply.status(411, "Already sent today");
                }
            }
            JsonObject late = new JsonObject();
            late.add("idStudent", child.get("idStudent"));
            late.addProperty("idRoute", request.getInt("idRoute"));
            late.addProperty("date", LocalDate.now().toString());
            server.table("arrivingLate").add(late);
            return Reply.ok();
        });
        server.on("POST", "getDropoff", request -> {
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(404, "Not your child");
            }
            JsonArray routes = new JsonArray();
            for (JsonObject route : server.where("routes", "type", "outbound")) {
                if (route.get("idSchool").getAsInt() != school(request.user)) {
                    continue;
                }
                JsonObject bus = server.first("buses", "idRoute", route.get("idRoute").getAsInt());
                JsonObject saved = null;
                for (JsonObject dropoff : server.where("dropoffs", "idStudent", child.get("idStudent").getAsInt())) {
                    saved = dropoff.get("idRoute").equals(route.get("idRoute")) ? dropoff : saved;
                }
                JsonObject row = new JsonObject();
                row.add("route", route.get("name"));
                row.add("idRoute", route.get("idRoute"));
                row.addProperty("idBus", bus == null ? 0 : bus.get("idBus").getAsInt());
                row.addProperty("dateStart", saved == null ? "" : saved.get("dateStart").getAsString());
                row.addProperty("dateEnd", saved == null ? "" : saved.get("dateEnd").getAsString());
                row.addProperty("idDropoff", saved == null ? 0 : saved.get("idDropoff").getAsInt());
                routes.add(row);
            }
            return Reply.json(routes);
        });
        server.on("POST", "saveDropoff", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            if (request.getInt("status") == 1) {
                JsonObject dropoff = server.first("dropoffs", "idDropoff", request.getInt("idDropoff"));
                return dropoff != null && mine(server, request.user, dropoff) && server.table("dropoffs").remove(dropoff)
                        ? Reply.ok() : Reply.status(404, "No such drop-off");
            }
            JsonObject child = child(server, request);
            if (child == null) {
                return Reply.status(404, "Not your child");
            }
            JsonObject dropoff = new JsonObject();
            dropoff.addProperty("idDropoff", nextId(server, "dropoffs", "idDropoff"));
            dropoff.add("idStudent", child.get("idStudent"));
            dropoff.addProperty("idRoute", request.getInt("idRoute"));
            dropoff.addProperty("dateStart", request.get("startDate"));
            dropoff.addProperty("dateEnd", request.get("endDate"));
            server.table("dropoffs").add(dropoff);
            return Reply.ok();
        });

        // Paying a booking goes through the payment stand-in, which answers unpaid.
        server.on("POST", "payBooking", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject booking = server.first("bookings", "idBooking", request.getInt("idBooking"));
            if (booking == null) {
                return Reply.status(404, "No such booking");
            }
            if (!CoreApi.paymentsAccepted) {
                return Reply.status(402, "Payment declined");
            }
            booking.addProperty("paid", 1);
            return Reply.ok();
        });
        server.on("POST", "requestVTCBooking", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject booking = new JsonObject();
            booking.addProperty("idVtcBooking", nextId(server, "vtcBookings", "idVtcBooking"));
            booking.addProperty("idUserapp", request.userId());
            booking.addProperty("passengersNumber", request.getInt("passengersNumber"));
            for (String field : new String[]{"addressFrom", "addressTo", "dateFrom", "dateTo", "observations"}) {
                booking.addProperty(field, request.get(field));
            }
            for (String field : new String[]{"latitudeUp", "longitudeUp", "latitudeDown", "longitudeDown"}) {
                booking.addProperty(field, Double.parseDouble(request.get(field)));
            }
            booking.addProperty("status", "pending");
            booking.addProperty("symbol", "\u00a3");
            booking.addProperty("price", 0.0);
            server.table("vtcBookings").add(booking);
            return Reply.ok();
        });
    }

    /** A bus moves: its record takes the position, and the map's room for it gets the "position" event with the record's battery. */
    public static void moveBus(int idBus, double latitude, double longitude, double speed, boolean busDelayed) {
        Map<String, Object> position = new LinkedHashMap<>();
        synchronized (running) {
            JsonObject bus = running.first("buses", "idBus", idBus);
            bus.addProperty("latitude", latitude);
            bus.addProperty("longitude", longitude);
            bus.addProperty("speed", speed);
            bus.addProperty("movement", true);
            position.put("battery", bus.get("battery").getAsInt());
        }
        position.put("idBus", idBus);
        position.put("latitude", latitude);
        position.put("longitude", longitude);
        position.put("speed", speed);
        position.put("busDelayed", busDelayed);
        running.sockets.getRoomOperations("bus" + idBus).sendEvent("position", idBus, LocalDateTime.now().toString(), position);
    }

    static int school(JsonObject user) {
        return user.getAsJsonArray("schools").get(0).getAsInt();
    }

    /** A parent's children, or the student's own record. */
    static List<JsonObject> children(StubServer server, JsonObject user) {
        List<JsonObject> children = new ArrayList<>(server.where("students", "idParent", user.get("idUserapp").getAsInt()));
        children.addAll(server.where("students", "idUserapp", user.get("idUserapp").getAsInt()));
        return children;
    }

    /** The request's "idStudent" when it is one of the user's children, else null. */
    static JsonObject child(StubServer server, Request request) {
        if (request.user == null) {
            return null;
        }
        for (JsonObject child : children(server, request.user)) {
            if (child.get("idStudent").getAsString().equals(request.get("idStudent"))) {
                return child;
            }
        }
        return null;
    }

    static boolean mine(StubServer server, JsonObject user, JsonObject record) {
        return children(server, user).stream().anyMatch(child -> child.get("idStudent").equals(record.get("idStudent")));
    }

    /** The child's route assignments that have not ended. */
    static List<JsonObject> assignments(StubServer server, JsonObject child) {
        List<JsonObject> current = server.where("assignments", "idStudent", child.get("idStudent").getAsInt());
        current.removeIf(a -> !a.get("dateEnd").getAsString().isEmpty() && LocalDate.parse(a.get("dateEnd").getAsString()).isBefore(LocalDate.now()));
        return current;
    }

    /** Seats of a route: its capacity less its bookings and its route assignments. */
    static int seats(StubServer server, int idRoute) {
        int taken = 0;
        for (JsonElement assignment : server.table("assignments")) {
            JsonObject a = assignment.getAsJsonObject();
            taken += a.get("idRoute").getAsInt() == idRoute && (a.get("dateEnd").getAsString().isEmpty()
                    || !LocalDate.parse(a.get("dateEnd").getAsString()).isBefore(LocalDate.now())) ? 1 : 0;
        }
        return SharedApi.freeSeats(server, idRoute) - taken;
    }

    /** "transit" while a bus that carries the child is on the move, else "home". */
    static String status(StubServer server, JsonObject child) {
        for (JsonObject assignment : assignments(server, child)) {
            JsonObject bus = server.first("buses", "idRoute", assignment.get("idRoute").getAsInt());
            if (bus != null && bus.get("movement").getAsBoolean()) {
                return "transit";
            }
        }
        return "home";
    }

    static JsonObject childSbt(String name, String surnames, int id, String status) {
        JsonObject child = new JsonObject();
        child.addProperty("name", name);
        child.addProperty("surnames", surnames);
        child.addProperty("idStudent", id);
        child.addProperty("status", status);
        return child;
    }

    /** A bus as the map reads it: its route with the stops, and the children that it carries. */
    static JsonObject bus(StubServer server, JsonObject bus, JsonObject route) {
        JsonObject answer = new JsonObject();
        for (String field : new String[]{"idBus", "movement", "latitude", "longitude", "stopLastVerified", "name", "speed"}) {
            answer.add(field, bus.get(field));
        }
        JsonObject lower = new JsonObject();
        lower.add("name", route.get("name"));
        String type = route.get("type").getAsString();
        lower.addProperty("type", type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1));
        lower.add("idroute", route.get("idRoute"));
        lower.add("color", route.get("color"));
        lower.add("supervisor", bus.get("supervisor"));
        lower.add("stops", SharedApi.route(server, route, 0).get("stops"));
        answer.add("route", lower);
        JsonArray students = new JsonArray();
        for (JsonObject assignment : server.where("assignments", "idRoute", route.get("idRoute").getAsInt())) {
            JsonObject child = server.first("students", "idStudent", assignment.get("idStudent").getAsInt());
            if (assignments(server, child).contains(assignment)) {
                JsonObject rider = new JsonObject();
                rider.add("idStudent", child.get("idStudent"));
                rider.add("idstopup", assignment.get("idStopUp"));
                rider.add("idstopdown", assignment.get("idStopDown"));
                rider.addProperty("status", status(server, child));
                rider.add("name", child.get("name"));
                rider.add("surname1", child.get("surname"));
                students.add(rider);
            }
        }
        answer.add("students", students);
        answer.addProperty("capacity", seats(server, route.get("idRoute").getAsInt()));
        return answer;
    }

    static JsonObject alertPoint(StubServer server, int idUser, int idRoute) {
        for (JsonObject point : server.where("alertPoints", "idUserapp", idUser)) {
            if (point.get("idRoute").getAsInt() == idRoute) {
                return point;
            }
        }
        return null;
    }

    static int nextId(StubServer server, String collection, String field) {
        int max = 99;
        for (JsonElement record : server.table(collection)) {
            max = Math.max(max, record.getAsJsonObject().get(field).getAsInt());
        }
        return max + 1;
    }

    /** The week days that a date range covers, e.g. "monday,tuesday". */
    static String weekdays(String start, String end) {
        Set<String> days = new LinkedHashSet<>();
        for (LocalDate day = LocalDate.parse(start); !day.isAfter(LocalDate.parse(end)) && days.size() < 7; day = day.plusDays(1)) {
            days.add(day.getDayOfWeek().name().toLowerCase(Locale.ROOT));
        }
        return String.join(",", days);
    }
}
