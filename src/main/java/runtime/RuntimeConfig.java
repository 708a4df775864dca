/*
 * Holds a channel and an engine session that never change once built; since the constructor is
 * private, Builder is the only way to make one. Each setter returns the same builder for chaining,
 * and any field left unset stays null.
 */
package runtime;

import engine.EngineSession;

/**
 * The runtime channel's settings: the distribution channel and the engine session.
 */
public final class RuntimeConfig {
    private final String channel;
    private final EngineSession session;

    private RuntimeConfig(String channel, EngineSession session) {
        this.channel = channel;
        this.session = session;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getChannel() {
        return channel;
    }

    public EngineSession getSession() {
        return session;
    }

    public static final class Builder {
        private String channel;
        private EngineSession session;

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder session(EngineSession session) {
            this.session = session;
            return this;
        }

        /**
         * Calling build again after more setter calls gives a new config, while configs already
         * built keep their values.
         */
        public RuntimeConfig build() {
            return new RuntimeConfig(channel, session);
        }
    }
}
