package com.dorrerix.core;

public final class R {
    private R() { }
}
