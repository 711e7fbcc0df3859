package dispatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * A plain stand-in for the taxi dispatch server, the server that commands the drivers' apps and that
 * can't be had here. It is not a real server: it knows nothing of orders or drivers and only answers
 * each line it receives from a script, so the app can run and tests can play the server's side.
 *
 *   java stubs/server/dispatch/DispatchServer.java <port> <script-file>     (port 0 = any free port)
 *
 * Listens on 127.0.0.1 only, takes clients one after another (or together), prints every received line.
 * Script: one rule a line, "<key> => <answer>", '#' starts a comment line. A received line matches a key
 * when it equals it or starts with key + ";"; the longest key wins; all rules of that key are sent in
 * order. A request "#<id>;NAME;..." is matched without its "#<id>;" part; in answers {id} is its id and
 * {1}, {2}... are the fields after the command. A request no rule matches gets an empty ack "#<id>;;".
 */
public class DispatchServer {
    private final int port;
    private final Map<String, List<String>> rules = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> notAwaited = new ArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private volatile Thread acceptor;

    public DispatchServer(int port, List<String> scriptLines) {
        this.port = port;
        for (String _line : scriptLines) {
            String _rule = _line.trim();
            if (_rule.isEmpty() || _rule.startsWith("#")) continue;
            int _arrow = _rule.indexOf("=>");
            if (_arrow < 0) throw new IllegalArgumentException("Not a rule: " + _line);
            rules.computeIfAbsent(_rule.substring(0, _arrow).trim(), k -> new ArrayList<>()).add(_rule.substring(_arrow + 2).trim());
        }
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = daemon(() -> {
            try {
                while (true) {
                    Client _client = new Client(serverSocket.accept());
                    clients.add(_client);
                    daemon(_client::read);
                }
            } catch (IOException closed) {
            }
        });
    }

    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    // each received line is returned by one await at most: a second await waits for the next such line
    public synchronized String await(String prefix, long timeoutMs) {
        long _end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                for (int i = 0; i < notAwaited.size(); i++) {
                    if (notAwaited.get(i).startsWith(prefix)) return notAwaited.remove(i);
                }
                long _left = _end - System.currentTimeMillis();
                if (_left <= 0) return null;
                wait(_left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    // a client that has just connected may not be taken yet: wait a little for one
    public void push(String line) {
        for (int i = 0; i < 200 && clients.isEmpty(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        for (Client _client : clients) _client.send(line);
    }

    /** Returns once the port is free again: the accepting thread holds the socket until it ends. */
    public void close() {
        try {
            if (serverSocket != null) serverSocket.close();
            if (acceptor != null) acceptor.join();
        } catch (IOException ignore) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Client _client : clients) _client.close();
    }

    private void onReceived(Client client, String line) {
        System.out.println(line);
        synchronized (this) {
            received.add(line);
            notAwaited.add(line);
            notifyAll();
        }
        String _id = null;
        String _command = line;
        int _semicolon = line.indexOf(';');
        if (line.startsWith("#") && _semicolon > 0) {
            _id = line.substring(1, _semicolon);
            _command = line.substring(_semicolon + 1);
        }
        String _key = null;
        for (String k : rules.keySet()) {
            if ((_command.equals(k) || _command.startsWith(k + ";")) && (_key == null || k.length() > _key.length())) _key = k;
        }
        if (_key == null) {
            if (_id != null) client.send("#" + _id + ";;");
            return;
        }
        String[] _fields = _command.split(";", -1);
        for (String _answer : rules.get(_key)) {
            if (_id != null) _answer = _answer.replace("{id}", _id);
            for (int i = 1; i < _fields.length; i++) _answer = _answer.replace("{" + i + "}", _fields[i]);
            client.send(_answer);
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread _thread = new Thread(runnable, "DispatchServer");
        _thread.setDaemon(true);
        _thread.start();
        return _thread;
    }

    private class Client {
        private final Socket socket;
        private final BufferedWriter out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void read() {
            try {
                BufferedReader _in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String _line;
                while ((_line = _in.readLine()) != null) onReceived(this, _line);
            } catch (IOException ignore) {
            } finally {
                close();
            }
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: java DispatchServer.java <port> <script-file>");
        DispatchServer _server = new DispatchServer(Integer.parseInt(args[0]), Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8));
        _server.start();
        System.out.println("Dispatch server stand-in listening on 127.0.0.1:" + _server.getPort());
        Thread.currentThread().join();
    }
}
