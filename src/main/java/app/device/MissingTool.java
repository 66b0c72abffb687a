package app.device;

/** A required platform tool that is missing. */
public enum MissingTool {
    ADB_MISSING,
    XCODE_MISSING
}
