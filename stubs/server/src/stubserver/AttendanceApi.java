// Part of the backend replacement (see StubServer): attendance, excuses and performance.
// Every timetable lesson takes place each day. Seed records may carry "daysAgo" instead of a
// "date", so that their dates stay recent (the two-week chart, today's lessons).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Registers the attendance, excuse and performance endpoints on the server and holds the helpers
 * they share. Each handler first answers unauthorized when the request has no user, then reads and
 * edits the server's tables (timetable, students, attendance, excuses, exams, homework, marks,
 * achievements) through where, first and table. Edits go into the stored JsonObjects in place, so
 * a later request sees them. Attendance written by saveAttendance feeds getChildrenSat, schedule
 * and getChartSAT, and the excuses it opens are what updateExcuse and validateExcuse later change.
 * Dates are ISO strings from today() or date(), compared as text.
 */
class AttendanceApi {

    /**
     * Maps each method and path to a lambda; startLesson and updateLessonAttendance both end in
     * saveAttendance, and both exam and homework saving go through saveMarked.
     */
    static void register(StubServer server) {
        // Attendance, parent: each child with today's lessons and its excuses.
        server.on("GET", "getChildrenSat", request -> {
            // Every handler in this method makes this check first, so request.userId() is only
            // read for a request that has a user.
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray children = new JsonArray();
            // A parent's children are the students whose idParent equals the caller's id.
            for (JsonObject student : server.where("students", "idParent", request.userId())) {
                int idStudent = student.get("idStudent").getAsInt();
                JsonObject child = person(student, "idStudent");
                child.addProperty("surname2", "");
                JsonArray subjects = new JsonArray();
                // Every lesson of the child's class counts as held today, so each one reports
                // today's status, or "" while no mark has been saved today.
                for (JsonObject lesson : server.where("timetable", "idClass", student.get("idClass").getAsInt())) {
                    JsonObject teacher = server.first("users", "idUserapp", lesson.get("idTeacher").getAsInt());
                    JsonObject mark = attendance(server, lesson.get("idSubjectTimetable").getAsInt(), idStudent, today());
                    JsonObject subject = new JsonObject();
                    // The lesson's idSubjectTimetable goes out as idSubject, and the teacher's
                    // name and surname1 come from the users table.
                    subject.add("idSubject", lesson.get("idSubjectTimetable"));
                    subject.add("name", teacher.get("name"));
                    subject.add("subject", lesson.get("subject"));
                    subject.add("time", lesson.get("time"));
                    subject.add("surname1", teacher.get("surname1"));
                    subject.addProperty("status", mark == null ? "" : mark.get("status").getAsString());
                    subjects.add(subject);
                }
                child.add("subjects", subjects);
                // All of the child's excuses, of any type and date, including pending ones.
                child.add("excuses", excuses(server, e -> e.get("idStudent").getAsInt() == idStudent));
                children.add(child);
            }
            return Reply.json(children);
        });
        // Attendance, teacher: today's own lessons, the excuses sent for them, own classes, symbols.
        server.on("GET", "getSubjectsAndExcuses", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            // The teacher's lessons are the timetable rows whose idTeacher is the caller; their
            // ids then select the excuses.
            List<JsonObject> lessons = server.where("timetable", "idTeacher", request.userId());
            List<Integer> ids = new ArrayList<>();
            lessons.forEach(lesson -> ids.add(lesson.get("idSubjectTimetable").getAsInt()));
            JsonObject schedule = schedule(server, lessons);
            // Pending excuses are left out until the parent answers them, since updateExcuse turns
            // them into sent.
            schedule.add("excuses", excuses(server, e -> ids.contains(e.get("idSubjectTimetable").getAsInt())
                    && !"pending".equals(e.get("type").getAsString())));
            JsonArray classes = new JsonArray();
            for (JsonObject group : server.where("classes", "idTeacher", request.userId())) {
                JsonObject item = new JsonObject();
                item.add("idClass", group.get("idClass"));
                item.add("className", group.get("name"));
                classes.add(item);
            }
            // schedule put empty excuses and classes arrays; adding under the same keys replaces
            // them.
            schedule.add("classes", classes);
            return Reply.json(schedule);
        });
        // The posted class's lessons in the same shape as the teacher's schedule, with excuses and
        // classes left empty.
        server.on("POST", "getClass", request -> request.user == null ? Reply.unauthorized()
                : Reply.json(schedule(server, server.where("timetable", "idClass", request.getInt("idClass")))));
        server.on("POST", "startLesson", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject started = new JsonObject();
            started.addProperty("idSubjectTimetable", request.getInt("idSubjectTimetable"));
            started.addProperty("date", today());
            started.addProperty("dateStart", request.get("dateStart"));
            // A lessonsStarted row dated today makes schedule report this lesson as started for
            // the rest of the day; starting twice adds a second row, which changes nothing since
            // schedule only asks whether any row is today's.
            server.table("lessonsStarted").add(started);
            return saveAttendance(server, request);
        });
        server.on("POST", "updateLessonAttendance", request ->
                request.user == null ? Reply.unauthorized() : saveAttendance(server, request));
        // Attendance analytics of one student: today, per subject, the last two weeks, overall.
        server.on("POST", "getChartSAT", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int idStudent = request.getInt("idStudent");
            JsonObject student = server.first("students", "idStudent", idStudent);
            List<JsonObject> lessons = server.where("timetable", "idClass", student.get("idClass").getAsInt());
            List<JsonObject> records = server.where("attendance", "idStudent", idStudent);
            JsonObject charts = new JsonObject();
            // Today's counts cover the student's records dated today; totalClassesToday is then
            // set to the class's lesson count, as every lesson is held each day.
            JsonObject today = counts("", today(), records, r -> date(r).equals(today()));
            today.addProperty("totalClassesToday", lessons.size());
            charts.add("today", today);
            JsonArray subjects = new JsonArray();
            // Per subject, the counts take the student's records of that lesson over all dates.
            for (JsonObject lesson : lessons) {
                subjects.add(counts(lesson.get("subject").getAsString(), "", records,
                        r -> r.get("idSubjectTimetable").getAsInt() == lesson.get("idSubjectTimetable").getAsInt()));
            }
            charts.add("subjects", subjects);
            JsonArray twoWeeks = new JsonArray();
            // daysAgo runs from 13 down to 0, giving 14 daily entries, oldest first, the last one
            // today.
            for (int daysAgo = 13; daysAgo >= 0; daysAgo--) {
                String day = LocalDate.now().minusDays(daysAgo).toString();
                twoWeeks.add(counts("", day, records, r -> date(r).equals(day)));
            }
            charts.add("twoWeeks", twoWeeks);
            // The overall counts take every attendance record of the student.
            charts.add("global", counts("", "", records, r -> true));
            return Reply.json(charts);
        });
        // Excuses.
        server.on("POST", "readExcuse", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject excuse = server.first("excuses", "idExcuse", request.getInt("idExcuse"));
            if (excuse == null) {
                return Reply.status(404, "No excuse");
            }
            // The flag is set on the stored excuse itself, so later listings see it read.
            excuse.addProperty("read", true);
            return Reply.ok();
        });
        server.on("POST", "getStudentSubjectDate", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject student = server.first("students", "idStudent", request.getInt("idStudent"));
            JsonArray subjects = new JsonArray();
            for (JsonObject lesson : server.where("timetable", "idClass", student.get("idClass").getAsInt())) {
                JsonObject subject = new JsonObject();
                subject.add("idSubjectTimetable", lesson.get("idSubjectTimetable"));
                subject.add("subject", lesson.get("subject"));
                // Each subject starts unchecked for the app to tick.
                subject.addProperty("check", false);
                subjects.add(subject);
            }
            return Reply.json(subjects);
        });
        // The parent's answer to a pending excuse: the message and attachments; it goes to the teacher.
        server.on("POST", "updateExcuse", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject excuse = server.first("excuses", "idExcuse", request.getInt("idExcuse"));
            // Only a pending excuse can be answered; a second answer finds it sent and gets 409.
            if (excuse == null || !"pending".equals(excuse.get("type").getAsString())) {
                return Reply.status(409, "Not a pending excuse");
            }
            excuse.addProperty("message", request.get("message"));
            excuse.addProperty("type", "sent");
            // Uploaded parts replace their links; parts not uploaded keep the blank values the
            // pending excuse was opened with.
            attach(excuse, request);
            return Reply.ok();
        });
        // An excuse sent in advance: one excuse for each chosen lesson of that date.
        server.on("POST", "newExcuse", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject student = server.first("students", "idStudent", request.getInt("idStudent"));
            // idParent can be JSON null for a student with no parent, and getAsInt would throw on
            // it, so that case is caught first.
            if (student == null || student.get("idParent").isJsonNull() || student.get("idParent").getAsInt() != request.userId()) {
                return Reply.status(403, "Not your child");
            }
            List<String> subjects = new ArrayList<>();
            // The chosen lessons are the values of every field named subjects[...]; each is parsed
            // as an int below, so a value that is not a number fails with NumberFormatException.
            request.fields.forEach((name, value) -> {
                if (name.startsWith("subjects[")) {
                    subjects.add(value);
                }
            });
            for (String idSubjectTimetable : subjects) {
                JsonObject excuse = new JsonObject();
                // Each excuse is added before the next id is taken, so ids rise one by one: with a
                // highest id of 7, two lessons get 8 and 9.
                excuse.addProperty("idExcuse", nextId(server, "excuses", "idExcuse"));
                excuse.addProperty("idStudent", request.getInt("idStudent"));
                excuse.addProperty("idSubjectTimetable", Integer.parseInt(idSubjectTimetable));
                excuse.addProperty("date", request.get("date"));
                excuse.addProperty("type", "sent");
                excuse.addProperty("message", request.get("message"));
                excuse.addProperty("reason", "");
                // Sent in advance, the excuse starts as read, unlike the pending one
                // saveAttendance opens with read false.
                excuse.addProperty("read", true);
                // Blank attachment fields first, so that attach fills only the uploaded parts; the
                // same uploads go on every excuse of the request.
                for (String part : new String[]{"image1", "image2", "file1", "file2"}) {
                    excuse.addProperty(part, "");
                }
                attach(excuse, request);
                server.table("excuses").add(excuse);
            }
            return Reply.ok();
        });
        server.on("POST", "validateExcuse", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject excuse = server.first("excuses", "idExcuse", request.getInt("idExcuse"));
            if (excuse == null) {
                return Reply.status(404, "No excuse");
            }
            // The excuse's type becomes the posted status as given, and its reason the posted
            // reason.
            excuse.addProperty("type", request.get("status"));
            excuse.addProperty("reason", request.get("reason"));
            return Reply.ok();
        });

        // Performance, parent: each child with its class's exams and homework, its marks and signatures.
        server.on("GET", "getChildrenPerformance", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray children = new JsonArray();
            for (JsonObject student : server.where("students", "idParent", request.userId())) {
                int idStudent = student.get("idStudent").getAsInt();
                int idClass = student.get("idClass").getAsInt();
                JsonObject child = person(student, "idStudent");
                child.add("achievements", achievementsOf(server, idStudent));
                JsonArray exams = new JsonArray();
                // Exams of every lesson of the child's class, oldest first by created.
                for (JsonObject exam : ofClass(server, "exams", idClass)) {
                    JsonObject item = copy(exam, "idExam", "title", "created");
                    // The mark is "" when the child has none in this exam.
                    item.addProperty("mark", markOf(exam, idStudent));
                    exams.add(item);
                }
                child.add("exams", exams);
                JsonArray homework = new JsonArray();
                for (JsonObject task : ofClass(server, "homework", idClass)) {
                    JsonObject item = copy(task, "idHomework", "title", "created", "description");
                    // The sign is "" until the homework has a signature from this child.
                    item.addProperty("sign", find(task.getAsJsonArray("signs"), idStudent, "sign"));
                    item.addProperty("mark", markOf(task, idStudent));
                    homework.add(item);
                }
                child.add("homework", homework);
                children.add(child);
            }
            return Reply.json(children);
        });
        server.on("POST", "signHomework", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject task = server.first("homework", "idHomework", request.getInt("idHomework"));
            // The signature must come as an uploaded file part named sign; its entry in
            // request.files is what is stored.
            if (task == null || request.files.get("sign") == null) {
                return Reply.status(400, "No homework or no signature");
            }
            JsonObject sign = new JsonObject();
            sign.addProperty("idStudent", request.getInt("idStudent"));
            sign.addProperty("sign", request.files.get("sign"));
            // Signing again adds another entry, but find only ever returns the first one for the
            // student.
            task.getAsJsonArray("signs").add(sign);
            return Reply.ok();
        });
        server.on("POST", "getMySubjectByStudent", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonObject student = server.first("students", "idStudent", request.getInt("idStudent"));
            // idTeacher null gives every lesson of the student's class, whoever teaches it.
            return Reply.json(subjects(server, student.get("idClass").getAsInt(), null));
        });
        // The subjects a teacher gives in a class (for a new exam or homework).
        server.on("GET", "getSubjects/idClass/{idClass}", request ->
                request.user == null ? Reply.unauthorized() : Reply.json(subjects(server, request.getInt("idClass"), request.userId())));
        // Performance analytics of one student in one subject: exam marks, signed and graded homework.
        server.on("POST", "getChartPerfomance", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int idStudent = request.getInt("idStudent");
            // Exams and homework link to a lesson through idSubject, which holds the lesson's
            // idSubjectTimetable.
            List<JsonObject> exams = server.where("exams", "idSubject", request.getInt("idSubject"));
            List<JsonObject> homework = server.where("homework", "idSubject", request.getInt("idSubject"));
            JsonObject charts = new JsonObject();
            charts.add("exam", chartMarks(server, exams, idStudent));
            JsonObject chartHomework = new JsonObject();
            chartHomework.addProperty("totalHomeworkWithSign", homework.size());
            // Both totals are the homework count of the subject; sign counts the homework that has
            // a signature from this student.
            chartHomework.addProperty("sign", homework.stream().filter(h -> !find(h.getAsJsonArray("signs"), idStudent, "sign").isEmpty()).count());
            chartHomework.addProperty("totalHomeworkWithNote", homework.size());
            // chartMarks keeps only the homework the student has a mark on the scale in, so notes
            // can be shorter than the total.
            chartHomework.add("notes", chartMarks(server, homework, idStudent));
            charts.add("homework", chartHomework);
            return Reply.json(charts);
        });
        server.on("GET", "getMarks", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            JsonArray marks = new JsonArray();
            // Only the mark strings of the scale, in table order.
            server.table("marks").forEach(mark -> marks.add(mark.getAsJsonObject().get("mark")));
            return Reply.json(marks);
        });
        // Performance, teacher: one class's exams and homework of the teacher's subjects, its
        // students with their achievements, the teacher's achievements and the achievement pictures.
        server.on("POST", "getPerformanceTeacher", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            int idClass = request.getInt("idClass");
            List<JsonObject> students = server.where("students", "idClass", idClass);
            // The caller's own id and names head the answer, with idStudent fixed at 0.
            JsonObject performance = person(request.user, "idUserapp");
            performance.addProperty("idStudent", 0);
            JsonArray achievements = new JsonArray();
            for (JsonObject achievement : server.where("achievements", "idTeacher", request.userId())) {
                achievements.add(achievement(server, achievement));
            }
            performance.add("achievements", achievements);
            performance.add("images", server.table("achievementImages").deepCopy());
            for (String kind : new String[]{"exams", "homework"}) {
                JsonArray items = new JsonArray();
                for (JsonObject item : ofClass(server, kind, idClass)) {
                    JsonObject subject = server.first("timetable", "idSubjectTimetable", item.get("idSubject").getAsInt());
                    // Exams and homework of lessons the caller does not teach are skipped.
                    if (subject.get("idTeacher").getAsInt() != request.userId()) {
                        continue;
                    }
                    // A deep copy is edited so that removing marks and signs leaves the stored
                    // record intact; the per-student list below takes their place.
                    JsonObject answer = item.deepCopy();
                    answer.remove("marks");
                    answer.remove("signs");
                    answer.add("subject", subject.get("subject"));
                    JsonArray marks = new JsonArray();
                    for (JsonObject student : students) {
                        JsonObject mark = person(student, "idStudent");
                        mark.addProperty("mark", markOf(item, student.get("idStudent").getAsInt()));
                        marks.add(mark);
                    }
                    answer.add("students", marks);
                    items.add(answer);
                }
                performance.add(kind, items);
            }
            JsonArray children = new JsonArray();
            for (JsonObject student : students) {
                JsonObject child = person(student, "idStudent");
                child.add("achievements", achievementsOf(server, student.get("idStudent").getAsInt()));
                // Every student's mark field here is the fixed text "...".
                child.addProperty("mark", "...");
                children.add(child);
            }
            performance.add("students", children);
            return Reply.json(performance);
        });
        server.on("POST", "createUpdateExam", request ->
                request.user == null ? Reply.unauthorized() : saveMarked(server, request, "exams", "idExam"));
        server.on("POST", "createUpdateHomework", request ->
                request.user == null ? Reply.unauthorized() : saveMarked(server, request, "homework", "idHomework"));
        server.on("POST", "assignAchievement", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            // Only the achievement is checked to exist; assigning it twice adds two rows, and
            // achievementsOf then lists it twice.
            if (server.first("achievements", "idAchievement", request.getInt("idAchievement")) == null) {
                return Reply.status(404, "No achievement");
            }
            JsonObject award = new JsonObject();
            award.addProperty("idAchievement", request.getInt("idAchievement"));
            award.addProperty("idStudent", request.getInt("idStudent"));
            server.table("studentAchievements").add(award);
            return Reply.ok();
        });
        server.on("POST", "unassignAchievement", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            for (JsonObject award : server.where("studentAchievements", "idStudent", request.getInt("idStudent"))) {
                if (award.get("idAchievement").getAsInt() == request.getInt("idAchievement")) {
                    // Only the first matching award is removed; a duplicate assignment needs
                    // another call.
                    server.table("studentAchievements").remove(award);
                    return Reply.ok();
                }
            }
            return Reply.status(404, "Not assigned");
        });
        server.on("POST", "createAchievement", request -> {
            if (request.user == null) {
                return Reply.unauthorized();
            }
            // The image must already exist in achievementImages; the new achievement belongs to
            // the caller.
            if (server.first("achievementImages", "idImage", request.getInt("idImage")) == null) {
                return Reply.status(400, "No such image");
            }
            JsonObject achievement = new JsonObject();
            achievement.addProperty("idAchievement", nextId(server, "achievements", "idAchievement"));
            achievement.addProperty("title", request.get("title"));
            achievement.addProperty("description", request.get("description"));
            achievement.addProperty("idImage", request.getInt("idImage"));
            achievement.addProperty("idTeacher", request.userId());
            server.table("achievements").add(achievement);
            return Reply.ok();
        });
    }

    /**
     * LocalDate.toString gives yyyy-MM-dd in the server's default time zone; every stored date
     * must use that form, as dates are compared as strings.
     */
    static String today() {
        return LocalDate.now().toString();
    }

    /** A record's date: its "date", or today less its "daysAgo". */
    static String date(JsonObject record) {
        // The daysAgo form is recomputed on each call, so a seed record with daysAgo 2 always
        // reads as two days before today; a record with neither field fails with a
        // NullPointerException.
        return record.has("date") ? record.get("date").getAsString()
                : LocalDate.now().minusDays(record.get("daysAgo").getAsInt()).toString();
    }

    /**
     * One past the highest id in the collection, or 1 when it is empty: ids 3 and 7 give 8. Every
     * record must carry the field.
     */
    static int nextId(StubServer server, String collection, String field) {
        int max = 0;
        for (JsonElement record : server.table(collection)) {
            max = Math.max(max, record.getAsJsonObject().get(field).getAsInt());
        }
        return max + 1;
    }

    /** The id and names of a student or user, as the models name them. */
    static JsonObject person(JsonObject record, String idField) {
        JsonObject person = new JsonObject();
        person.add(idField, record.get(idField));
        person.add("name", record.get("name"));
        person.add("surname1", record.has("surname1") ? record.get("surname1") : record.get("surname"));
        return person;
    }

    /**
     * A field the record lacks comes out as JSON null, since Gson's add stores a null value as
     * JsonNull.
     */
    static JsonObject copy(JsonObject record, String... fields) {
        JsonObject copy = new JsonObject();
        for (String field : fields) {
            copy.add(field, record.get(field));
        }
        return copy;
    }

    /** The student's attendance record of a lesson on a date, or null. */
    static JsonObject attendance(StubServer server, int idSubjectTimetable, int idStudent, String day) {
        for (JsonObject record : server.where("attendance", "idStudent", idStudent)) {
            if (record.get("idSubjectTimetable").getAsInt() == idSubjectTimetable && date(record).equals(day)) {
                return record;
            }
        }
        return null;
    }

    /** Schedule: the lessons with today's state and students, and every attendance symbol. */
    static JsonObject schedule(StubServer server, List<JsonObject> lessons) {
        JsonArray subjects = new JsonArray();
        for (JsonObject lesson : lessons) {
            int idLesson = lesson.get("idSubjectTimetable").getAsInt();
            JsonObject subject = lesson.deepCopy();
            subject.add("className", server.first("classes", "idClass", lesson.get("idClass").getAsInt()).get("name"));
            boolean started = false;
            for (JsonObject start : server.where("lessonsStarted", "idSubjectTimetable", idLesson)) {
                // Only a start dated today counts, so a lesson started on an earlier day shows as
                // not started.
                started |= date(start).equals(today());
            }
            subject.addProperty("started", started);
            JsonArray students = new JsonArray();
            for (JsonObject student : server.where("students", "idClass", lesson.get("idClass").getAsInt())) {
                JsonObject pupil = person(student, "idStudent");
                JsonObject mark = attendance(server, idLesson, student.get("idStudent").getAsInt(), today());
                pupil.addProperty("status", mark == null ? "" : mark.get("status").getAsString());
                pupil.addProperty("reason", mark == null ? "" : mark.get("reason").getAsString());
                pupil.add("nfc", student.get("nfc"));
                // With no mark today, the first row of the symbols table serves as the student's
                // symbol.
                pupil.add("attendanceStatusSymbol", mark == null ? server.table("symbols").get(0)
                        : server.first("symbols", "idAttendanceSymbol", mark.get("idAttendanceSymbol").getAsInt()));
                students.add(pupil);
            }
            subject.add("students", students);
            subjects.add(subject);
        }
        JsonObject schedule = new JsonObject();
        schedule.add("subjects", subjects);
        // Left empty here; getSubjectsAndExcuses fills them, getClass leaves them so.
        schedule.add("excuses", new JsonArray());
        schedule.add("classes", new JsonArray());
        schedule.add("symbols", server.table("symbols").deepCopy());
        return schedule;
    }

    /**
     * Stores today's marks of a lesson (students[i][idStudent|status|reason|idAttendanceSymbol]);
     * an absence opens a pending excuse for the parent.
     */
    static Reply saveAttendance(StubServer server, Request request) {
        int idLesson = request.getInt("idSubjectTimetable");
        if (server.first("timetable", "idSubjectTimetable", idLesson) == null) {
            return Reply.status(404, "No lesson");
        }
        // The loop stops at the first index without an idStudent, so indexes must run on from 0:
        // with students 0, 1 and 3 posted, only 0 and 1 are saved.
        for (int i = 0; request.get("students[" + i + "][idStudent]") != null; i++) {
            String prefix = "students[" + i + "]";
            int idStudent = request.getInt(prefix + "[idStudent]");
            // An existing record for today is reused, so saving the same lesson again overwrites
            // its marks rather than adding rows.
            JsonObject record = attendance(server, idLesson, idStudent, today());
            if (record == null) {
                record = new JsonObject();
                record.addProperty("idSubjectTimetable", idLesson);
                record.addProperty("idStudent", idStudent);
                record.addProperty("date", today());
                server.table("attendance").add(record);
            }
            record.addProperty("status", request.get(prefix + "[status]"));
            record.addProperty("reason", request.get(prefix + "[reason]"));
            record.addProperty("idAttendanceSymbol", request.getInt(prefix + "[idAttendanceSymbol]"));
            boolean excused = false;
            for (JsonObject excuse : server.where("excuses", "idStudent", idStudent)) {
                // Any excuse of this student, lesson and today, of whatever type, counts,
                // including one sent in advance by newExcuse for today's date.
                excused |= excuse.get("idSubjectTimetable").getAsInt() == idLesson && date(excuse).equals(today());
            }
            // An absence opens a pending excuse only once per lesson and day; marking the student
            // absent again finds it and adds nothing.
            if ("absent".equals(request.get(prefix + "[status]")) && !excused) {
                JsonObject excuse = new JsonObject();
                excuse.addProperty("idExcuse", nextId(server, "excuses", "idExcuse"));
                excuse.addProperty("idStudent", idStudent);
                excuse.addProperty("idSubjectTimetable", idLesson);
                excuse.addProperty("date", today());
                excuse.addProperty("type", "pending");
                for (String field : new String[]{"message", "reason", "image1", "image2", "file1", "file2"}) {
                    excuse.addProperty(field, "");
                }
                excuse.addProperty("read", false);
                server.table("excuses").add(excuse);
            }
        }
        return Reply.ok();
    }

    /** The excuses that pass the filter, as the Excuse model (the student's name, the lesson's subject and time). */
    static JsonArray excuses(StubServer server, Predicate<JsonObject> filter) {
        JsonArray excuses = new JsonArray();
        for (JsonElement element : server.table("excuses")) {
            JsonObject excuse = element.getAsJsonObject();
            if (!filter.test(excuse)) {
                continue;
            }
            JsonObject student = server.first("students", "idStudent", excuse.get("idStudent").getAsInt());
            JsonObject lesson = server.first("timetable", "idSubjectTimetable", excuse.get("idSubjectTimetable").getAsInt());
            JsonObject answer = copy(excuse, "idExcuse", "idStudent", "message", "type", "file1", "file2", "image1", "image2");
            answer.addProperty("date", date(excuse));
            answer.add("subject", lesson.get("subject"));
            answer.add("time", lesson.get("time"));
            answer.add("name", student.get("name"));
            answer.add("surname1", student.get("surname"));
            excuses.add(answer);
        }
        return excuses;
    }

    /** Counts of a student's records by status, as the SubjectAn model. */
    static JsonObject counts(String subject, String day, List<JsonObject> records, Predicate<JsonObject> filter) {
        int present = 0, absent = 0, late = 0, other = 0;
        for (JsonObject record : records) {
            if (filter.test(record)) {
                switch (record.get("status").getAsString()) {
                    case "present": present++; break;
                    case "absent": absent++; break;
                    case "late": late++; break;
                    default: other++;
                }
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("subject", subject);
        counts.addProperty("present", present);
        counts.addProperty("absent", absent);
        counts.addProperty("other", other);
        counts.addProperty("late", late);
        counts.addProperty("date", day);
        counts.addProperty("totalClassesToday", 0);
        return counts;
    }

    /** Uploaded attachments: their links. */
    static void attach(JsonObject excuse, Request request) {
        for (String part : new String[]{"image1", "image2", "file1", "file2"}) {
            if (request.files.containsKey(part)) {
                excuse.addProperty(part, "files/" + request.files.get(part));
            }
        }
    }

    /** The records (exams or homework) of the class's lessons, oldest first. */
    static List<JsonObject> ofClass(StubServer server, String collection, int idClass) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject lesson : server.where("timetable", "idClass", idClass)) {
            found.addAll(server.where(collection, "idSubject", lesson.get("idSubjectTimetable").getAsInt()));
        }
        found.sort(Comparator.comparing(record -> record.get("created").getAsString()));
        return found;
    }

    /** The value of field in the entry of list (marks, signs) for the student, or "". */
    static String find(JsonArray list, int idStudent, String field) {
        for (JsonElement entry : list) {
            if (entry.getAsJsonObject().get("idStudent").getAsInt() == idStudent) {
                return entry.getAsJsonObject().get(field).getAsString();
            }
        }
        return "";
    }

    static String markOf(JsonObject record, int idStudent) {
        return find(record.getAsJsonArray("marks"), idStudent, "mark");
    }

    /** Subjects (Subject model) of a class: its timetable lessons (only the teacher's, if given). */
    static JsonArray subjects(StubServer server, int idClass, Integer idTeacher) {
        JsonArray subjects = new JsonArray();
        for (JsonObject lesson : server.where("timetable", "idClass", idClass)) {
            if (idTeacher != null && lesson.get("idTeacher").getAsInt() != idTeacher) {
                continue;
            }
            JsonObject teacher = server.first("users", "idUserapp", lesson.get("idTeacher").getAsInt());
            JsonObject subject = new JsonObject();
            subject.add("idSubject", lesson.get("idSubjectTimetable"));
            subject.add("name", teacher.get("name"));
            subject.add("subject", lesson.get("subject"));
            subject.add("time", lesson.get("time"));
            subject.add("surname1", teacher.get("surname1"));
            subject.addProperty("status", "");
            subjects.add(subject);
        }
        return subjects;
    }

    /** ChartMark for each record (exams or homework) the student has a mark in: the mark and its value. */
    static JsonArray chartMarks(StubServer server, List<JsonObject> records, int idStudent) {
        // The list given is sorted in place by created, so the chart runs oldest first.
        records.sort(Comparator.comparing(record -> record.get("created").getAsString()));
        JsonArray marks = new JsonArray();
        for (JsonObject record : records) {
            JsonObject scale = server.first("marks", "mark", markOf(record, idStudent));
            // A record where the student has no mark, or one missing from the scale, adds nothing,
            // so the array can be shorter than records.
            if (scale != null) {
                marks.add(scale.deepCopy());
            }
        }
        return marks;
    }

    static JsonObject achievement(StubServer server, JsonObject achievement) {
        JsonObject answer = copy(achievement, "idAchievement", "title", "description");
        // The picture is looked up in achievementImages by the achievement's idImage.
        answer.add("image", server.first("achievementImages", "idImage", achievement.get("idImage").getAsInt()).get("image"));
        return answer;
    }

    static JsonArray achievementsOf(StubServer server, int idStudent) {
        JsonArray achievements = new JsonArray();
        for (JsonObject award : server.where("studentAchievements", "idStudent", idStudent)) {
            // One entry per award row, so a twice-assigned achievement appears twice.
            achievements.add(achievement(server, server.first("achievements", "idAchievement", award.get("idAchievement").getAsInt())));
        }
        return achievements;
    }

    /**
     * Creates (id 0) or updates an exam or homework with the students' marks
     * (students[i][idStudent|mark]; a mark not on the scale, e.g. "" or "...", is none).
     */
    static Reply saveMarked(StubServer server, Request request, String collection, String idField) {
        JsonObject record;
        // The subject must be an existing timetable lesson, for creating and updating alike.
        if (server.first("timetable", "idSubjectTimetable", request.getInt("idSubject")) == null) {
            return Reply.status(400, "No such subject");
        }
        if (request.getInt(idField) == 0) {
            record = new JsonObject();
            record.addProperty(idField, nextId(server, collection, idField));
            record.addProperty("idSubject", request.getInt("idSubject"));
            // A new record gets its created time here; an update keeps the old one, so its place
            // in ofClass order does not change.
            record.addProperty("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            if ("homework".equals(collection)) {
                // Only homework gets a signs array; exams never carry one.
                record.add("signs", new JsonArray());
            }
            server.table(collection).add(record);
        } else {
            record = server.first(collection, idField, request.getInt(idField));
            if (record == null) {
                return Reply.status(404, "Nothing to update");
            }
            // An update may move the record to another lesson, but keeps its id and created time.
            record.addProperty("idSubject", request.getInt("idSubject"));
        }
        record.addProperty("title", request.get("title"));
        // The description changes only when one is posted, so an exam saved without it keeps none.
        if (request.get("description") != null) {
            record.addProperty("description", request.get("description"));
        }
        JsonArray marks = new JsonArray();
        // The whole marks list is rebuilt from the request: a student marked before but not posted
        // now loses the mark, and with three students posted of whom two have marks on the scale,
        // the record keeps two entries.
        for (int i = 0; request.get("students[" + i + "][idStudent]") != null; i++) {
            String mark = request.get("students[" + i + "][mark]");
            if (server.first("marks", "mark", mark) != null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("idStudent", request.getInt("students[" + i + "][idStudent]"));
                entry.addProperty("mark", mark);
                marks.add(entry);
            }
        }
        record.add("marks", marks);
        return Reply.ok();
    }
}
