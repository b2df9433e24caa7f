package es.seldario.eyelocker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
