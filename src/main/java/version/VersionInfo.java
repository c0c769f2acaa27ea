package version;

public final class VersionInfo {
    public static final String VERSION = "6.2.0." + String.format("%03d", 1);
}
