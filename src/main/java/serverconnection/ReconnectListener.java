/*
 * Reopens the connection, with the default handshake, whenever it reports a disconnect.
 */
package serverconnection;

public class ReconnectListener
    implements ServerConnection.OnDisconnectListener {
    @Override
    public void onDisconnect(ServerConnection connection) {
        connection.connect();
    }
}
