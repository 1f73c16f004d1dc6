/*
 * Receives a login's outcome: channel ids, or a status code and message.
 */
package unnamed;

public interface LoginListener {
    void onLoginResult(int channelId, String channelUserId);

    void onError(int statusCode, String errorString);
}
