// Part of the backend replacement (see StubServer): bookings, routes, stops, prices and capacities.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BookingApi {
    /** Cancelling or reducing a regular booking takes effect after a half-term's notice. */
    static final int NOTICE_DAYS = 42;
    static final DateTimeFormatter PRETTY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static void register(StubServer server) {
        server.on("GET", "getFacilities", request ->
                request.user == null ? Reply.unauthorized() : Reply.json(server.table("facilities")));
        server.on("POST", "sendPetitionBooking", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            if (request.getInt("numPassengers") < 1 || request.get("dateInbound").isEmpty()
                    || (request.getInt("type") == 2 && request.get("dateOutbound").isEmpty())) {
                return Reply.status(400, "Incomplete request");
            }
            JsonObject petition = new JsonObject();
            petition.addProperty("idPetition", server.table("petitions").size() + 1);
            petition.addProperty("idUserapp", request.userId());
            for (String field : new String[]{"type", "dateInbound", "timeInbound", "dateOutbound", "timeOutbound", "description"}) {
                petition.addProperty(field, request.get(field));
            }
            petition.addProperty("numPassengers", request.getInt("numPassengers"));
            JsonArray facilities = new JsonArray();
            for (int i = 0; request.get("facilities[" + i + "]") != null; i++) {
                facilities.add(request.getInt("facilities[" + i + "]"));
            }
            petition.add("facilities", facilities);
            server.table("petitions").add(petition);
            return Reply.ok();
        });
        server.on("POST", "getAllRoutes", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int routeType = request.getInt("routeType");
            JsonArray routes = new JsonArray();
            for (JsonObject route : server.where("routes", "idSchool", school(request))) {
                int type = "inbound".equals(route.get("type").getAsString()) ? 1 : 2;
                if (routeType == -1 || routeType == type) {
                    JsonObject answer = new JsonObject();
                    answer.add("idRoute", route.get("idRoute"));
                    answer.add("route", route.get("name"));
                    answer.addProperty("type", type);
                    JsonArray stops = new JsonArray();
                    for (JsonElement idStop : route.getAsJsonArray("stops")) {
                        stops.add(stopPrice(server, idStop.getAsInt()));
                    }
                    answer.add("stops", stops);
                    routes.add(answer);
                }
            }
            return Reply.json(routes);
        });
        server.on("POST", "getRoutesBookingParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray near = new JsonArray();
            JsonObject place = null;
            for (JsonElement postcode : server.table("postcodes")) {
                if (postcode.getAsJsonObject().get("postcode").getAsString().replace(" ", "")
                        .equalsIgnoreCase(request.get("postcode").replace(" ", ""))) {
                    place = postcode.getAsJsonObject();
                }
            }
            if (place == null) {
                return Reply.json(near);
            }
            String type = request.getInt("routeType") == 1 ? "inbound" : "outbound";
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject route : server.where("routes", "idSchool", school(request))) {
                if (!type.equals(route.get("type").getAsString())) {
                    continue;
                }
                for (JsonElement idStop : route.getAsJsonArray("stops")) {
                    JsonObject stop = server.first("stops", "idStop", idStop.getAsInt());
                    double km = distanceKm(place, stop);
                    if (km <= 2.0) {
                        JsonObject row = new JsonObject();
                        row.add("idStop", stop.get("idStop"));
                        row.add("idRoute", route.get("idRoute"));
                        row.add("route", route.get("name"));
                        row.add("stop", stop.get("name"));
                        row.add("latitude", stop.get("latitude"));
                        row.add("longitude", stop.get("longitude"));
                        row.add("expectedTime", stop.get("timeExpected"));
                        row.addProperty("km", km);
                        found.add(row);
                    }
                }
            }
            found.sort((a, b) -> Double.compare(a.get("km").getAsDouble(), b.get("km").getAsDouble()));
            found.forEach(near::add);
            return Reply.json(near);
        });
        server.on("POST", "calculatePriceBookingParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject stop = stopPrice(server, request.getInt("idStop"));
            int weeks = Arrays.asList("1", "2", "3").indexOf(request.get("period")) >= 0
                    ? 13 * Integer.parseInt(request.get("period")) : 1;
            double price = stop.get("price").getAsDouble() * days(request.get("weekdays")).size() * weeks;
            JsonObject school = server.first("schools", "idSchool", school(request));
            JsonObject booking = new JsonObject();
            booking.addProperty("idBooking", 0);
            booking.add("school", school.get("school"));
            booking.addProperty("numPassenger", 1);
            booking.addProperty("paid", 0);
            booking.addProperty("observation", "");
            booking.addProperty("active", 1);
            booking.addProperty("type", 1);
            booking.addProperty("description", stop.get("stop").getAsString() + ", " + request.get("weekdays"));
            booking.addProperty("dateInbound", LocalDate.now().toString());
            booking.addProperty("price", price);
            booking.addProperty("tax", 0.0);
            booking.addProperty("priceTax", price);
            booking.addProperty("subTotal", price);
            booking.addProperty("total", price);
            booking.addProperty("dateOutbound", "");
            booking.add("currency", school.get("payCurrency"));
            booking.add("currencySymbol", school.get("payCurrencySymbol"));
            booking.addProperty("token", "");
            return Reply.json(booking);
        });
        server.on("POST", "checkCapacityPayment2", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            Reply refused = refuse(server, request, read(request));
            return refused != null ? refused : Reply.ok();
        });
        server.on("POST", "insertBookingParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            List<JsonObject> wanted = read(request);
            Reply refused = refuse(server, request, wanted);
            if (refused != null) {
                return refused;
            }
            JsonArray daysCalendar = new JsonArray();
            JsonObject first = null;
            for (JsonObject booking : wanted) {
                booking.addProperty("idBooking", nextId(server));
                booking.addProperty("idUserapp", request.userId());
                booking.addProperty("active", 1);
                booking.addProperty("status", "");
                booking.addProperty("paid", 0);
                booking.addProperty("campus", request.get("campus"));
                if (request.get("durationBooking") != null) {
                    booking.addProperty("durationBooking", request.getInt("durationBooking"));
                    booking.addProperty("journeysPerWeek", request.getInt("journeysPerWeek"));
                }
                // A request for one student's AM and PM routes is one booking in two legs; the
                // quoted price goes with the first.
                if (first != null && first.get("idStudent").equals(booking.get("idStudent"))) {
                    booking.addProperty("firstLeg", first.get("idBooking").getAsInt());
                } else {
                    first = booking;
                    if (request.get("priceBookingHD") != null) {
                        booking.addProperty("price", Double.parseDouble(request.get("priceBookingHD").replace(',', '.')));
                    }
                }
                server.table("bookings").add(booking);
                JsonArray dates = new JsonArray();
                bookedDates(booking).forEach(date -> dates.add(date.toString()));
                if (dates.size() > 0) {
                    JsonObject studentDays = new JsonObject();
                    studentDays.add("idStudent", booking.get("idStudent"));
                    studentDays.add("name", server.first("students", "idStudent", booking.get("idStudent").getAsInt()).get("name"));
                    studentDays.add("days", dates);
                    daysCalendar.add(studentDays);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("idBookingParentOrder", wanted.get(0).get("idBooking"));
            answer.addProperty("bookingConfirmed", true);
            answer.add("daysCalendar", daysCalendar);
            return Reply.json(answer);
        });
        server.on("POST", "getActualAssign", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray days = new JsonArray();
            for (JsonObject booking : server.where("bookings", "idStudent", request.getInt("idStudent"))) {
                if (booking.get("idRoute").getAsInt() == request.getInt("idRoute") && booking.get("active").getAsInt() == 1 && booking.has("days")) {
                    days(booking.get("days").getAsString()).forEach(days::add);
                }
            }
            return Reply.json(days);
        });
        server.on("GET", "getBookingsChild", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray list = new JsonArray();
            for (JsonObject student : server.where("students", "idParent", request.userId())) {
                for (JsonObject booking : server.where("bookings", "idStudent", student.get("idStudent").getAsInt())) {
                    if (booking.has("firstLeg") || !booking.has("dateStart")) {
                        continue;
                    }
                    JsonObject row = leg(server, booking);
                    JsonObject second = server.first("bookings", "firstLeg", booking.get("idBooking").getAsInt());
                    row.add("idStudent", student.get("idStudent"));
                    row.addProperty("name", student.get("name").getAsString() + " " + student.get("surname").getAsString());
                    row.add("durationBooking", booking.get("durationBooking"));
                    row.addProperty("dateStart", LocalDate.parse(booking.get("dateStart").getAsString()).format(PRETTY));
                    row.addProperty("dateEnd", LocalDate.parse(booking.get("dateEnd").getAsString()).format(PRETTY));
                    row.add("statusBooking", booking.get("status"));
                    row.addProperty("typeBooking", second != null ? "Both"
                            : "inbound".equals(route(server, booking).get("type").getAsString()) ? "AM" : "PM");
                    row.add("subException", second != null ? leg(server, second) : new JsonObject());
                    list.add(row);
                }
            }
            return Reply.json(list);
        });
        server.on("POST", "cancelBookingHD", request -> {
            List<JsonObject> legs = legs(server, request);
            if (legs == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(404, "No such booking");
            }
            if (endsBeforeNotice(legs.get(0))) {
                return Reply.status(411, "The booking ends before the notice period");
            }
            for (JsonObject leg : legs) {
                leg.addProperty("status", "cancelled");
                leg.addProperty("active", 0);
                leg.addProperty("dateEnd", LocalDate.now().plusDays(NOTICE_DAYS).toString());
            }
            return Reply.ok();
        });
        server.on("POST", "increaseBookingHD", request -> {
            List<JsonObject> legs = legs(server, request);
            if (legs == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(404, "No such booking");
            }
            for (int i = 0; i < legs.size(); i++) {
                JsonObject leg = legs.get(i);
                for (String day : days(request.get("weekdays" + (i + 1)))) {
                    if (!days(leg.get("days").getAsString()).contains(day)
                            && seatsTaken(server, leg.get("idRoute").getAsInt(), day) >= route(server, leg).get("capacity").getAsInt()) {
                        return Reply.status(410, "No space on the route");
                    }
                }
            }
            for (int i = 0; i < legs.size(); i++) {
                legs.get(i).addProperty("days", request.get("weekdays" + (i + 1)));
            }
            return Reply.ok();
        });
        server.on("POST", "reduceBookingHD", request -> {
            List<JsonObject> legs = legs(server, request);
            if (legs == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(404, "No such booking");
            }
            if (endsBeforeNotice(legs.get(0))) {
                return Reply.status(411, "The booking ends before the notice period");
            }
            for (int i = 0; i < legs.size(); i++) {
                legs.get(i).addProperty("days", request.get("weekdays" + (i + 1)));
            }
            return Reply.ok();
        });
    }

    /** The school the user books for: the first of their schools. */
    static int school(Request request) {
        return request.user.getAsJsonArray("schools").get(0).getAsInt();
    }

    /** A stop with its fare, in the app's StopPrice/StopShort shape. */
    static JsonObject stopPrice(StubServer server, int idStop) {
        JsonObject stop = server.first("stops", "idStop", idStop);
        JsonObject fare = server.first("fares", "idStop", idStop);
        JsonObject answer = new JsonObject();
        answer.addProperty("idStop", idStop);
        answer.add("stop", stop.get("name"));
        answer.add("timeExpected", stop.get("timeExpected"));
        answer.add("expectedTime", stop.get("timeExpected"));
        answer.addProperty("price", fare == null ? 0.0 : fare.get("price").getAsDouble());
        answer.addProperty("radlett", fare == null ? 0 : fare.get("radlett").getAsInt());
        return answer;
    }

    static double distanceKm(JsonObject a, JsonObject b) {
        double dLat = Math.toRadians(b.get("latitude").getAsDouble() - a.get("latitude").getAsDouble());
        double dLon = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble())
                * Math.cos(Math.toRadians(a.get("latitude").getAsDouble()));
        return 6371 * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    /** The bookings[i][...] fields of a request, one object each. */
    static List<JsonObject> read(Request request) {
        List<JsonObject> bookings = new ArrayList<>();
        for (int i = 0; request.get("bookings[" + i + "][idStudent]") != null; i++) {
            JsonObject booking = new JsonObject();
            booking.addProperty("idStudent", request.getInt("bookings[" + i + "][idStudent]"));
            booking.addProperty("idRoute", request.getInt("bookings[" + i + "][idRoute]"));
            booking.addProperty("idStop", request.getInt("bookings[" + i + "][idStop]"));
            for (String field : new String[]{"period", "date", "postcode", "days", "dateStart", "dateEnd"}) {
                String value = request.get("bookings[" + i + "][" + field + "]");
                if (value != null && !value.isEmpty() && !value.equals("0000-00-00")) {
                    booking.addProperty(field, value);
                }
            }
            bookings.add(booking);
        }
        return bookings;
    }

    /**
     * Why the bookings can't be made, or null: 403 for someone else's child, 410 for a child
     * absent within the dates, 402 for a route full on one of the days.
     */
    static Reply refuse(StubServer server, Request request, List<JsonObject> bookings) {
        if (bookings.isEmpty()) {
            return Reply.status(400, "No bookings");
        }
        for (JsonObject booking : bookings) {
            JsonObject student = server.first("students", "idStudent", booking.get("idStudent").getAsInt());
            if (student == null || !(request.user.get("idUserapp").equals(student.get("idParent"))
                    || request.user.get("idUserapp").equals(student.get("idUserapp")))) {
                return Reply.status(403, "Not your child");
            }
            LocalDate start = booking.has("dateStart") ? LocalDate.parse(booking.get("dateStart").getAsString()) : LocalDate.now();
            LocalDate end = booking.has("dateEnd") ? LocalDate.parse(booking.get("dateEnd").getAsString()) : start;
            for (JsonObject absence : server.where("absences", "idStudent", student.get("idStudent").getAsInt())) {
                if (!LocalDate.parse(absence.get("dateStart").getAsString()).isAfter(end)
                        && !LocalDate.parse(absence.get("dateEnd").getAsString()).isBefore(start)) {
                    return Reply.status(410, "Scheduled absence");
                }
            }
        }
        for (JsonObject booking : bookings) {
            int capacity = route(server, booking).get("capacity").getAsInt();
            for (String day : days(booking.has("days") ? booking.get("days").getAsString() : "")) {
                if (seatsTaken(server, booking.get("idRoute").getAsInt(), day) >= capacity) {
                    return Reply.status(402, "Bus full");
                }
            }
        }
        return null;
    }

    /** Active bookings on the route that travel on the day (a booking without days travels every day). */
    static int seatsTaken(StubServer server, int idRoute, String day) {
        int taken = 0;
        for (JsonObject booking : server.where("bookings", "idRoute", idRoute)) {
            if ((!booking.has("active") || booking.get("active").getAsInt() == 1)
                    && (!booking.has("days") || days(booking.get("days").getAsString()).contains(day))) {
                taken++;
            }
        }
        return taken;
    }

    static List<String> days(String text) {
        List<String> days = new ArrayList<>();
        for (String day : (text == null ? "" : text).split(",")) {
            if (!day.trim().isEmpty()) {
                days.add(day.trim().toLowerCase());
            }
        }
        return days;
    }

    /** The dates from dateStart to dateEnd that fall on the booking's days. */
    static List<LocalDate> bookedDates(JsonObject booking) {
        List<LocalDate> dates = new ArrayList<>();
        if (booking.has("dateStart") && booking.has("dateEnd") && booking.has("days")) {
            List<String> days = days(booking.get("days").getAsString());
            LocalDate end = LocalDate.parse(booking.get("dateEnd").getAsString());
            for (LocalDate date = LocalDate.parse(booking.get("dateStart").getAsString()); !date.isAfter(end) && dates.size() < 200; date = date.plusDays(1)) {
                if (days.contains(date.getDayOfWeek().name().toLowerCase())) {
                    dates.add(date);
                }
            }
        }
        return dates;
    }

    static int nextId(StubServer server) {
        int max = 0;
        for (JsonElement booking : server.table("bookings")) {
            max = Math.max(max, booking.getAsJsonObject().get("idBooking").getAsInt());
        }
        return max + 1;
    }

    static JsonObject route(StubServer server, JsonObject booking) {
        return server.first("routes", "idRoute", booking.get("idRoute").getAsInt());
    }

    /**
     * One leg of a booking as the HD list shows it: route, where the child gets on and off, days.
     * The id goes as text: the app reads the second leg from a map and sends its id on as text.
     */
    static JsonObject leg(StubServer server, JsonObject booking) {
        JsonObject route = route(server, booking);
        JsonArray stops = route.getAsJsonArray("stops");
        boolean inbound = "inbound".equals(route.get("type").getAsString());
        String stop = server.first("stops", "idStop", booking.get("idStop").getAsInt()).get("name").getAsString();
        String end = server.first("stops", "idStop", stops.get(inbound ? stops.size() - 1 : 0).getAsInt()).get("name").getAsString();
        JsonObject leg = new JsonObject();
        leg.addProperty("idBooking", booking.get("idBooking").getAsString());
        leg.add("route", route.get("name"));
        leg.addProperty("stopUp", inbound ? stop : end);
        leg.addProperty("stopDown", inbound ? end : stop);
        leg.add("weekdays", booking.get("days"));
        return leg;
    }

    /** The user's bookings named idBooking1 (and idBooking2), or null if one is missing or not theirs. */
    static List<JsonObject> legs(StubServer server, Request request) {
        if (request.user == null) {
            return null;
        }
        List<JsonObject> legs = new ArrayList<>();
        for (String field : new String[]{"idBooking1", "idBooking2"}) {
            if (request.get(field) != null) {
                JsonObject booking = server.first("bookings", "idBooking", request.getInt(field));
                if (booking == null || booking.get("idUserapp").getAsInt() != request.userId()) {
                    return null;
                }
                legs.add(booking);
            }
        }
        return legs.isEmpty() ? null : legs;
    }

    static boolean endsBeforeNotice(JsonObject booking) {
        return LocalDate.parse(booking.get("dateEnd").getAsString()).isBefore(LocalDate.now().plusDays(NOTICE_DAYS));
    }
}
