package engine;

/**
 * The engine session the runtime channel is configured with.
 */
public class EngineSession {
}
