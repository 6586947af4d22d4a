package com.example.qihoocomm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
