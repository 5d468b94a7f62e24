package one.shade.app.bluetooth.provision;

/**
 * Steps of State.DfuTransfer: permission, restart in DFU mode, finding the DFU target, upload, then
 * the scan for and connection to the updated device.
 */
public enum SubstateDFUTransfer
{
    AwaitPermission,
    EnterDFUMode,
    AwaitDFUScanResult,
    NoScanResult,
    Connecting,
    UploadPackage,
    UploadFailure,
    StartDeviceScan,
    AwaitDeviceScanResult,
    DeviceScanResultFailure,
    DeviceConnecting
}
