/*
 * Drives a ServerConnection against a fresh loopback ServerSocket for each test, with the test
 * writing and reading the server side's frames directly. Listener callbacks run off the test
 * thread, so they push into blocking queues that the test polls with a timeout. A missing event
 * then fails as null or a timeout rather than hanging. The identify helper plays the server's side
 * of the handshake, and several tests chain connect, accept and identify in that order.
 */
package serverconnection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import network.NetworkEvent;
import network.NetworkEvent.GenericType;

/** A ServerSocket on 127.0.0.1 plays the game server. */
class ServerConnectionTest {

    /**
     * Sent back by the client inside its IDENTIFY answer; the JSON round trip turns it into 42.0,
     * hence the double cast in identify.
     */
    private static final int ACCOUNT_ID = 42;

    private ServerSocket server;
    private final LinkedBlockingQueue<NetworkEvent> received = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<ServerConnection> disconnected = new LinkedBlockingQueue<>();

    @BeforeEach
    void openServer() throws IOException {
        // Port 0 lets the system pick a free port, read back through getLocalPort, so tests never
        // collide on a fixed one.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // An accept with no client arriving throws after five seconds instead of blocking the test
        // forever.
        server.setSoTimeout(5000);
    }

    @AfterEach
    void closeServer() throws IOException {
        server.close();
    }

    private ServerConnection connection(ServerConnection.OnDisconnectListener onDisconnectListener) {
        return new ServerConnection("127.0.0.1", server.getLocalPort(), ACCOUNT_ID, onDisconnectListener);
    }

    private Socket accept() throws IOException {
        Socket socket = server.accept();
        // Reads on the accepted socket likewise give up after five seconds.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static void send(Socket socket, GenericType type, Object data) throws IOException {
        // writeUTF frames the JSON with a two-byte length, so one event must fit in 65535 encoded
        // bytes.
        new DataOutputStream(socket.getOutputStream()).writeUTF(new NetworkEvent(type, data).toJson());
    }

    private static NetworkEvent read(Socket socket) throws IOException {
        // DataInputStream does no buffering of its own, so wrapping the socket afresh on each call
        // loses no bytes between reads.
        return new NetworkEvent(new DataInputStream(socket.getInputStream()).readUTF());
    }

    /**
     * Sends IDENTIFY with the token and checks the client's answer. PING answers still queued from
     * an earlier connection may come first.
     */
    private static void identify(Socket socket, String token) throws IOException {
        send(socket, GenericType.IDENTIFY, token);
        NetworkEvent answer;
        // Skips any number of PINGs until the first event of another type, which must then be
        // IDENTIFY.
        do {
            answer = read(socket);
        } while(answer.getType() == GenericType.PING);
        assertEquals(GenericType.IDENTIFY, answer.getType());
        assertArrayEquals(new Object[] { token, (double) ACCOUNT_ID }, (Object[]) answer.getData());
    }

    @Test
    void eventsKeepTheirOrderBothWays() throws Exception {
        ServerConnection connection = connection(null);
        connection.connect((c, event) -> received.add(event));
        Socket socket = accept();

        // Both directions are checked for order: two events out through sendEvent, then two in
        // through the listener.
        connection.sendEvent(new NetworkEvent(GenericType.PING, "first"));
        connection.sendEvent(new NetworkEvent(GenericType.CONFIRMED, "second"));
        assertEquals("first", read(socket).getData());
        assertEquals("second", read(socket).getData());

        send(socket, GenericType.PING, "third");
        send(socket, GenericType.IDENTIFY, "fourth");
        // Polls return null after the timeout, so a lost event fails on getData rather than
        // hanging.
        assertEquals("third", received.poll(5, TimeUnit.SECONDS).getData());
        assertEquals("fourth", received.poll(5, TimeUnit.SECONDS).getData());
    }

