package one.shade.app.bluetooth.provision;

/**
 * Steps of State.DfuFound, a device found already in DFU mode: only the wait for the user's answer.
 */
public enum SubstateDFUFound
{
    AwaitUser
}
