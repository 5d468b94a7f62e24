package one.shade.app.model.core;

import java.io.Serializable;

/**
 * Base class for something that can be controlled, tracking whether it is reachable.
 */
public abstract class Controllable implements Serializable {

    /**
     * Both reachability flags default to false, and nothing here reads or writes them.
     */
    private boolean isCurrentlyReachable;
    private boolean isReachable;

}
