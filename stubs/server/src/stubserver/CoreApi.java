// Part of the backend replacement (see StubServer): accounts and sessions, the profile, events and
// surveys, VTC bookings, next-term travel types, cards and payments.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class CoreApi {

    /** The payment provider's answer: payments are declined unless a test lets them through. */
    static boolean paymentsAccepted;

    private static final Random RANDOM = new Random();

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

        // A user of the school who has never logged in gets a password by e-mail.
        server.on("POST", "generateFirstTimePasswordBSG", request -> {
            JsonObject user = userByEmail(server, request.get("email"), request.getInt("idSchool"));
            if (user == null) {
                return Reply.status(412, "No user with this e-mail");
            }
            if (user.get("firstLogin").getAsInt() == 0) {
                return Reply.status(413, "This user has already logged in");
            }
            String password = code();
            user.addProperty("password", sha1(password));
            mail(server, request.get("email"), "Your password", "Username: " + user.get("username").getAsString() + " Password: " + password);
            return Reply.ok();
        });
        server.on("POST", "forgotUsernameBSG", request -> {
            for (JsonObject user : server.where("users", "email", request.get("email"))) {
                mail(server, request.get("email"), "Your username", "Username: " + user.get("username").getAsString());
            }
            return Reply.ok();
        });

        // Sign up (school run accounts): a code by e-mail, then the account with that code.
        server.on("POST", "generateCodeSr", request -> {
            if (server.first("users", "email", request.get("email")) != null) {
                return Reply.status(410, "E-mail already in use");
            }
            codes(server, "signup", request.get("email"));
            return Reply.ok();
        });
        server.on("POST", "signInSr", request -> {
            if (!checkCode(server, "signup", request.get("email"), request.get("code"))) {
                return Reply.status(410, "Invalid code");
            }
            JsonObject user = new JsonObject();
            user.addProperty("idUserapp", nextId(server, "users", "idUserapp"));
            user.addProperty("username", request.get("email"));
            user.addProperty("email", request.get("email"));
            user.addProperty("password", request.get("password"));
            user.add("schools", array(request.getInt("idSchool")));
            user.addProperty("language", "en");
            user.addProperty("idPermission", 6);
            user.addProperty("permission", "schoolrun");
            user.addProperty("firstLogin", 0);
            user.addProperty("img", "files/avatar.png");
            user.addProperty("name", request.get("name"));
            user.addProperty("surname1", "");
            user.addProperty("surname2", "");
            user.add("modules", array(13));
            for (String setting : new String[]{"oneStopNotifications", "destinationNotifications", "routeStartNotifications",
                    "childStateChangeNotification", "moduleNewsTrakcerNotifications", "moduleNotesTrackerNotifications",
                    "moduleAttendanceTrackerNotifications", "moduleBusTrackerNotifications"}) {
                user.addProperty(setting, 1);
            }
            user.addProperty("qr", "");
            user.add("notificationModules", new JsonArray());
            user.addProperty("credit", 0.0);
            server.table("users").add(user);
            return Reply.ok();
        });

        // Forgot password: a code to the user's e-mail, then the new password with that code.
        server.on("POST", "generateCodeForgotPassword", request -> {
            JsonObject user = userAtSchool(server, request.get("username"), request.getInt("idSchool"));
            if (user == null) {
                return Reply.status(412, "No such username");
            }
            if (!user.has("email") || !user.get("email").getAsString().contains("@")) {
                return Reply.status(413, "The user has no valid e-mail");
            }
            codes(server, "password", user.get("email").getAsString());
            return Reply.ok();
        });
        server.on("POST", "checkCodeForgotPassword", request -> {
            JsonObject user = userAtSchool(server, request.get("username"), request.getInt("idSchool"));
            if (user == null) {
                return Reply.status(412, "No such username");
            }
            if (!checkCode(server, "password", user.get("email").getAsString(), request.get("code"))) {
                return Reply.status(413, "Invalid code");
            }
            user.addProperty("password", request.get("password"));
            return Reply.ok();
        });

        server.on("POST", "changePassword", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            request.user.addProperty("password", request.get("password"));
            request.user.addProperty("firstLogin", 0);
            return Reply.ok();
        });
        server.on("POST", "updateUserapp", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            if (!request.get("password").isEmpty()) {
                request.user.addProperty("password", request.get("password"));
            }
            for (String field : new String[]{"name", "surname1", "surname2"}) {
                request.user.addProperty(field, request.get(field));
            }
            return Reply.ok();
        });
        server.on("POST", "updateUserappImg", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            if (!request.files.containsKey("image")) {
                return Reply.status(400, "No image");
            }
            request.user.addProperty("img", "files/" + request.files.get("image"));
            JsonObject answer = new JsonObject();
            answer.add("img", request.user.get("img"));
            return Reply.json(answer);
        });
        server.on("POST", "updateUserappNotificationsSettingsParent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            for (Map.Entry<String, String> field : request.fields.entrySet()) {
                if (field.getKey().endsWith("Notifications") || field.getKey().endsWith("Notification")) {
                    request.user.addProperty(field.getKey(), Integer.parseInt(field.getValue()));
                }
            }
            JsonArray modules = request.user.getAsJsonArray("notificationModules");
            for (int i = 0; request.get("notificationModules[" + i + "][idModule]") != null; i++) {
                for (JsonElement module : modules) {
                    if (module.getAsJsonObject().get("idModule").getAsString().equals(request.get("notificationModules[" + i + "][idModule]"))) {
                        module.getAsJsonObject().addProperty("active", request.getInt("notificationModules[" + i + "][active]"));
                    }
                }
            }
            return Reply.ok();
        });

        // The school's events, each with its survey's questions and whether the user answered it.
        server.on("GET", "events", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray events = new JsonArray();
            for (JsonObject event : server.where("events", "idSchool", schoolOf(request.user))) {
                JsonObject answer = event.deepCopy();
                answer.remove("idSchool");
                JsonArray survey = new JsonArray();
                server.where("surveyQuestions", "idSurvey", event.get("idFeedbackChannel").getAsInt()).forEach(survey::add);
                answer.add("survey", survey);
                answer.addProperty("isSurveyAnswered", answered(server, event.get("idFeedbackChannel").getAsInt(), request.userId()));
                events.add(answer);
            }
            return Reply.json(events);
        });
        server.on("POST", "answerSurvey", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            if (server.where("surveyQuestions", "idSurvey", request.get("idSurvey")).isEmpty()) {
                return Reply.status(404, "No such survey");
            }
            JsonObject done = new JsonObject();
            done.addProperty("idSurvey", request.getInt("idSurvey"));
            done.addProperty("idUserapp", request.userId());
            JsonArray answers = new JsonArray();
            for (int i = 0; request.get("answers[" + i + "][idAnswer]") != null; i++) {
                JsonObject answer = new JsonObject();
                for (String field : new String[]{"idAnswer", "answer1", "answer2", "answer3", "answer4", "answer5", "num"}) {
                    answer.addProperty(field, request.getInt("answers[" + i + "][" + field + "]"));
                }
                answer.addProperty("text", request.get("answers[" + i + "][text]"));
                answers.add(answer);
            }
            done.add("answers", answers);
            server.table("surveyAnswers").add(done);
            return Reply.ok();
        });

        server.on("GET", "getVtcBookings", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray bookings = new JsonArray();
            for (JsonObject booking : server.where("vtcBookings", "idUserapp", request.userId())) {
                JsonObject answer = booking.deepCopy();
                answer.remove("idUserapp");
                bookings.add(answer);
            }
            return Reply.json(bookings);
        });
        server.on("POST", "cancelVtcBooking", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject booking = server.first("vtcBookings", "idVtcBooking", request.get("idVtcBooking"));
            if (booking == null || booking.get("idUserapp").getAsInt() != request.userId()) {
                return Reply.status(404, "No such booking");
            }
            booking.addProperty("status", "cancelled");
            return Reply.ok();
        });

        server.on("POST", "changeTypePassBSG", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject student = server.first("students", "idStudent", request.get("idStudent"));
            if (student == null || student.get("idParent").isJsonNull() || student.get("idParent").getAsInt() != request.userId()) {
                return Reply.status(410, "Not a child of this user");
            }
            student.addProperty("nextTravelType", request.get("newTypePass"));
            return Reply.ok();
        });

        // Cards and payments. The typed card number stands for the card token.
        server.on("GET", "card", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray cards = new JsonArray();
            for (JsonObject card : server.where("cards", "idUserapp", request.userId())) {
                JsonObject answer = card.deepCopy();
                answer.remove("idUserapp");
                cards.add(answer);
            }
            return Reply.json(cards);
        });
        server.on("POST", "card", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            String number = request.get("cardToken").replace(" ", "");
            if (number.length() < 12 || !number.chars().allMatch(Character::isDigit)) {
                return Reply.status(400, "Invalid card number");
            }
            JsonObject card = new JsonObject();
            card.addProperty("id", "card_" + UUID.randomUUID().toString().substring(0, 8));
            card.addProperty("last4", number.substring(number.length() - 4));
            card.addProperty("exp_month", 12);
            card.addProperty("exp_year", 2030);
            card.addProperty("brand", number.startsWith("4") ? "Visa" : "Mastercard");
            card.addProperty("idUserapp", request.userId());
            server.table("cards").add(card);
            JsonObject answer = new JsonObject();
            answer.add("idCard", card.get("id"));
            return Reply.json(answer);
        });
        server.on("POST", "delete_card", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject card = server.first("cards", "id", request.get("cardToken"));
            if (card == null || card.get("idUserapp").getAsInt() != request.userId()) {
                return Reply.status(404, "No such card");
            }
            server.table("cards").remove(card);
            return Reply.ok();
        });
        server.on("POST", "pay", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject card = server.first("cards", "id", request.get("cardToken"));
            if (card == null || card.get("idUserapp").getAsInt() != request.userId()) {
                return Reply.status(404, "No such card");
            }
            if (!paymentsAccepted) {
                return Reply.status(402, "Payment declined");
            }
            double amount = Double.parseDouble(request.get("amount"));
            JsonObject payment = new JsonObject();
            payment.addProperty("idUserapp", request.userId());
            payment.addProperty("cardToken", request.get("cardToken"));
            payment.addProperty("amount", amount);
            payment.addProperty("currency", request.get("currency"));
            payment.addProperty("code", request.get("code"));
            payment.addProperty("id", request.getInt("id"));
            server.table("payments").add(payment);
            if ("balance".equals(request.get("code"))) {
                request.user.addProperty("credit", request.user.get("credit").getAsDouble() + amount);
            } else if (request.get("newCredit") != null) {
                request.user.addProperty("credit", Double.parseDouble(request.get("newCredit")));
            }
            return Reply.ok();
        });
    }

    /** The Login answer: the user's own fields, its schools and modules, and the session token. */
    static JsonObject login(StubServer server, JsonObject user, String token) {
        JsonObject login = user.deepCopy();
        login.remove("password");
        login.remove("username");
        login.remove("email");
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

    private static int schoolOf(JsonObject user) {
        return user.getAsJsonArray("schools").get(0).getAsInt();
    }

    private static JsonObject userAtSchool(StubServer server, String username, int idSchool) {
        JsonObject user = server.first("users", "username", username);
        return user != null && user.getAsJsonArray("schools").contains(new JsonPrimitive(idSchool)) ? user : null;
    }

    private static JsonObject userByEmail(StubServer server, String email, int idSchool) {
        for (JsonObject user : server.where("users", "email", email)) {
            if (user.getAsJsonArray("schools").contains(new JsonPrimitive(idSchool))) {
                return user;
            }
        }
        return null;
    }

    private static boolean answered(StubServer server, int idSurvey, int idUser) {
        for (JsonObject done : server.where("surveyAnswers", "idSurvey", idSurvey)) {
            if (done.get("idUserapp").getAsInt() == idUser) {
                return true;
            }
        }
        return false;
    }

    /** Makes a code for the purpose and e-mails it; a newer code replaces the older one. */
    private static void codes(StubServer server, String purpose, String email) {
        for (JsonObject old : server.where("codes", "email", email)) {
            if (old.get("purpose").getAsString().equals(purpose)) {
                server.table("codes").remove(old);
            }
        }
        JsonObject code = new JsonObject();
        code.addProperty("purpose", purpose);
        code.addProperty("email", email);
        code.addProperty("code", code());
        server.table("codes").add(code);
        mail(server, email, "Your code", "Code: " + code.get("code").getAsString());
    }

    /** Whether the code is the one sent for the purpose; a code is used once. */
    private static boolean checkCode(StubServer server, String purpose, String email, String given) {
        for (JsonObject code : server.where("codes", "email", email)) {
            if (code.get("purpose").getAsString().equals(purpose) && code.get("code").getAsString().equals(given)) {
                server.table("codes").remove(code);
                return true;
            }
        }
        return false;
    }

    private static void mail(StubServer server, String to, String subject, String text) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("text", text);
        server.table("mails").add(mail);
    }

    private static String code() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    private static int nextId(StubServer server, String collection, String field) {
        int max = 0;
        for (JsonElement record : server.table(collection)) {
            max = Math.max(max, record.getAsJsonObject().get(field).getAsInt());
        }
        return max + 1;
    }

    private static JsonArray array(int value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    /** The password as the app sends it: SHA-1, lower-case hex. */
    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