    @Test
    void handshakeAnswersIdentifyAndRecordsTheGameId() throws Exception {
        LinkedBlockingQueue<ServerConnection> confirmed = new LinkedBlockingQueue<>();
        ServerConnection connection = connection(null);
        connection.connect(new HandshakeListener(confirmed::add));
        Socket socket = accept();
        identify(socket, "token");
        // The payload goes out as a Short, so the client rebuilds it as a Short, and getGameId is
        // expected to yield 9.
        send(socket, GenericType.CONFIRMED, (short) 9);
        assertSame(connection, confirmed.poll(5, TimeUnit.SECONDS));
        assertEquals(9, connection.getGameId());
    }

    @Test
    void pingIsAnsweredWithAnEmptyPing() throws Exception {
        connection(null).connect(new PingListener());
        Socket socket = accept();
        send(socket, GenericType.PING, "ping");
        NetworkEvent answer = read(socket);
        assertEquals(GenericType.PING, answer.getType());
        // The reply to a PING carries no data, so its JSON has no data key.
        assertNull(answer.getData());
    }

    @Test
    void disconnectIsReportedOnceAndNotAfterKill() throws Exception {
        ServerConnection connection = connection(disconnected::add);
        connection.connect();
        // Closing right after accept makes the client see the connection drop.
        accept().close();
        assertSame(connection, disconnected.poll(5, TimeUnit.SECONDS));
        // An event sent while the connection is down goes out on the next one.
        connection.sendEvent(new NetworkEvent(GenericType.PING, "sent while down"));
        // Gives the client a moment before connect is called again; the event queued above must go
        // out on the new socket.
        Thread.sleep(300);
        connection.connect();
        Socket socket = accept();
        assertEquals("sent while down", read(socket).getData());
        connection.kill();
        socket.close();

        // With the server closed, this port refuses connections, so the refused attempt must also
        // be reported.
        int closedPort = server.getLocalPort();
        server.close();
        ServerConnection refused = new ServerConnection("127.0.0.1", closedPort, ACCOUNT_ID, disconnected::add);
        refused.connect();
        assertSame(refused, disconnected.poll(5, TimeUnit.SECONDS));
        // A second report within 300 ms would mean the failure was reported twice.
        assertNull(disconnected.poll(300, TimeUnit.MILLISECONDS));

        openServer();
        ServerConnection killed = connection(disconnected::add);
        killed.connect();
        socket = accept();
        killed.kill();
        socket.close();
        // After kill, the server side closing must produce no disconnect report at all.
        assertNull(disconnected.poll(300, TimeUnit.MILLISECONDS));
    }

    /** Runs through connect() and a HandshakeListener without a callback. */
    @Test
    void reconnectsAndAnswersTheNewIdentify() throws Exception {
        // No socket is opened by the test for reconnects; each accept below waits for the client
        // to come back on its own.
        connection(new ReconnectListener()).connect();
        Socket socket = accept();
        identify(socket, "first");
        socket.close();
        socket = accept();
        identify(socket, "second");

        // The server drops the client right after a burst of events.
        for(int round = 0; round < 5; round++) {
            send(socket, GenericType.CONFIRMED, (short) 1);
            for(int i = 0; i < 50; i++) {
                send(socket, GenericType.PING, null);
            }
            socket.close();
            socket = accept();
            identify(socket, "round " + round);
        }
    }

    @Test
    void eventsWithoutAListenerWaitForTheNextOne() throws Exception {
        ServerConnection connection = connection(null);
        connection.connect((c, event) -> { });
        Socket socket = accept();
        // From here until a listener is set again, incoming events have nowhere to go.
        connection.setOnReceiveNetworkEventListener(null);
        for(int i = 0; i < 3; i++) {
            send(socket, GenericType.PING, "held " + i);
        }
        // Lets all three events arrive while no listener is set.
        Thread.sleep(300);

        connection.setOnReceiveNetworkEventListener((c, event) -> received.add(event));
        for(int i = 0; i < 3; i++) {
            // Setting a listener delivers the held events, in the order they were sent.
            assertEquals("held " + i, received.poll(5, TimeUnit.SECONDS).getData());
        }
    }
}
