/*
 * Configuration holding one float scale factor, which defaults to 1.
 */
package app.encode;

import config.BaseConfig;

public final class CastScaleConfig extends BaseConfig {
    public float scale = 1.f;
}
