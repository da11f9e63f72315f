package com.handmark.express.news.us;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
