// Stand-in for SkinsRestorer's API: hands out the one API instance.
package net.skinsrestorer.api;

public final class SkinsRestorerProvider {
    private static final SkinsRestorer API = new SkinsRestorer();

    private SkinsRestorerProvider() {
    }

    public static SkinsRestorer get() {
        return API;
    }
}
