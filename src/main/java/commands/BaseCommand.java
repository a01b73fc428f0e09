package commands;

import com.cyvifen.android.netsvpn.ServerApi;

/**
 * A command that the server gives the device: its data goes to the server under the command's
 * code, and onResponse reads the answer left in request.
 */
public abstract class BaseCommand {
    public final ServerApi.ServerRequest request;

    protected BaseCommand(String data, String code) {
        this.request = new ServerApi.ServerRequest(code, data);
    }

    /** Sends the request (blocking, off the main thread) and hands the answer to onResponse. */
    public void execute() {
        ServerApi.send(request);
        onResponse();
    }

    public abstract void onResponse();
}
