/*
 * Event of type internalerror that carries an integer code and a message, read through j and k;
 * its b override returns true.
 */
package com.mux.stats.sdk;

public class h extends a {
    private final int b;
    private final String a;

    public h(int code, String message) {
        this.b = code;
        this.a = message;
    }

    @Override
    public boolean b() {
        return true;
    }

    @Override
    public String d() {
        return "internalerror";
    }

    public int j() {
        return b;
    }

    public String k() {
        return a;
    }
}
