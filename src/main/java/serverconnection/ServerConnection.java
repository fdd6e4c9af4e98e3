package serverconnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import network.NetworkEvent;

public class ServerConnection {

    public static interface OnDisconnectListener {
        void onDisconnect(ServerConnection connection);
    }

    public static interface OnReceiveNetworkEventListener {
        void onReceiveNetworkEvent(ServerConnection connection, NetworkEvent event);
    }

    private LinkedBlockingQueue<NetworkEvent> inEventQueue = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<NetworkEvent> outEventQueue = new LinkedBlockingQueue<>();
    private OnReceiveNetworkEventListener onReceiveNetworkEventListener;
    private OnDisconnectListener onDisconnectListener;
    private final Lock onReceiveLock = new ReentrantLock();
    private final Lock onDisconnectLock = new ReentrantLock();
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile Thread outConsumerThread;
    private int accountId;
    private short gameId;
    private volatile boolean alive;
    private String ip;
    private int port;
    private boolean debug;

    /** If we receive an event from the server but there's no listener, we must save it for later */
    private NetworkEvent heldEvent;

    public ServerConnection(String ip, int port, int accountId, OnDisconnectListener onDisconnectListener, boolean debug) {
        this.ip = ip;
        this.port = port;
        this.accountId = accountId;
        this.onDisconnectListener = onDisconnectListener;
        this.debug = debug;
    }

    public ServerConnection(String ip, int port, int accountId, OnDisconnectListener onDisconnectListener) {
        this(ip, port, accountId, onDisconnectListener, false);
    }

    public ServerConnection(String ip, int port, int accountId){
        this(ip, port, accountId, null, false);
    }

    public void connect() {
        connect(new HandshakeListener());
    }

    public void connect(OnReceiveNetworkEventListener onReceiveNetworkEventListener) {
        // Set before openSocket so a failed open reaches connectionFailed and triggers the
        // disconnect listener. The old socket is let go first, so the threads of an earlier
        // connection stop and their failures are not taken for this one's.
        this.socket = null;
        this.alive = true;
        if(openSocket()) {
            startInProducerThread();
            startOutConsumerThread();
            // Runs after the reader and writer threads start. Events that arrive before a listener
            // is set simply queue up in inEventQueue.
            this.setOnReceiveNetworkEventListener(onReceiveNetworkEventListener); // Starts the in-event consumer thread if no listener was set yet
        }
    }

    /**
     * Returns false when the connection cannot be opened. By then connectionFailed has already
     * cleared alive and dispatched the disconnect listener.
     */
    private boolean openSocket() {
        try {
            this.socket = new Socket(ip, port);
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
            return true;
        } catch(UnknownHostException e) {
            connectionFailed(this.socket);
            return false;
        } catch(IOException e) {
            connectionFailed(this.socket);
            return false;
        }
    }

