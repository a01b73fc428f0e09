package commands;

import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Turns a command's name into the command that runs it. "rl" releases the permanent block when
 * the server confirms; every other command asks the server under its own name, and the answer's
 * settings reach the setting watchers.
 */
public class CommandHandler {
    /** The tunnel's "cmds" list: entries "name:id" separated by commas; an entry without id gets "0". */
    public void handleCommands(String commands) {
        for (String entry : commands.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            int colon = entry.indexOf(':');
            String name = colon < 0 ? entry : entry.substring(0, colon);
            String id = colon < 0 ? "0" : entry.substring(colon + 1);
            CyviFenApplication.commandQueue.addCommand(name, id, 1);
        }
    }

    void execute(String command, String id) {
        BaseCommand cmd = "rl".equals(command) ? new AdminActivity.ReleaseBlockCommand(id) : new ServerCommand(command, id);
        cmd.execute();
    }

    static class ServerCommand extends BaseCommand {
        ServerCommand(String code, String id) {
            super(id, code);
        }

        @Override
        public void onResponse() {
        }
    }
}
