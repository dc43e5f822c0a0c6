// Stand-in for the remote config service, which is not rebuilt here: loads nothing.
package lib.core.util;

public final class ConfigLoader {

    public static class ConfigLoaderBuilder {

        public ConfigLoaderBuilder setEnabled(boolean enabled) {
            return this;
        }
    }
}
