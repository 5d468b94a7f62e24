/*
 * Serializable position of one warm/cold wheel: a float angle plus an integer intensity.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;

public class WarmColdWheelData implements Serializable {
    public static final long serialVersionUID = 1L;
    
    public float angle;
    public int intensity;
}
