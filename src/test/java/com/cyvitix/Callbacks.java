package com.cyvitix;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

/**
 * The host's callbacks: each call is handed to a sink as one line, its name and arguments
 */
public final class Callbacks {
    private Callbacks() {
    }

    public static <T> T of(Class<T> type, Consumer<String> sink) {
        // Every call, toString and hashCode included, becomes a line and returns null. An
        // interface method with a primitive result would throw.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            final StringBuilder line = new StringBuilder(method.getName());
            // args is null for a method that takes no arguments.
            if (args != null)
                for (Object arg : args)
                    line.append(' ').append(arg);
            sink.accept(line.toString());
            return null;
        }));
    }
}
