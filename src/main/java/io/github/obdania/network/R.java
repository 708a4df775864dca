package io.github.obdania.network;

public final class R {}
