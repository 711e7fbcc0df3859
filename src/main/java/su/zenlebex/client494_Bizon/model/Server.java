/*
 * Immutable host and port of a server; getName joins them with a colon, so "srv" and 8080 give
 * "srv:8080".
 */
package su.zenlebex.client494_Bizon.model;

public class Server {
    private final String host;
    private final int port;

    public Server(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return host + ":" + port;
    }
}
