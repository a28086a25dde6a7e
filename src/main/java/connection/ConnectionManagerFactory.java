/*
 * Gives every caller the one ConnectionManager, created when the class loads.
 */
package connection;

public final class ConnectionManagerFactory {

    private static final ConnectionManager instance = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return instance;
    }
}
