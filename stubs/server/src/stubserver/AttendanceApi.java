// Part of the backend replacement (see StubServer): attendance, excuses and performance.
package stubserver;

class AttendanceApi {

    static void register(StubServer server) {
    }
}
