// Part of the backend replacement (see StubServer): bookings, routes, stops, prices and capacities.
package stubserver;

class BookingApi {

    static void register(StubServer server) {
    }
}
