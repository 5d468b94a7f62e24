package one.shade.app.bluetooth.provision;

/**
 * Kind of device, taken from its advertised name. The DfuTarg types are devices in firmware-update
 * (DFU) mode; Unknown is any other name.
 */
public enum DeviceType
{
    ShadeOrb,
    ShadeEclipse,
    DfuTargOrb,
    DfuTargEclipse,
    DfuTargEclipse110,
    Unknown
}
