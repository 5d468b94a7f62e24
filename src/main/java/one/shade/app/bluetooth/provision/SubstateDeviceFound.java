package one.shade.app.bluetooth.provision;

/**
 * Steps of State.DeviceConnecting, in the order they run: connect, read type, app version and
 * address, send the identify command, read its error, then wait for the user to identify.
 */
public enum SubstateDeviceFound
{
    Connecting,
    ReadDeviceType,
    ReadAppVersion,
    ReadAddress,
    SendIdentifyCommand,
    ReadError,
    AwaitUserIdentify
}
