package com.cyvitix.billinglibrary;

public final class R {
    private R() {
    }
}
