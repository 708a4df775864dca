// Stand-in for RootEncoder (com.pedro, not served by any registry): where frame timestamps come from.
package com.pedro.encoder;

public enum TimestampMode { CLOCK, BUFFER }
