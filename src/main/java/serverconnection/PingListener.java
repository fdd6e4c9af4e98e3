/*
 * Answers each PING from the server with a PING carrying no data and ignores every other event
 * type.
 */
package serverconnection;

import network.NetworkEvent;

public class PingListener
    implements ServerConnection.OnReceiveNetworkEventListener {
    @Override
    public void onReceiveNetworkEvent(ServerConnection connection, NetworkEvent event) {
        if(event.getType().equals(NetworkEvent.GenericType.PING)) {
            connection.sendEvent(new NetworkEvent(NetworkEvent.GenericType.PING, null));
        }
    }
}
