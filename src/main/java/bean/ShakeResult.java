/*
 * Holds the token that ShakeHandOneCommand reads from the first handshake's answer.
 */
package bean;

public class ShakeResult {

    private final String token;

    public ShakeResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
