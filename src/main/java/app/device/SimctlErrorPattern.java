package app.device;

import kotlin.text.Regex;

/** Pattern matching an `xcrun simctl` failure (missing tools instance / xcode-select error). */
public final class SimctlErrorPattern {
    private static final Regex simctlErrorRegex = new Regex("unable to find utility \"simctl\"|command line tools instance|xcode-select: error");

    public static final Regex getSimctlErrorRegex() {
        return simctlErrorRegex;
    }
}
