package app.device;

import ge.devtool.app.model.ConnectedDevice;

import java.util.List;

import kotlin.coroutines.Continuation;

/** Lists connected devices. */
public interface DeviceLister {

    /** Lists connected devices. */
    Object listConnectedDevices(boolean refresh, Continuation<? super List<ConnectedDevice>> continuation);
}
