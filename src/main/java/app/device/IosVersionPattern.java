package app.device;

import kotlin.text.Regex;

/** Pattern matching an iOS runtime version token (e.g. `iOS-17-2`). */
public final class IosVersionPattern {
    private static final Regex iosVersionRegex = new Regex("iOS[- ](\\d+[- ]\\d+(?:[- ]\\d+)?)");

    public static final Regex getIosVersionRegex() {
        return iosVersionRegex;
    }
}
