package jp.co.obranix.gf.trial;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
