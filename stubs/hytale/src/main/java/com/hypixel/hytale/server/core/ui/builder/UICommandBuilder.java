// Stand-in of the game server's UI command builder: the documents to append and the values to set, in order.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public final class UICommandBuilder {
    private final List<Command> commands = new ArrayList<>();

    public void append(String document) {
        commands.add(new Command(true, document, null));
    }

    public void set(String selector, String value) {
        commands.add(new Command(false, selector, value));
    }

    public void set(String selector, float value) {
        commands.add(new Command(false, selector, value));
    }

    public List<Command> getCommands() {
        return commands;
    }

    public record Command(boolean append, String target, Object value) {
    }
}
