/*
 * Keeps one TCP session and turns its lines into requests, acks and events. open starts the reader
 * thread, which tries the servers in list order, publishes the socket and stream under the object
 * lock, then reads lines until the stream ends. send hands writes to the single writer thread.
 * nextRequest tags a line with a fresh id and keeps its callback in acks until onLine sees the
 * matching "#id" reply. reader, socket and out are guarded by this object's lock; a reader thread
 * that no longer matches the reader field stops without touching them.
 */
package network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import su.zenlebex.client494_Bizon.model.Server;
import util.AckCallback;
import util.Logger;

/**
 * One line-based TCP connection to the first reachable server of the list. Lines are written by one
 * writer thread (so send() is safe from the main thread) and read by a reader thread, which also calls
 * the listener and the ack callbacks. No reconnect: after onDisconnected the owner calls open() again.
 */
public class ServerConnection {
    private static final String TAG = "ServerConnection";
    /**
     * Milliseconds allowed for each connect attempt before moving on to the next server.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    public interface Listener {
        void onConnected();

        void onLine(String line);

        void onDisconnected(String error);
    }

    private final List<Server> servers;
    private final Listener listener;
    /**
     * Ids start at 1 and grow by one per request, across reconnects too.
     */
    private final AtomicInteger requestId = new AtomicInteger(1);
    /**
     * Callbacks waiting for their ack, keyed by request id. An entry is removed when its ack
     * arrives, and all entries are dropped on close or disconnect.
     */
    private final Map<Integer, AckCallback> acks = new ConcurrentHashMap<>();
    /**
     * Core size 0, maximum 1 and an unbounded queue give at most one writer thread. It runs tasks
     * in submission order and ends after 30 idle seconds. Being a daemon, it does not keep the
     * process alive.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread _thread = new Thread(r, TAG + "-writer");
                _thread.setDaemon(true);
                return _thread;
            });
    /**
     * Non-null from open until close or disconnect. The reader thread compares itself with this
     * field to learn whether it has been replaced.
     */
    private Thread reader;
    private Socket socket;
    private BufferedWriter out;
    /**
     * These volatile fields are also read without the lock, as in getServer and getLogin.
     */
    private volatile Server server;
    private volatile String login;
    private volatile String password;

    public ServerConnection(List<Server> servers, Listener listener) {
        this.servers = new ArrayList<>(servers);
        this.listener = listener;
    }

