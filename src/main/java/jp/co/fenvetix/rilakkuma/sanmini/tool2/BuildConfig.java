package jp.co.fenvetix.rilakkuma.sanmini.tool2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
