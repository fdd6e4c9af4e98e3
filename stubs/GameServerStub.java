// Stand-in for the game server, which cannot be had here. It listens on 127.0.0.1 only, hands each
// client an IDENTIFY token, answers the right token with CONFIRMED and the account's game id, then
// pings the client every interval and prints what it receives. Arguments: port [interval seconds].

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import network.NetworkEvent;
import network.NetworkEvent.GenericType;

public class GameServerStub {

    /** Game id given to each account; a new account gets the next free one. */
    private static final Map<Integer, Short> gameIds = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        long interval = args.length > 1 ? Long.parseLong(args[1]) : 5;
        try(ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("game server stand-in listening on 127.0.0.1:" + port);
            while(true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, interval)).start();
            }
        }
    }

    private static void serve(Socket socket, long interval) {
        try(socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String token = UUID.randomUUID().toString();
            send(out, new NetworkEvent(GenericType.IDENTIFY, token));

            // PING answers still queued from the client's earlier connection may come first.
            NetworkEvent answer;
            do {
                answer = new NetworkEvent(in.readUTF());
            } while(answer.getType() != GenericType.IDENTIFY);
            Object[] data = (Object[]) answer.getData();
            if(!token.equals(data[0])) {
                System.out.println("wrong token, closing: " + answer);
                return;
            }
            int accountId = ((Number) data[1]).intValue();
            short gameId;
            synchronized(gameIds) {
                gameId = gameIds.computeIfAbsent(accountId, account -> (short) (gameIds.size() + 1));
            }
            System.out.println("account " + accountId + ": " + answer + ", game id " + gameId);
            send(out, new NetworkEvent(GenericType.CONFIRMED, gameId));

            Thread pinger = new Thread(() -> {
                try {
                    while(true) {
                        Thread.sleep(interval * 1000);
                        send(out, new NetworkEvent(GenericType.PING, null));
                    }
                } catch(IOException | InterruptedException e) {
                    // The client is gone.
                }
            });
            pinger.start();
            try {
                while(true) {
                    System.out.println("account " + accountId + ": " + in.readUTF());
                }
            } finally {
                pinger.interrupt();
            }
        } catch(IOException e) {
            System.out.println("connection closed: " + e);
        }
    }

    private static void send(DataOutputStream out, NetworkEvent event) throws IOException {
        synchronized(out) {
            out.writeUTF(event.toJson());
        }
    }
}
