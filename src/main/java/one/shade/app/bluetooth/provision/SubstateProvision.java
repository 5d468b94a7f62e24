package one.shade.app.bluetooth.provision;

/**
 * Steps of State.Provisioning. Each write is followed by an error read of its own; an error leads to
 * ProvisionCancelWrite and then AwaitUser.
 */
public enum SubstateProvision
{
    Init,
    ProvisionBeginWrite,
    ProvisionBeginErrorRead,
    ProvisionNetKeyWrite,
    ProvisionNetKeyErrorRead,
    ProvisionAppKeyWrite,
    ProvisionAppKeyErrorRead,
    ProvisionCommitWrite,
    ProvisionCommitErrorRead,
    ProvisionCancelWrite,
    Finalize,
    AwaitUser
}
