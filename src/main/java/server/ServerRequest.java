package server;

import com.cyvifen.android.netsvpn.ServerApi;

/**
 * A server request built with its retry count first; sent by HashUtil.send.
 */
public class ServerRequest extends ServerApi.ServerRequest {

    public ServerRequest(int retries, String command, String... values) {
        super(command, values);
        withRetries(String.valueOf(retries));
    }
}
