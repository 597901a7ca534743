// Part of the backend replacement (see StubServer): notes, news, health and feedback.
package stubserver;

class NotesApi {

    static void register(StubServer server) {
    }
}
