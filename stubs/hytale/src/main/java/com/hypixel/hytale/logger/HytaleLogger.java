// Stand-in of the game server's logger: prints each line on the console.
package com.hypixel.hytale.logger;

public final class HytaleLogger {
    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public Api atInfo() {
        return new Api("INFO");
    }

    public final class Api {
        private final String level;

        private Api(String level) {
            this.level = level;
        }

        public void log(String message) {
            System.out.println("[" + name + "|" + level + "] " + message);
        }
    }
}
