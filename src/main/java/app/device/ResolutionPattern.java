package app.device;

import kotlin.text.Regex;

/** Pattern matching a `WIDTHxHEIGHT` screen-resolution token. */
public final class ResolutionPattern {
    private static final Regex resolutionRegex = new Regex("\\d+x\\d+");

    public static final Regex getResolutionRegex() {
        return resolutionRegex;
    }
}