    /**
     * A second open while a reader exists only logs. After close or a disconnect the field is null
     * again, so open starts a fresh attempt.
     */
    public synchronized void open() {
        if (reader != null) {
            Logger.debug(TAG, "Already open");
            return;
        }
        reader = new Thread(this::run, TAG + "-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        Socket _socket;
        // Clearing reader under the lock tells the running reader thread to stop without calling
        // onDisconnected.
        synchronized (this) {
            _socket = socket;
            reader = null;
            socket = null;
            out = null;
            server = null;
        }
        // Pending callbacks are dropped here and will never be called.
        acks.clear();
        writer.execute(() -> closeQuietly(_socket)); // after the lines already given to send()
    }

    /**
     * True only once a socket has connected and its writer is set, not merely after open was
     * called.
     */
    public synchronized boolean isOpen() {
        return out != null;
    }

    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void send(final String line) {
        final BufferedWriter _out;
        final Socket _socket;
        // out and socket are taken together under the lock, so the queued write uses the stream
        // that was current at the time of the call. A line sent while disconnected is dropped, not
        // kept for later.
        synchronized (this) {
            _out = out;
            _socket = socket;
        }
        if (_out == null) {
            Logger.debug(TAG, "Not connected, not sent: " + line);
            return;
        }
        writer.execute(() -> {
            try {
                _out.write(line);
                _out.write('\n');
                _out.flush();
            } catch (IOException e) {
                Logger.debug(TAG, "Write failed: " + e);
                closeQuietly(_socket); // the reader ends and reports the disconnect
            }
        });
    }

    public void sendWithId(String name, int value, AckCallback cb) {
        nextRequest(name, String.valueOf(value), cb);
    }

    public void sendRequest(String name, String payload, AckCallback cb) {
        nextRequest(name, payload, cb);
    }

    /**
     * Builds a line of the form "#<id>;<name>;<payload>"; for example id 7, name "x" and a null
     * payload give "#7;x;". The callback is stored only while a connection is open, so a request
     * made while closed never gets one.
     */
    public int nextRequest(String name, String payload, AckCallback cb) {
        int _id = requestId.getAndIncrement();
        if (cb != null && isOpen()) acks.put(_id, cb);
        send("#" + _id + ";" + name + ";" + (payload == null ? "" : payload));
        return _id;
    }

    public void emit(String namespace, String[] args) {
        // For example, namespace "a" with args "1" and "2" gives "$a;1;2", and null args give just
        // "$a".
        StringBuilder _line = new StringBuilder("$").append(namespace);
        if (args != null) {
            for (String _arg : args) _line.append(';').append(_arg);
        }
        send(_line.toString());
    }

    /**
     * Before any connection this gives the first listed server; it is null only when the list is
     * empty.
     */
    public Server getServer() {
        Server _server = server;
        if (_server != null || servers.isEmpty()) return _server;
        return servers.get(0);
    }

    public List<String> getServerNames() {
        List<String> _names = new ArrayList<>();
        for (Server _server : servers) _names.add(_server.getName());
        return _names;
    }

    private void run() {
        Thread _current = Thread.currentThread();
        Socket _socket = null;
        Server _connected = null;
        // Stays the reported error when no listed server accepts a connection, which includes an
        // empty list.
        String _error = "No server reachable";
        for (Server _server : servers) {
            // The socket is published before connecting so that close can reach it and close it
            // while connect is still waiting.
            _socket = new Socket();
            synchronized (this) {
                if (reader != _current) return;
                socket = _socket;
            }
            try {
                Logger.debug(TAG, "Connecting to " + _server.getName());
                _socket.connect(new InetSocketAddress(_server.getHost(), _server.getPort()), CONNECT_TIMEOUT);
                BufferedWriter _out = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream(), StandardCharsets.UTF_8));
                // Checked again after connect: if close ran in the meantime, this socket is closed
                // and nothing is published.
                synchronized (this) {
                    if (reader != _current) {
                        closeQuietly(_socket);
                        return;
                    }
                    out = _out;
                    server = _server;
                }
                _connected = _server;
                break;
            } catch (IOException e) {
                Logger.debug(TAG, "Can't connect to " + _server.getName() + ": " + e);
                closeQuietly(_socket);
            }
        }
        if (_connected != null) {
            Logger.info(TAG, "Connected to " + _connected.getName());
            // The listener runs on the reader thread, after out is set, so it can send right away.
            listener.onConnected();
            try {
                BufferedReader _in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8));
                String _line;
                // readLine returns null when the server ends the stream. Closing the socket from
                // send or close makes it throw instead, and that exception text becomes the error.
                while ((_line = _in.readLine()) != null) {
                    onLine(_line);
                }
                _error = "Connection closed by server";
            } catch (IOException e) {
                _error = e.toString();
            }
            closeQuietly(_socket);
        }
        // If close already cleared the state, this thread returns silently. Otherwise it clears
        // the state itself so that a later open can start again.
        synchronized (this) {
            if (reader != _current) return; // closed by close()
            reader = null;
            socket = null;
            out = null;
            server = null;
        }
        acks.clear();
        Logger.info(TAG, "Disconnected: " + _error);
        listener.onDisconnected(_error);
    }

    // "#<id>;<errorCode>;<payload>" is an ack; any other line goes to the listener
    private void onLine(String line) {
        try {
            if (line.startsWith("#")) {
                // The line is split into at most three parts so the payload keeps its own
                // semicolons. For example, "#7;;a;b" gives id 7, no error code, payload "a;b" and
                // ack data ["a", "b"].
                String[] _parts = line.substring(1).split(";", 3);
                Integer _id = parseId(_parts[0]);
                // A "#" line whose first part is not a number falls through to the listener like
                // any other line.
                if (_id != null) {
                    AckCallback _callback = acks.remove(_id);
                    if (_callback == null) {
                        Logger.debug(TAG, "Ack without request: " + line);
                        return;
                    }
                    String _errorCode = _parts.length > 1 && !_parts[1].isEmpty() ? _parts[1] : null;
                    String _payload = _parts.length > 2 ? _parts[2] : "";
                    // Limit -1 keeps trailing empty fields, so "a;" gives ["a", ""]; an empty
                    // payload gives an empty list.
                    List<String> _ackData = _payload.isEmpty() ? Collections.emptyList() : Arrays.asList(_payload.split(";", -1));
                    _callback.onResult(_payload, _errorCode, _ackData);
                    return;
                }
            }
            listener.onLine(line);
        } catch (RuntimeException e) {
            Logger.debug(TAG, "Line " + line + " failed: " + e);
        }
    }

    private static Integer parseId(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
