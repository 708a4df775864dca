package config;

/** Base of the app's small settings holders. */
public abstract class BaseConfig {
}
