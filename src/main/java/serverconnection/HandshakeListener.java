/*
 * Answers the server's handshake on a ServerConnection. Pings are still echoed by the parent. An
 * IDENTIFY is answered with its own data plus the account id. CONFIRMED records the game id and
 * notifies an optional callback.
 */
package serverconnection;

import network.NetworkEvent;

public class HandshakeListener
    extends PingListener {

    public interface OnConnectionConfirmedListener {
        void onConnectionConfirmed(ServerConnection connection);
    }

    private OnConnectionConfirmedListener onConnectionConfirmedListener;

    /**
     * With no callback, confirmation only records the game id; ServerConnection.connect() uses
     * this form.
     */
    public HandshakeListener() {
        super();
    }

    public HandshakeListener(OnConnectionConfirmedListener onConnectionConfirmedListener) {
        super();
        this.onConnectionConfirmedListener = onConnectionConfirmedListener;
    }

    @Override
    public void onReceiveNetworkEvent(ServerConnection connection, NetworkEvent event) {
        // Calling the parent first keeps PING replies working during the handshake.
        super.onReceiveNetworkEvent(connection, event);

        if(event.getType().equals(NetworkEvent.GenericType.IDENTIFY)) {
            // The server's IDENTIFY payload is sent back unchanged, alongside this client's
            // account id.
            connection.sendEvent(new NetworkEvent(NetworkEvent.GenericType.IDENTIFY,
                                                            new Object[] { event.getData(),
                                                                           connection.getAccountId() }));
        } else if(event.getType().equals(NetworkEvent.GenericType.CONFIRMED)) {
            // The game id is stored before the callback runs, so the callback can already read it
            // through getGameId.
            connection.setGameId((short) event.getData());
            if(this.onConnectionConfirmedListener != null) {
                this.onConnectionConfirmedListener.onConnectionConfirmed(connection);
            }
        }
    }
}
