package sk.solnodor.navigateto;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
