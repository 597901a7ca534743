// Part of the backend replacement (see StubServer): notes, news, health and feedback.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

class NotesApi {

    static void register(StubServer server) {
        registerNotes(server);
        registerNews(server);
        registerHealth(server);
        registerFeedback(server);
    }

    // ---------------------------------------------------------------- notes

    private static void registerNotes(StubServer server) {
        server.on("GET", "notes", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            boolean teacher = "teacher".equals(request.user.get("permission").getAsString());
            List<Integer> classes = classesOf(server, request.user);
            JsonArray notes = new JsonArray();
            for (JsonElement element : server.table("notes")) {
                JsonObject note = element.getAsJsonObject();
                boolean mine = teacher ? note.get("idTeacher").getAsInt() == request.userId() : classes.contains(note.get("idClass").getAsInt());
                if (!mine || note.get("hidden").getAsBoolean()) {
                    continue;
                }
                JsonObject answer = note.deepCopy();
                JsonObject author = server.first("users", "idUserapp", note.get("idTeacher").getAsInt());
                answer.addProperty("teacher", author.get("name").getAsString() + " " + author.get("surname1").getAsString());
                answer.add("className", server.first("classes", "idClass", note.get("idClass").getAsInt()).get("name"));
                JsonObject read = teacher ? null : noteRead(server, note.get("idNote").getAsInt(), request.userId());
                answer.addProperty("read", read != null);
                answer.add("answers", read == null ? null : read.get("answers"));
                notes.add(answer);
            }
            return Reply.json(notes);
        });
        server.on("POST", "readNote", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            if (server.first("notes", "idNote", request.getInt("idNote")) == null) {
                return Reply.status(404, "No such note");
            }
            if (noteRead(server, request.getInt("idNote"), request.userId()) == null) {
                JsonObject read = new JsonObject();
                read.addProperty("idNote", request.getInt("idNote"));
                read.addProperty("idUserapp", request.userId());
                read.add("answers", null);
                read.add("sign", null);
                server.table("noteReads").add(read);
            }
            return Reply.ok();
        });
        server.on("POST", "answerNote", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject note = server.first("notes", "idNote", request.getInt("idNote"));
            if (note == null || !classesOf(server, request.user).contains(note.get("idClass").getAsInt())) {
                return Reply.status(404, "No such note");
            }
            if (note.get("needsSign").getAsInt() == 1 && !request.files.containsKey("sign")) {
                return Reply.json(code("wh_400"));
            }
            JsonArray options = new JsonArray();
            for (int i = 0; i < note.getAsJsonArray("options").size(); i++) {
                options.add("1".equals(request.get("answers[" + i + "]")));
            }
            JsonObject answers = new JsonObject();
            answers.addProperty("reason", request.get("reason") == null ? "" : request.get("reason"));
            answers.add("options", options);
            JsonObject read = noteRead(server, note.get("idNote").getAsInt(), request.userId());
            if (read == null) {
                read = new JsonObject();
                read.addProperty("idNote", note.get("idNote").getAsInt());
                read.addProperty("idUserapp", request.userId());
                server.table("noteReads").add(read);
            }
            read.add("answers", answers);
            read.addProperty("sign", request.files.get("sign"));
            return Reply.json(code("wh_201"));
        });
        server.on("POST", "hideNote", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject note = server.first("notes", "idNote", request.getInt("idNote"));
            if (note == null || note.get("idTeacher").getAsInt() != request.userId()) {
                return Reply.json(code("wh_404"));
            }
            note.addProperty("hidden", true);
            return Reply.json(code("wh_201"));
        });
        server.on("POST", "createNote", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject schoolClass = server.first("classes", "idClass", request.getInt("idClass"));
            if (schoolClass == null || schoolClass.get("idTeacher").getAsInt() != request.userId()) {
                return Reply.status(403, "Not your class");
            }
            JsonArray options = new JsonArray();
            for (int i = 0; request.get("options[" + i + "]") != null; i++) {
                options.add(request.get("options[" + i + "]"));
            }
            JsonObject note = new JsonObject();
            note.addProperty("idNote", nextId(server, "notes", "idNote"));
            note.addProperty("idClass", request.getInt("idClass"));
            note.addProperty("idTeacher", request.userId());
            for (String field : new String[]{"title", "subtitle", "content", "date", "type"}) {
                note.addProperty(field, request.get(field));
            }
            note.addProperty("hour", request.get("date").length() >= 16 ? request.get("date").substring(11, 16) : "");
            note.add("options", options);
            note.addProperty("needsSign", request.getInt("needsSign"));
            note.addProperty("hidden", false);
            server.table("notes").add(note);
            return Reply.ok();
        });
    }

    /** The classes whose notes a user gets: those of their children, or their own as a student. */
    private static List<Integer> classesOf(StubServer server, JsonObject user) {
        List<JsonObject> students = server.where("students", "idParent", user.get("idUserapp").getAsInt());
        students.addAll(server.where("students", "idUserapp", user.get("idUserapp").getAsInt()));
        List<Integer> classes = new ArrayList<>();
        for (JsonObject student : students) {
            if (student.has("idClass") && !student.get("idClass").isJsonNull()) {
                classes.add(student.get("idClass").getAsInt());
            }
        }
        return classes;
    }

    private static JsonObject noteRead(StubServer server, int idNote, int idUser) {
        for (JsonObject read : server.where("noteReads", "idNote", idNote)) {
            if (read.get("idUserapp").getAsInt() == idUser) {
                return read;
            }
        }
        return null;
    }

    /** The app's ApiResponse: a result code such as "wh_201" (done). */
    private static JsonObject code(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static int nextId(StubServer server, String collection, String idField) {
        int max = 0;
        for (JsonElement element : server.table(collection)) {
            max = Math.max(max, element.getAsJsonObject().get(idField).getAsInt());
        }
        return max + 1;
    }

    private static int schoolOf(JsonObject user) {
        return user.getAsJsonArray("schools").get(0).getAsInt();
    }

    // ---------------------------------------------------------------- news

    private static void registerNews(StubServer server) {
        server.on("GET", "news", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray news = new JsonArray();
            for (JsonObject item : server.where("news", "idSchool", schoolOf(request.user))) {
                JsonObject answer = item.deepCopy();
                answer.addProperty("likes", server.where("newsLikes", "idNews", item.get("idNews").getAsInt()).size());
                answer.addProperty("userLike", like(server, item.get("idNews").getAsInt(), request.userId()) != null);
                news.add(answer);
            }
            return Reply.json(news);
        });
        server.on("POST", "like", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject news = server.first("news", "idNews", request.getInt("idNews"));
            if (news == null || news.get("idSchool").getAsInt() != schoolOf(request.user)) {
                return Reply.status(404, "No such news");
            }
            JsonObject like = like(server, request.getInt("idNews"), request.userId());
            if (like != null) {
                server.table("newsLikes").remove(like);
            } else {
                like = new JsonObject();
                like.addProperty("idNews", request.getInt("idNews"));
                like.addProperty("idUserapp", request.userId());
                server.table("newsLikes").add(like);
            }
            return Reply.ok();
        });
        server.on("GET", "gallery", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray pictures = new JsonArray();
            server.where("gallery", "idSchool", schoolOf(request.user)).forEach(pictures::add);
            return Reply.json(pictures);
        });
    }

    private static JsonObject like(StubServer server, int idNews, int idUser) {
        for (JsonObject like : server.where("newsLikes", "idNews", idNews)) {
            if (like.get("idUserapp").getAsInt() == idUser) {
                return like;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- health

    private static void registerHealth(StubServer server) {
        server.on("POST", "getChildrenHealthDropdown", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject schoolClass = server.first("classes", "idClass", request.getInt("idClass"));
            if (schoolClass == null || schoolClass.get("idTeacher").getAsInt() != request.userId()) {
                return Reply.status(403, "Not your class");
            }
            JsonArray children = new JsonArray();
            for (JsonObject student : server.where("students", "idClass", request.getInt("idClass"))) {
                children.add(childHealth(student, new JsonArray()));
            }
            return Reply.json(children);
        });
        server.on("POST", "getChildHealthTeacher", request -> {
            JsonObject student = request.user == null ? null : studentFor(server, request);
            if (student == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(403, "Not your student");
            }
            // The school sees a child's health notes only with the parent's consent.
            JsonArray notes = new JsonArray();
            if (student.get("healthConsent").getAsBoolean()) {
                server.where("healthNotes", "idStudent", student.get("idStudent").getAsInt()).forEach(notes::add);
            }
            return Reply.json(notes);
        });
        server.on("POST", "editChildHealth", request -> {
            JsonObject student = request.user == null ? null : studentFor(server, request);
            if (student == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(403, "Not your child");
            }
            student.addProperty("emergencyNumber", request.get("emergencyNumber"));
            student.addProperty("dateOfBirth", request.get("dateOfBirth"));
            return Reply.ok();
        });
        server.on("POST", "addHealthNote", request -> {
            JsonObject student = request.user == null ? null : studentFor(server, request);
            if (student == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(403, "Not your child");
            }
            JsonObject note = new JsonObject();
            note.addProperty("idHealthNote", nextId(server, "healthNotes", "idHealthNote"));
            note.addProperty("idStudent", student.get("idStudent").getAsInt());
            fillHealthNote(note, request);
            server.table("healthNotes").add(note);
            return Reply.ok();
        });
        server.on("POST", "editHealthNote", request -> {
            JsonObject note = healthNoteFor(server, request);
            if (note == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(404, "No such note");
            }
            fillHealthNote(note, request);
            return Reply.ok();
        });
        server.on("POST", "deleteHealthNote", request -> {
            JsonObject note = healthNoteFor(server, request);
            if (note == null) {
                return request.user == null ? Reply.unauthorized() : Reply.status(404, "No such note");
            }
            server.table("healthNotes").remove(note);
            return Reply.ok();
        });
        server.on("POST", "giveChildHealthConsent", request -> consent(server, request, true));
        server.on("POST", "removeChildHealthConsent", request -> consent(server, request, false));
    }

    /** The request's student (idStudent) if the user is their parent or their class's teacher, else null. */
    private static JsonObject studentFor(StubServer server, Request request) {
        JsonObject student = server.first("students", "idStudent", request.getInt("idStudent"));
        if (student == null) {
            return null;
        }
        if (student.has("idParent") && !student.get("idParent").isJsonNull() && student.get("idParent").getAsInt() == request.userId()) {
            return student;
        }
        JsonObject schoolClass = student.get("idClass").isJsonNull() ? null : server.first("classes", "idClass", student.get("idClass").getAsInt());
        return schoolClass != null && schoolClass.get("idTeacher").getAsInt() == request.userId() ? student : null;
    }

    private static JsonObject healthNoteFor(StubServer server, Request request) {
        JsonObject student = request.user == null ? null : studentFor(server, request);
        JsonObject note = server.first("healthNotes", "idHealthNote", request.getInt("idHealthNote"));
        return student == null || note == null || note.get("idStudent").getAsInt() != student.get("idStudent").getAsInt() ? null : note;
    }

    private static void fillHealthNote(JsonObject note, Request request) {
        note.addProperty("idHealthNoteSeverity", request.getInt("idHealthNoteSeverity"));
        note.addProperty("idHealthNoteType", request.getInt("idHealthNoteType"));
        note.addProperty("title", request.get("title"));
        note.addProperty("content", request.get("content"));
        note.addProperty("phone", request.get("phone"));
    }

    /** Only the parent gives or removes consent. */
    private static Reply consent(StubServer server, Request request, boolean given) {
        if (request.user == null) {
            return Reply.unauthorized();
        }
        JsonObject student = server.first("students", "idStudent", request.getInt("idStudent"));
        if (student == null || student.get("idParent").isJsonNull() || student.get("idParent").getAsInt() != request.userId()) {
            return Reply.status(403, "Not your child");
        }
        student.addProperty("healthConsent", given);
        return Reply.ok();
    }

    /** The app's ChildHealth, from a student record. */
    static JsonObject childHealth(JsonObject student, JsonArray notes) {
        JsonObject child = new JsonObject();
        child.add("idStudent", student.get("idStudent"));
        child.add("name", student.get("name"));
        child.add("surname1", student.get("surname"));
        child.addProperty("surname2", "");
        child.add("healthConsent", student.get("healthConsent"));
        child.add("emergencyNumber", student.get("emergencyNumber"));
        child.add("dateOfBirth", student.get("dateOfBirth"));
        child.add("healthNotes", notes);
        return child;
    }

    // ---------------------------------------------------------------- feedback

    private static void registerFeedback(StubServer server) {
        server.on("GET", "get_surveys", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray surveys = new JsonArray();
            for (JsonObject survey : server.where("surveys", "idSchool", schoolOf(request.user))) {
                JsonObject answer = survey.deepCopy();
                boolean answered = false;
                for (JsonObject done : server.where("surveyAnswers", "idSurvey", survey.get("idSurvey").getAsInt())) {
                    answered |= done.get("idUserapp").getAsInt() == request.userId();
                }
                answer.addProperty("idSurveyAnswered", answered);
                surveys.add(answer);
            }
            return Reply.json(surveys);
        });
        server.on("POST", "get_info_surveys", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject survey = server.first("surveys", "idSurvey", request.getInt("idSurvey"));
            if (survey == null || survey.get("idSchool").getAsInt() != schoolOf(request.user)) {
                return Reply.status(404, "No such survey");
            }
            JsonArray questions = new JsonArray();
            server.where("surveyQuestions", "idSurvey", request.getInt("idSurvey")).forEach(questions::add);
            return Reply.json(questions);
        });
    }
}
