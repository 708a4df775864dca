package io.github.obdania.network.okhttp.compat.v4;

public final class R {}
