// Example caller: connects to the game server (or the stand-in in stubs/) with debug on, prints the
// confirmed game id, and connects again on its own when the connection is lost.
// Arguments: host port accountId.

import serverconnection.HandshakeListener;
import serverconnection.ReconnectListener;
import serverconnection.ServerConnection;

public class Example {

    public static void main(String[] args) throws InterruptedException {
        // Non-numeric port or account id throws NumberFormatException before any connection is
        // made.
        ServerConnection connection = new ServerConnection(args[0], Integer.parseInt(args[1]),
                                                           Integer.parseInt(args[2]), new ReconnectListener(), true);
        connection.connect(new HandshakeListener(c -> System.out.println("confirmed, game id " + c.getGameId())));
        // Joining the current thread never returns, so main waits here until the process is
        // stopped.
        Thread.currentThread().join();
    }
}
