package io.github.obdania.network.okhttp.compat.v3;

public final class R {}
