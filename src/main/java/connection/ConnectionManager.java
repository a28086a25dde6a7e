/*
 * Tracks commands under an "address#commandId" key, and the latest channel for each address. When
 * an address gets a different channel, its commands are resumed so their transfers go on over the
 * new connection. createCommand reuses the command held for a key, so later answers with the same
 * id reach the same object until release removes it.
 */
package connection;

import command.CommandRegistry;

import j.Command;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.Channel;

import types.CommandType;

/**
 * The running commands of each server address, by command id, and the channel each address was
 * last reached on.
 */
public final class ConnectionManager {

    private final Map<SocketAddress, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    /** a new channel to an address resumes that address's running commands */
    public void attach(SocketAddress address, Channel channel) {
        Channel previous = channels.put(address, channel);
        // The first channel for an address, or the same channel attached again, resumes nothing.
        if (previous != null && previous != channel) {
            for (Map.Entry<String, Command> entry : commands.entrySet()) {
                // The "#" stops an address ending in ":80" from also matching commands of one
                // ending in ":8080".
                if (entry.getKey().startsWith(address + "#")) {
                    entry.getValue().resume();
                }
            }
        }
    }

    /** the running command for this id, else a new one of the class registered for the type */
    public Command createCommand(SocketAddress address, int commandId, CommandType type) {
        String key = address + "#" + commandId;
        Command command = commands.get(key);
        if (command == null) {
            try {
                command = CommandRegistry.lookup(type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Wraps reflection failures, such as a missing no-argument constructor.
                throw new IllegalStateException(e);
            }
            commands.put(key, command);
        }
        return command;
    }

    public void release(SocketAddress address, int commandId) {
        commands.remove(address + "#" + commandId);
    }
}
