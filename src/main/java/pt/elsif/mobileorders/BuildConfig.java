package pt.elsif.mobileorders;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