    private void startInProducerThread() {
        // A reconnect replaces the fields; this thread keeps to the socket it was started with.
        final Socket socket = this.socket;
        final DataInputStream in = this.in;
        new Thread() {
            @Override
            public void run() {
                // Stops once alive goes false or a reconnect has replaced the socket, but only
                // after the current readUTF returns or fails.
                while(alive && socket == ServerConnection.this.socket) {
                    try {
                        String event = in.readUTF();
                        inEventQueue.add(new NetworkEvent(event));
                        if(debug) {
                            System.out.println("client enqueued event: " + event);
                        }
                    } catch(IOException e) {
                        ServerConnection.this.connectionFailed(socket);
                    }
                }

                try {
                    in.close();
                    socket.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void startOutConsumerThread() {
        // Closed when this thread ends. Events are written to the current stream, so one taken
        // after a reconnect still reaches the new socket.
        final Socket socket = this.socket;
        this.outConsumerThread = new Thread() {
            @Override
            public void run() {
                while(alive && socket == ServerConnection.this.socket) {
                    try {
                        // take() blocks while the queue is empty. kill() interrupts it, so this
                        // thread leaves without taking an event meant for the next connection.
                        NetworkEvent event = outEventQueue.take();
                        out.writeUTF(event.toJson());
                        if(debug) {
                            System.out.println("client sent event: " + event);
                        }
                    } catch(IOException e) {
                        ServerConnection.this.connectionFailed(socket);
                    } catch(InterruptedException e) {
                        // Interrupted by kill(); the loop ends here.
                    }
                }

                try {
                    socket.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        };
        this.outConsumerThread.start();
    }

    private synchronized void connectionFailed(Socket socket) {
        // The reader, writer and openSocket can all land here, one at a time. Only the first
        // caller for the current socket still sees alive and fires the disconnect; a thread of an
        // earlier connection never does.
        if(this.alive && socket == this.socket) {
            this.kill();

            // The listener runs on its own thread because it may call connect() again, and that
            // should not run on the failing reader or writer thread.
            new Thread() {
                @Override
                public void run() {
                    ServerConnection.this.onDisconnectLock.lock();
                    try {
                        if(ServerConnection.this.onDisconnectListener != null) {
                            ServerConnection.this.onDisconnectListener.onDisconnect(ServerConnection.this);
                        }
                    } finally {
                        ServerConnection.this.onDisconnectLock.unlock();
                    }
                }
            }.start();
        }
    }

    public void kill() {
        this.alive = false;
        if(this.outConsumerThread != null) {
            this.outConsumerThread.interrupt();
        }
    }

    private void startInEventConsumerThread() {
        new Thread() {
            @Override
            public void run() {
                // Runs for as long as a listener is set, across kill() and reconnects. When it
                // stops without a listener, the held event waits in heldEvent until
                // setOnReceiveNetworkEventListener starts a new consumer.
                while(true) {
                    try {
                        // An event held back by an earlier consumer is delivered before anything
                        // new in the queue, so arrival order is kept.
                        if(heldEvent != null) {
                            onReceiveLock.lock();
                            try {
                                if(onReceiveNetworkEventListener != null) {
                                    onReceiveNetworkEventListener.onReceiveNetworkEvent(ServerConnection.this, heldEvent);
                                    heldEvent = null;
                                }
                                else {
                                    break;
                                }
                            } finally {
                                onReceiveLock.unlock();
                            }
                        }

                        NetworkEvent event = inEventQueue.take();
                        onReceiveLock.lock();
                        try {
                            if(onReceiveNetworkEventListener != null) {
                                onReceiveNetworkEventListener.onReceiveNetworkEvent(ServerConnection.this, event);
                            }
                            else {
                                // Stashed instead of dropped. The loop then exits, so only one
                                // event is ever held at a time.
                                heldEvent = event;
                                break;
                            }
                        } finally {
                            onReceiveLock.unlock();
                        }
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Never blocks, because the queue is unbounded. The writer thread sends events in the order
     * they were added.
     */
    public void sendEvent(NetworkEvent event) {
        this.outEventQueue.add(event);
    }

    public void setOnReceiveNetworkEventListener(OnReceiveNetworkEventListener onReceiveNetworkEventListener) {
        boolean shouldStartInEventConsumerThread = false;

        this.onReceiveLock.lock();
        try {
            // A null listener means no consumer thread is running. Only that case starts one, so
            // replacing a listener never adds a second consumer.
            if(this.onReceiveNetworkEventListener == null) {
                shouldStartInEventConsumerThread = true;
            }

            this.onReceiveNetworkEventListener = onReceiveNetworkEventListener;
        } finally {
            this.onReceiveLock.unlock();
        }

        // Started after the lock is released, so the new thread's first lock() does not wait on
        // this call.
        if(shouldStartInEventConsumerThread) {
            startInEventConsumerThread();
        }
    }

    public void setOnDisconnectListener(OnDisconnectListener onDisconnectListener) {
        this.onDisconnectLock.lock();
        try {
            this.onDisconnectListener = onDisconnectListener;
        } finally {
            this.onDisconnectLock.unlock();
        }
    }

    public int getAccountId() {
        return this.accountId;
    }

    public void setGameId(short gameId) {
        this.gameId = gameId;
    }

    public short getGameId() {
        return this.gameId;
    }
}
