package com.example.timemarket;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
