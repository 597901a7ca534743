// Part of the backend replacement (see StubServer): the school run, its chat rooms and the late routes.
package stubserver;

class SchoolRunApi {

    static void register(StubServer server) {
    }
}
