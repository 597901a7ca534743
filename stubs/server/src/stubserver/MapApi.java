// Part of the backend replacement (see StubServer): the bus map: buses, routes, stops, positions, absences, alert zones.
package stubserver;

class MapApi {

    static void register(StubServer server) {
    }
}
