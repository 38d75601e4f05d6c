package com.zalletor.rf.xuanhuakjactivitys;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
