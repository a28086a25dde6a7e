/*
 * A static lookup from command type to handler class: register fills it, and
 * ConnectionManager.createCommand reads it to build handlers by reflection.
 */
package command;

import j.Command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import types.CommandType;

/**
 * Which Command class handles the answers of each command type.
 */
public final class CommandRegistry {

    private static final Map<CommandType, Class<? extends Command>> commands = new ConcurrentHashMap<>();

    public static void register(CommandType type, Class<? extends Command> command) {
        // Registering a type again replaces its class; ConcurrentHashMap allows no null type or
        // class.
        commands.put(type, command);
    }

    public static Class<? extends Command> lookup(CommandType type) {
        return commands.get(type);
    }
}
