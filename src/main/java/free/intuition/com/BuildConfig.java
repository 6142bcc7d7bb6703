package free.intuition.com;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
