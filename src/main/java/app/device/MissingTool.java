package app.device;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** A required platform tool that is missing. */
public enum MissingTool {
    ADB_MISSING,
    XCODE_MISSING;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries((Enum[]) values());
}
