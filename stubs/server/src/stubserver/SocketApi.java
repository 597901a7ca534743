// Part of the backend replacement (see StubServer): the socket.io side. Areas add their events
// to server.sockets (netty-socketio) in their own register methods or here.
package stubserver;

class SocketApi {

    static void register(StubServer server) {
    }
}
