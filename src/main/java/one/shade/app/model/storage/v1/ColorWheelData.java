/*
 * Serializable copy of a color wheel's angle, intensity, warm value and warm ratio, taken from and
 * restored to Wheel.ColorWheel.
 */
package one.shade.app.model.storage.v1;

import java.io.Serializable;

/**
 * Color wheel data setup for serialisation.
 */
public class ColorWheelData implements Serializable {

    public static final long serialVersionUID = 1L;

    public float angle;
    public int intensity;

    public int warm;
    public float warmRatio;

}
