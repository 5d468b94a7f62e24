package one.shade.app.bluetooth.provision;

/**
 * Steps of State.KnownDeviceCheck: connect to a known device, check whether it is unprovisioned,
 * and if not, whether it is provisioned to this phone.
 */
public enum SubstateCheckAndCorrect
{
    Init,
    Connecting,
    NonprovSendCommand,
    NonprovReadNonprovError,
    OwnProvSendCommand,
    OwnProvReadError
}
