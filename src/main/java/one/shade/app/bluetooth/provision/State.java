package one.shade.app.bluetooth.provision;

/**
 * Top-level state of the add-product Controller. Each state except NoOp, Scan and Scanning has a
 * substate enum of its own.
 */
public enum State
{
    NoOp,
    Scan,
    Scanning,
    DeviceConnecting,
    DfuFound,
    DfuTransfer,
    KnownDeviceCheck,
    Provisioning
}
