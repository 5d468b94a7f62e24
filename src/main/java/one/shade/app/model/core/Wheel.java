/*
 * Models a three-ring color control, with a mid color ring and top and bottom warm/cold rings, for
 * a zone, an orb or a house mood, and converts between those ring settings and a Mood of eight
 * signal values. applyMood turns a Mood into ring angles and intensities, reusing a cached copy
 * from SingletonHouse when one exists. calculateMood runs the other way, so the pair rely on the
 * fourth-root curve in ratioIntensityAdjust and its inverse in reversedIntensityAdjust staying
 * matched. sendColor pushes the calculated Mood through NetUtil for zone and orb wheels, while
 * apply and applyOnChildren copy ring values between wheels. Each public constructor sets exactly
 * one owner field, and the is*Wheel checks read that owner to pick behaviour.
 */
package one.shade.app.model.core;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.Serializable;

import one.shade.app.model.SingletonHouse;
import one.shade.app.net.NetUtil;

public class Wheel implements Serializable
{
    /**
     * Chooses how colorToAngle converts a color: COLOR takes the RGB hue path, any other value the
     * Kelvin path; init defaults it to COLOR.
     */
    private SelectedWheel selectedWheel;

    /**
     * The mid ring holds a hue angle, an intensity and a warm ratio; the top and bottom rings each
     * hold a warm/cold balance as an angle in radians plus an intensity on the MAX_INTENSITY
     * scale.
     */
    private ColorWheel      midWheel;
    private WarmColdWheel   topWheel;
    private WarmColdWheel   bottomWheel;

    // -------------------------------------------------------------------------

    private Zone zone = null;
    /**
     * Each public constructor sets at most one of these. sendColor, applyOnChildren and
     * getCurrentMoodIndex branch on which one is set.
     */
    private Orb  orb  = null;

    /**
     * mood is the Mood last applied and supplies the icon in calculateMood; houseMood is set only
     * by the Mood constructor and marks a mood wheel, which sendColor never sends.
     */
    private Mood     mood        = null;
    private Mood     houseMood   = null;
    private IconMood currentIconMood = IconMood.DEFAULT;

    /**
     * Index written into each Mood that calculateMood builds; set through setCurrentMoodIndex and
     * separate from the owner's index that getCurrentMoodIndex reads.
     */
    private int moodIndex = 0;

    // -------------------------------------------------------------------------

    public static int MAX_RGB       = 255;
    /**
     * These limits are public and not final, but INTENSITY_TO_SIGNAL_RATIO and COLOR_FACTOR are
     * computed from them once, when the class initializes.
     */
    public static int MAX_INTENSITY = 1000;
    public static int MAX_SIGNAL    = 4000;

    final double degreeToRad = Math.PI / 180;

    /**
     * 4000 / 1000.0 = 4.0, so one intensity step equals four signal steps. COLOR_FACTOR is
     * evaluated in int arithmetic, 1000 * 255 / 4000 = 63, before widening to double.
     */
    public static double INTENSITY_TO_SIGNAL_RATIO = MAX_SIGNAL / (double) MAX_INTENSITY;
    public static double COLOR_FACTOR              = MAX_INTENSITY * MAX_RGB / MAX_SIGNAL;

    /**
     * One third of a turn in radians; calculateColorAngle puts red-blue mixes in the first third,
     * blue-green in the second and red-green in the last.
     */
    private static double SECTION_LENGTH = 2 * Math.PI / 3;

    /**
     * Seven-entry tables sampled by calculateColor; in both, the first and last entries are equal,
     * so angles at either end of the circle give the same color.
     */
    private static final int[] RGB_COLORS        = new int[]{-2145212, -2145057, -12303137, -12263457, -12263612, -2105532, -2145212};
    private static final int[] STRONG_RGB_COLORS = new int[]{-65536, -65281, -16776961, -16711681, -16711936, -256, -65536};

    public Wheel(Zone zone)
    {
        this.zone = zone;
        init();
    }

    public Wheel(Orb orb)
    {
        this.orb = orb;
        init();
    }

    public Wheel(Mood mood)
    {
        this.houseMood = mood;
        init();
        // applyMood must run after init, because it writes into the ring objects init creates.
        applyMood(this.houseMood);
    }

    /**
     * Snapshot used by copy for the mood cache: init creates new ring objects and apply copies
     * values into them, so later edits to either wheel do not reach the other. houseMood is not
     * copied, so the snapshot is not a mood wheel, and selectedWheel is copied after init, so the
     * source's choice replaces the COLOR default.
     */
    private Wheel(Wheel wheel)
    {
        init();
        this.mood = wheel.mood;
        this.orb = wheel.orb;
        this.zone = wheel.zone;
        this.currentIconMood = wheel.currentIconMood;
        this.selectedWheel = wheel.selectedWheel;
        apply(wheel);
    }

    private void init()
    {
        // Keeps a value already set; in every constructor the field is still null at this point,
        // so it becomes COLOR.
        selectedWheel = (selectedWheel != null) ? selectedWheel : SelectedWheel.COLOR;

        midWheel = new ColorWheel();
        topWheel = new WarmColdWheel();
        bottomWheel = new WarmColdWheel();
    }

    public static Wheel createDefaultZoneWheel(Zone zone)
    {
        return new Wheel(zone);
    }

    public static Wheel createDefaultOrbWheel(Orb orb)
    {
        return new Wheel(orb);
    }

    /**
     * Sets the rings from a Mood. On a cache miss the rings are derived from the mood's eight
     * values and a detached copy is stored in SingletonHouse under that mood; on a hit the cached
     * ring values are copied in and the conversion is skipped. mood and currentIconMood are
     * updated in both cases.
     */
    public void applyMood(@NonNull Mood mood)
    {
        this.mood = mood;
        currentIconMood = mood.getIcon();

        Wheel wheel = SingletonHouse.moodToWheel(mood);

        if (wheel == null)
        {
            // The cold value is passed as the coldTwo parameter and the warm value as warmTwo; the
            // setup methods then take the warm share as warm / (warm + cold).
            setupColorWheel(mood.getMidIntensity(), mood.getMidRed(), mood.getMidGreen(), mood.getMidBlue());
            setupWarmColdWheelTop(topWheel, mood.getTopCold(), mood.getTopWarm());
            setupWarmColdWheelBottom(bottomWheel, mood.getBottomCold(), mood.getBottomWarm());

            // Caching a copy rather than this keeps later ring edits on this wheel out of the
            // cache.
            SingletonHouse.putMoodToWheel(mood, copy(this));
        }
        else
        {
            apply(wheel);
        }
    }

    private void logMoodChange(Mood oldMood, Mood newMood)
    {
        // Compares each mood channel before and after a round trip; the line labelled mid warm
        // prints getMidIntensity.
        Log.d("MOOD CALCULATION", "Mood => Wheel => Mood gives"
        + "\n\tTop warm " + oldMood.getTopWarm() + " => " + newMood.getTopWarm()
        + "\n\tTop cold " + oldMood.getTopCold() + " => " + newMood.getTopCold()
        + "\n\tBottom warm " + oldMood.getBottomWarm() + " => " + newMood.getBottomWarm()
        + "\n\tBottom cold " + oldMood.getBottomCold() + " => " + newMood.getBottomCold()
        + "\n\tMid warm  " + oldMood.getMidIntensity() + " => " + newMood.getMidIntensity()
        + "\n\tMid red   " + oldMood.getMidRed() + " => " + newMood.getMidRed()
        + "\n\tMid green " + oldMood.getMidGreen() + " => " + newMood.getMidGreen()
        + "\n\tMid blue  " + oldMood.getMidBlue() + " => " + newMood.getMidBlue()
        );
    }

    private static Wheel copy(Wheel wheel)
    {
        return new Wheel(wheel);
    }

    /**
     * Zone wheels send under the zone id and orb wheels under the orb address, both through
     * sendZoneUpdateMood; a wheel with no owner computes the mood and sends nothing.
     */
    public void sendColor()
    {
        if (isMoodWheel())
        {
            return;
        }

        Mood mood = calculateMood();

        if (isZoneWheel())
        {
            NetUtil.sendZoneUpdateMood(zone.getZoneId(), mood);
        }
        else if (isOrbWheel())
        {
            NetUtil.sendZoneUpdateMood(orb.getAddress(), mood);
        }
    }

    /**
     * Converts ring settings into signal values. Top and bottom angles become a 0..1 balance that
     * warmRatio and coldRatio split into two factors, shaped by ratioIntensityAdjust; the mid
     * angle samples STRONG_RGB_COLORS, and each channel is scaled by mid intensity and the color
     * share, while the warm share drives the temperature channel.
     */
    public Mood calculateMood()
    {
        float topAngle = topWheel.getAngle();
        int   topIntensity = topWheel.getIntensity();
        float bottomAngle = bottomWheel.getAngle();
        int   bottomIntensity = bottomWheel.getIntensity();
        int   midColor = calculateColor(midWheel.getAngle(), STRONG_RGB_COLORS, true);
        int   midIntensity = midWheel.getIntensity();
        // Both shares derive from the mid warm ratio: at 0.5 both are 1, at 0 only the color share
        // is 1, at 1 only the temperature share is 1.
        float midTemp = midWheel.kelvinRatio();
        float midColorRatio = midWheel.colorRatio();

        // Example: a top angle of 270 degrees gives balance 0.5, so warm and cold both use factor
        // 1, and intensity 500 makes each about 636.
        int topWarmTwo
        = warmTwoColor(topRadAngleToRatio(topAngle), topIntensity);
        int topColdTwo
        = coldTwoColor(topRadAngleToRatio(topAngle), topIntensity);
        // The bottom balance is flipped with 1 - x to match bottomRatio(), which setBottomRatio
        // inverts.
        int bottomWarmTwo
        = warmTwoColor(1 - (bottomRadAngleToRatio(bottomAngle)), bottomIntensity);
        int bottomColdTwo
        = coldTwoColor(1 - (bottomRadAngleToRatio(bottomAngle)), bottomIntensity);
        // Unlike top and bottom, the mid channels and temperature are not passed through
        // clampIntensity.
        int midRed
        = calcRedColor(Color.red(midColor), midColorRatio, midIntensity);
        int midGreen
        = calcGreenColor(Color.green(midColor), midColorRatio, midIntensity);
        int midBlue
        = calcBlueColor(Color.blue(midColor), midColorRatio, midIntensity);
        int midTemperature
        = calcMidWarmColor(midTemp, midIntensity);

        // The icon comes from the last applied mood, not from currentIconMood, so
        // setInternalMoodIcon has no effect here.
        IconMood iconMood = IconMood.DEFAULT;
        if (this.mood != null)
        {
            iconMood = this.mood.getIcon();
        }

        return new Mood(
        moodIndex,
        topWarmTwo,
        topColdTwo,
        bottomWarmTwo,
        bottomColdTwo,
        midTemperature,
        midRed,
        midGreen,
        midBlue,
        iconMood
        );
    }

    private static int calcRedColor(int color, float midColorRatio, int averageColorIntensity)
    {
        return calcRGBColor(color, midColorRatio, averageColorIntensity);
    }

    private static int calcGreenColor(int color, float midColorRatio, int averageColorIntensity)
    {
        return calcRGBColor(color, midColorRatio, averageColorIntensity);
    }

    private static int calcBlueColor(int color, float midColorRatio, int averageColorIntensity)
    {
        return calcRGBColor(color, midColorRatio, averageColorIntensity);
    }

    /**
     * Scales a 0..255 channel onto the intensity scale before the curve: channel 255, intensity
     * 1000 and ratio 1 give 1000, which ratioIntensityAdjust turns into the full 4000.
     */
    private static int calcRGBColor(int color, float midColorRatio, int averageColorIntensity)
    {
        return (int) ratioIntensityAdjust(midColorRatio,
        (color * averageColorIntensity) / (double) MAX_RGB
        );
    }

    private static int calcMidWarmColor(float midWarmRatio, int midIntensity)
    {
        return (int) ratioIntensityAdjust(midWarmRatio, midIntensity);
    }

    private static double ratioIntensityAdjust(double ratio, double intensity)
    {
        return ratioIntensityAdjust(ratio, intensity, INTENSITY_TO_SIGNAL_RATIO);
    }

    /**
     * Maps x = ratio * 4 * intensity, a linear signal from 0 to 4000, onto a fourth-root curve
     * that also runs from 0 to 4000: with m = 4000^(1/4) ≈ 7.953 the result is (4000 / m) * (m -
     * (4000 - x)^(1/4)). x = 0 gives 0, x = 2000 about 636, x = 4000 gives 4000. For x above 4000
     * the root is NaN, which the int cast in callers turns into 0.
     */
    private static double ratioIntensityAdjust(double ratio, double intensity, double intensityToSignalRatio)
    {
        double maxIntensityRoot = intensityFunction(MAX_SIGNAL);
        return (MAX_SIGNAL / maxIntensityRoot) * (maxIntensityRoot - (intensityFunction(MAX_SIGNAL - ratio * intensityToSignalRatio * intensity)));
    }

    private static double intensityFunction(double x)
    {
        return Math.sqrt(Math.sqrt(x));
    }

    private static int warmTwoColor(float warmRatio, int intensity)
    {
        return clampIntensity((int) ratioIntensityAdjust(warmRatio(warmRatio), intensity));
    }

    /**
     * Bounds top and bottom channel signals to 0..MAX_SIGNAL.
     */
    private static int clampIntensity(int intensity)
    {
        return (intensity > MAX_SIGNAL) ? MAX_SIGNAL : ((intensity < 0) ? 0 : intensity);
    }

    private static int coldTwoColor(float warmRatio, int intensity)
    {
        return clampIntensity((int) ratioIntensityAdjust(coldRatio(warmRatio), intensity));
    }

    private float bottomRadAngleToRatio(float angle)
    {
        return bottomDegreeAngleToRatio(angle / (float) degreeToRad);
    }

    private float topRadAngleToRatio(float angle)
    {
        return topDegreeAngleToRatio(angle / (float) degreeToRad);
    }

    public float topRatio()
    {
        return topRadAngleToRatio(topWheel.getAngle());
    }

    /**
     * setBottomRatio(r) stores 150 - 120r degrees, and (angle - 30) / 120 gives 1 - r, so this
     * returns r again; r = 0.25 gives 120 degrees and back 0.25.
     */
    public float bottomRatio()
    {
        return 1 - bottomRadAngleToRatio(bottomWheel.getAngle());
    }

    /**
     * Inverse of topRatio within 0..1: ratio 0.5 becomes 270 degrees, stored in radians.
     */
    public void setTopRatio(float ratio)
    {
        setTopAngle(topRatioToDegreeAngle(ratio) * (float) degreeToRad);
    }

    public void setBottomRatio(float ratio)
    {
        setBottomAngle(bottomRatioToDegreeAngle(ratio) * (float) degreeToRad);
    }

    /**
     * Intensity comes from the larger channel through calculateKelvinIntensity, angle from the
     * warm share. The intensity goes to the passed ring, but setTopRatio always moves this wheel's
     * topWheel; the call in applyMood passes topWheel, so both reach the same ring.
     */
    private void setupWarmColdWheelTop(@NonNull WarmColdWheel wheel, int coldTwo, int warmTwo)
    {
        double kelvinIntensity = calculateKelvinIntensity(warmTwo, coldTwo);

        double kelvinRatio = calculateKelvinRatio(warmTwo, coldTwo);
        wheel.setIntensity((int) (kelvinIntensity * MAX_INTENSITY));
        setTopRatio((float) kelvinRatio);
    }

    private void setupWarmColdWheelBottom(@NonNull WarmColdWheel wheel, int coldTwo, int warmTwo)
    {
        double kelvinIntensity = calculateKelvinIntensity(warmTwo, coldTwo);

        double kelvinRatio = calculateKelvinRatio(warmTwo, coldTwo);
        wheel.setIntensity((int) (kelvinIntensity * MAX_INTENSITY));
        setBottomRatio((float) kelvinRatio);
    }

    /**
     * Angle comes from which two RGB signals lead, intensity from the largest of all four signals,
     * and the warm ratio from the temperature signal compared with the largest RGB signal.
     */
    private void setupColorWheel(int kelvinIntensity, int r, int g, int b)
    {
        double alpha = calculateColorAngle(kelvinIntensity, r, g, b);
        double intensity = calculateColorIntensity(kelvinIntensity, r, g, b);
        float warmRatio = calculateWarmRatio(kelvinIntensity, r, g, b);

        midWheel.setIntensity((int) intensity);
        midWheel.setAngle((float) alpha);
        midWheel.setWarmRatio(warmRatio);
    }

    /**
     * Works from the larger channel and its share of the sum, which is the channel calculateMood
     * produced with factor 1, so the intensity round-trips; two zeros give 0.
     */
    private double calculateKelvinIntensity(int temperatureOne, int temperatureTwo)
    {
        if (temperatureOne == 0 && temperatureTwo == 0)
        {
            return 0;
        }

        double kelvinRatio = calculateKelvinRatio(temperatureOne, temperatureTwo);

        if (kelvinRatio >= 0.5)
        {
            return kelvinRatioToIntensity(temperatureOne, kelvinRatio);
        }
        else
        {
            return kelvinRatioToIntensity(temperatureTwo, 1.0 - kelvinRatio);
        }
    }

    /**
     * The share multiplied in by reversedIntensityAdjust is divided out again, leaving the linear
     * signal over 4000, that is the intensity as a fraction of 1; a zero share skips the division
     * and returns the product, which is then 0.
     */
    private double kelvinRatioToIntensity(int temperature, double kelvinRatioOne)
    {
        double red = reversedIntensityAdjust(kelvinRatioOne, temperature);

        return kelvinRatioOne * MAX_SIGNAL == 0 ? red : red / (kelvinRatioOne * MAX_SIGNAL);
    }

    /**
     * Inverts ratioIntensityAdjust: solving out = (4000 / m)(m - (4000 - x)^(1/4)) for x gives x =
     * 4000 - (m - out * m / 4000)^4. Example: out 636 gives roots about 6.688 and x about 2000, so
     * an intensity near 500 comes back.
     */
    private double reversedIntensityAdjust(double kelvinRatioOne, int temperature)
    {
        double maxIntensityRoot = intensityFunction(MAX_SIGNAL);

        if (maxIntensityRoot <= 0)
        {
            return 0;
        }

        double roots = maxIntensityRoot - (temperature / (MAX_SIGNAL / maxIntensityRoot));

        double redIntensity = reverseIntensityFunction(roots);

        return (MAX_SIGNAL - redIntensity) * kelvinRatioOne;
    }

    private double reverseIntensityFunction(double x)
    {
        return Math.pow(x, 4);
    }

    /**
     * Warm share of the pair; a sum of zero or less gives 0 instead of dividing by zero.
     */
    private double calculateKelvinRatio(int temperatureOne, int temperatureTwo)
    {
        return (temperatureOne + temperatureTwo <= 0) ? 0 : temperatureOne / (double) (temperatureOne + temperatureTwo);
    }

    /**
     * Picks a third of the circle from the two largest channels: red and green leading gives 240
     * to 360 degrees, red and blue 0 to 120, anything else the blue-green range 120 to 240.
     * Examples: pure blue gives 120 degrees, pure green 240, and pure red reaches the blue-green
     * branch with both at zero and returns 0.
     */
    private float calculateColorAngle(int kelvinIntensity, int r, int g, int b)
    {
        return (float) ((r + g + b == 0) ? 0 : isWorkingCombination(r, g, b) ? calculateRedGreenAngle(r, g) : isWorkingCombination(r, b, g) ? calculateRedBlueAngle(r, b) : calculateBlueGreenAngle(b, g));
    }

    private double calculateRedBlueAngle(int r, int b)
    {
        return r + b == 0 ? 0 : SECTION_LENGTH * calculateRedOtherRatio(r, b);
    }

    private double calculateRedGreenAngle(int r, int g)
    {
        double redOtherRatio = calculateRedOtherRatio(r, g);
        // Green pulls the angle down from a full turn toward two thirds of one; g = 0 gives
        // exactly 2 * PI.
        return r + g == 0 ? 0 : SECTION_LENGTH * 2 + SECTION_LENGTH * (1 - redOtherRatio);
    }

    private double calculateBlueGreenAngle(int b, int g)
    {
        return (b + g == 0) ? 0 : SECTION_LENGTH + SECTION_LENGTH * (g / (double) (b + g));
    }

    /**
     * Share of the other channel, with red weighted by 1 / 1.6 and the other by 1 / 0.6; equal
     * channels give 1.667 / (1.667 + 0.625) ≈ 0.727, so r = b = 255 lands at about 87 degrees.
     */
    private double calculateRedOtherRatio(int r, int color)
    {
        return (color / 0.6) / (color / 0.6 + (r / 1.6));
    }

    /**
     * True when the first two arguments are the two largest, in either order; a channel tied with
     * the smallest does not count as second, so (255, 100, 100) matches neither pair and takes the
     * blue-green branch.
     */
    private boolean isWorkingCombination(int r, int g, int b)
    {
        return isGreatest(r, g, b) && isSecondGreatest(g, r, b) || isGreatest(g, r, b) && isSecondGreatest(r, g, b);
    }

    private boolean isGreatest(int val, int other, int third)
    {
        return val >= other && val >= third;
    }

    private boolean isSecondGreatest(int val, int other, int third)
    {
        return val == other && val == third || (val == other && val > third) || (val > other && val == third) || (val > other && val < third) || (val < other && val > third);
    }

    /**
     * Buckets the temperature signal against the largest RGB signal into five steps; 300 against
     * 200 gives 1.5, inside 1.25..4.0, so 0.75. The all-non-positive check ensures the maximum is
     * positive before the division.
     */
    private float calculateWarmRatio(int kelvinIntensity, int r, int g, int b)
    {
        if (kelvinIntensity <= 0)
        {
            return 0;
        }

        if (r <= 0 && g <= 0 && b <= 0)
        {
            return 1;
        }

        int maxOfInts = maxOfInts(r, g, b);

        double ratio = kelvinIntensity / (maxOfInts + 0d);

        return ratio <= 0.25 ? 0 : ((ratio <= 0.75) ? 0.25f : ((ratio <= 1.25) ? 0.5f : ((ratio <= 4.0) ? 0.75f : 1)));
    }

    /**
     * Inverts the curve on the largest of the four mid signals with a share of 1: 4000 gives 1000,
     * about 636 gives about 500.
     */
    private int calculateColorIntensity(int kelvinIntensity, int r, int g, int b)
    {
        double kelvinRatio = kelvinRatioToIntensity(maxOfInts(kelvinIntensity, r, g, b), 1.0);

        return (int) (kelvinRatio * MAX_INTENSITY);
    }

    /**
     * Needs at least one argument; every call here passes three or four.
     */
    private int maxOfInts(int... args)
    {
        int max = args[0];
        for (int i = 1; i < args.length; i++)
        {
            max = args[i] > max ? args[i] : max;
        }
        return max;
    }

    /**
     * warmRatio and coldRatio split a 0..1 balance into two factors that are both 1 at 0.5 and
     * fall linearly to 0 at opposite ends; 0.25 gives warm 0.5 and cold 1.
     */
    private static double warmRatio(double ratio)
    {
        return ratio < 0.5 ? ratio * 2 : 1;
    }

    private static double coldRatio(double ratio)
    {
        ratio = 1 - ratio;
        return ratio < 0.5 ? ratio * 2 : 1;
    }

    public int calculateColor(float angle)
    {
        return calculateColor(angle, RGB_COLORS, false);
    }

    /**
     * One turn spans the whole table, so seven entries give six 60-degree segments; PI / 2 gives
     * ratio 0.25 and index 1.5, halfway between entries 1 and 2. Negative angles get one turn
     * added, so anything at or below -2 * PI still yields the first entry.
     */
    public int calculateColor(float angle, @NonNull int[] colorWheel, boolean isStrongRed)
    {
        float ratio = (float) (angle / (2 * Math.PI));
        if (ratio < 0)
        {
            ratio += 1;
        }

        if (ratio <= 0)
        {
            return colorWheel[0];
        }
        // Handling ratio 1 and above here keeps fromColor + 1 inside the array below.
        if (ratio >= 1)
        {
            return colorWheel[colorWheel.length - 1];
        }

        float coloridx = ratio * (colorWheel.length - 1);

        int fromColor = (int) coloridx;
        float relativeintensity = coloridx - fromColor;

        int fromColorValue = colorWheel[fromColor];

        int toColorValue = colorWheel[fromColor + 1];

        int firstColor = Color.red(fromColorValue);
        int secondColor = Color.red(toColorValue);

        // The red-boosting blend applies only when requested and when at least one endpoint has a
        // non-zero red channel.
        return (isStrongRed && (firstColor > 0 || secondColor > 0))
        ? inbetweenColorRed(fromColorValue, toColorValue, relativeintensity)
        : inbetweenColor(fromColorValue, toColorValue, relativeintensity);
    }

    public static int inbetweenColor(int fromColor, int toColor, float intensity)
    {
        int a = linearInterpolation(Color.alpha(fromColor), Color.alpha(toColor), intensity);
        int r = linearInterpolation(Color.red(fromColor), Color.red(toColor), intensity);
        int g = linearInterpolation(Color.green(fromColor), Color.green(toColor), intensity);
        int b = linearInterpolation(Color.blue(fromColor), Color.blue(toColor), intensity);

        return Color.argb(a, r, g, b);
    }

    private static int linearInterpolation(int fromValue, int toValue, float relativeIntensity)
    {
        // Rounds the step, not the sum: from 0 to 255 at 0.5 gives 0 + round(127.5) = 128.
        return fromValue + Math.round(relativeIntensity * (toValue - fromValue));
    }

    /**
     * Red is blended, raised by 1.6 and capped at 255; green and blue are then scaled by 1 - 0.4 *
     * red / 255 using that boosted red, so full red leaves them at 0.6. Example: blended red 100
     * becomes 160, and green and blue are multiplied by about 0.749.
     */
    public static int inbetweenColorRed(int fromColor, int toColor, float intensity)
    {
        int a = linearInterpolation(Color.alpha(fromColor), Color.alpha(toColor), intensity);
        int r = linearInterpolationRed(Color.red(fromColor), Color.red(toColor), intensity);
        int g = linearInterpolationNonRed(Color.green(fromColor), Color.green(toColor), intensity, r);
        int b = linearInterpolationNonRed(Color.blue(fromColor), Color.blue(toColor), intensity, r);

        return Color.argb(a, r, g, b);
    }

    private static int linearInterpolationRed(int fromValue, int toValue, float relativeIntensity)
    {
        double value = linearInterpolation(fromValue, toValue, relativeIntensity) * 1.6;
        return value > 255 ? 255 : (int) value;
    }

    private static int linearInterpolationNonRed(int fromValue, int toValue, float relativeIntensity, int interpolatedRed)
    {
        double value = linearInterpolation(fromValue, toValue, relativeIntensity)
        * (1 - ((interpolatedRed / 255.0) * 0.4));
        return (int) value;
    }

    /**
     * COLOR returns the HSV hue as a negative angle in radians, hue 90 giving -PI / 2, which
     * calculateColor lifts by one turn; any other selection returns the constant from
     * colorToAngleKelvin.
     */
    public float colorToAngle(int color)
    {
        return selectedWheel == SelectedWheel.COLOR ? colorToAngleRGB(color) : colorToAngleKelvin(color);
    }

    private float colorToAngleRGB(int color)
    {
        float[] hsvColor = {0, 0, 0};
        Color.colorToHSV(color, hsvColor);
        return (float) Math.toRadians(-hsvColor[0]);
    }

    private float colorToAngleKelvin(int color)
    {
        return 1f;
    }

    /**
     * Only 210..330 degrees is live: below 90 or above 330 clamps to 330 (ratio 1), 90 up to 210
     * clamps to 210 (ratio 0). Angles are not normalized, so a negative one counts as below 90;
     * 270 gives 0.5.
     */
    private float topDegreeAngleToRatio(float angle)
    {
        angle = (angle < 90 || angle > 330) ? 330 : angle < 210 ? 210 : angle;

        return (angle - 210f) / 120f;
    }

    private float topRatioToDegreeAngle(float ratio)
    {
        return 210f + 120f * ratio;
    }

    /**
     * Live range is 30..150 degrees: below 30 or above 270 clamps to 30 (ratio 0), above 150 up to
     * 270 clamps to 150 (ratio 1).
     */
    private float bottomDegreeAngleToRatio(float angle)
    {
        angle = (angle < 30 || angle > 270) ? 30 : angle > 150 ? 150 : angle;

        return (angle - 30f) / 120f;
    }

    private float bottomRatioToDegreeAngle(float ratio)
    {
        return 150f - 120f * ratio;
    }

    /**
     * Copies this wheel's ring values into the wheel of every orb in the zone, each of which must
     * exist; orb and mood wheels do nothing.
     */
    public void applyOnChildren()
    {
        if (isZoneWheel())
        {
            for (Orb o : zone.getOrbs())
            {
                o.getWheel().apply(this);
            }
        }
    }

    public boolean isZoneWheel()
    {
        return zone != null;
    }

    public boolean isOrbWheel()
    {
        return orb != null;
    }

    public boolean isMoodWheel()
    {
        return houseMood != null;
    }

    /**
     * A new zone wheel takes its ring values from the first orb's wheel when the zone has orbs;
     * anything other than a Zone or Orb, null included, throws IllegalArgumentException.
     */
    public static Wheel createDefaultWheel(Object object)
    {
        Wheel result;
        if (object instanceof Zone)
        {
            Zone zone = (Zone) object;
            result = Wheel.createDefaultZoneWheel(zone);
            if (zone.getOrbs().size() > 0)
            {
                result.apply(zone.getOrbs().get(0).getWheel());
            }
            return result;
        }
        else if (object instanceof Orb)
        {
            Orb orb = (Orb) object;
            return Wheel.createDefaultOrbWheel(orb);
        }

        throw new IllegalArgumentException("Only zone and orb wheels are supported");
    }

    public float getTopAngle()
    {
        return this.topWheel.getAngle();
    }

    public void setTopAngle(float angle)
    {
        this.topWheel.setAngle(angle);
    }

    public int getTopIntensity()
    {
        return this.topWheel.getIntensity();
    }

    public void setTopIntensity(int intensity)
    {
        this.topWheel.setIntensity(intensity);
    }

    public float getBottomAngle()
    {
        return this.bottomWheel.getAngle();
    }

    public void setBottomAngle(float angle)
    {
        this.bottomWheel.setAngle(angle);
    }

    public int getBottomIntensity()
    {
        return this.bottomWheel.getIntensity();
    }

    public void setBottomIntensity(int intensity)
    {
        this.bottomWheel.setIntensity(intensity);
    }

    public float getColorAngle()
    {
        return this.midWheel.getAngle();
    }

    public void setColorAngle(float angle)
    {
        this.midWheel.setAngle(angle);
    }

    public int getColorIntensity()
    {
        return this.midWheel.getIntensity();
    }

    public float getColorWarmRatio()
    {
        return this.midWheel.getWarmRatio();
    }

    public void setColorIntensity(int intensity)
    {
        this.midWheel.setIntensity(intensity);
    }

    public void setColorWarmRatio(float warmRatio)
    {
        this.midWheel.setWarmRatio(warmRatio);
    }

    /**
     * Reads the owner's index, unlike getMoodIndex, which returns the local field; on a wheel with
     * neither zone nor orb, orb is null and the call throws NullPointerException.
     */
    public int getCurrentMoodIndex()
    {
        return (isZoneWheel()) ? zone.getMoodIndex() : orb.getMoodIndex();
    }

    /**
     * Builds a separate zone wheel with the same ring angles, intensities and mid warm ratio,
     * copied through setters, so the mid ring's warm field stays 0 and icon, mood and mood index
     * start at their defaults.
     */
    @Nullable
    public Wheel createModelWheel()
    {
        Wheel result = new Wheel(this.zone);
        result.setColorAngle(this.getColorAngle());
        result.setColorIntensity(this.getColorIntensity());
        result.setColorWarmRatio(this.getColorWarmRatio());

        result.setTopAngle(this.getTopAngle());
        result.setTopIntensity(this.getTopIntensity());

        result.setBottomAngle(this.getBottomAngle());
        result.setBottomIntensity(this.getBottomIntensity());

        return result;
    }

    public SelectedWheel getSelectedWheel()
    {
        return selectedWheel;
    }

    public void setCurrentMoodIndex(int moodIndex)
    {
        this.moodIndex = moodIndex;
    }

    /**
     * Replaces the ring object itself, so later reads and calculateMood use the passed instance;
     * apply instead copies values into the existing rings.
     */
    public void setBottomWheel(WarmColdWheel bottomWheel)
    {
        this.bottomWheel = bottomWheel;
    }

    public void setSelectedWheel(SelectedWheel wheel)
    {
        this.selectedWheel = wheel;
    }

    public void setInternalMoodIcon(IconMood icon)
    {
        this.currentIconMood = icon;
    }

    /**
     * Copies ring values, not ring objects, so the two wheels stay independent; owner, mood, icon
     * and selection are left unchanged.
     */
    public void apply(@NonNull Wheel wheel)
    {
        bottomWheel.apply(wheel.bottomWheel);
        midWheel.apply(wheel.midWheel);
        topWheel.apply(wheel.topWheel);
    }

    public ColorWheel getMidWheel()
    {
        return midWheel;
    }

    public WarmColdWheel getTopWheel()
    {
        return topWheel;
    }

    public WarmColdWheel getBottomWheel()
    {
        return bottomWheel;
    }

    public IconMood getCurrentIconMood()
    {
        return currentIconMood;
    }

    public int getMoodIndex()
    {
        return moodIndex;
    }

    public enum SelectedWheel
    {
        COLOR, KELVIN
    }

    /**
     * An inner, non-static class: each instance keeps a reference to its enclosing Wheel, which is
     * serialized along with it.
     */
    public class ColorWheel implements Serializable
    {
        private float angle;
        private int   intensity;
        private int   warm;
        private float warmRatio;

        public ColorWheel()
        {
        }

        public float getAngle()
        {
            return this.angle;
        }

        public void setAngle(float angle)
        {
            this.angle = angle;
        }

        public int getIntensity()
        {
            return this.intensity;
        }

        public void setIntensity(int intensity)
        {
            this.intensity = intensity;
        }

        /**
         * Divides by 4 in integer arithmetic, the same factor as INTENSITY_TO_SIGNAL_RATIO: 4000
         * gives 1000 and 7 gives 1.
         */
        public void setIntensityFromMood(int moodIntensity)
        {
            setIntensity(moodIntensity / 4);
        }

        public int getWarm()
        {
            return this.warm;
        }

        public void setWarm(int warm)
        {
            this.warm = warm;
        }

        public float getWarmRatio()
        {
            return this.warmRatio;
        }

        public void setWarmRatio(float warmRatio)
        {
            this.warmRatio = warmRatio;
        }

        public void apply(@NonNull ColorWheel wheel)
        {
            this.angle = wheel.getAngle();
            this.intensity = wheel.getIntensity();
            this.warm = wheel.getWarm();
            this.warmRatio = wheel.getWarmRatio();
        }

        /**
         * Same shape as warmRatio and coldRatio on the warm ratio: warmRatio 0.75 gives
         * kelvinRatio 1 and colorRatio 0.5.
         */
        public float kelvinRatio()
        {
            return warmRatio < 0.5 ? warmRatio * 2 : 1f;
        }

        public float colorRatio()
        {
            float ratio = 1 - warmRatio;
            return ratio < 0.5 ? ratio * 2 : 1f;
        }
    }

    /**
     * Angle is in radians as written by setTopRatio and setBottomRatio; like ColorWheel it is an
     * inner class tied to its enclosing Wheel.
     */
    public class WarmColdWheel implements Serializable
    {
        private float angle;
        private int   intensity;

        public WarmColdWheel()
        {
        }

        public float getAngle()
        {
            return this.angle;
        }

        public void setAngle(float angle)
        {
            this.angle = angle;
        }

        public int getIntensity()
        {
            return this.intensity;
        }

        public void setIntensity(int intensity)
        {
            this.intensity = intensity;
        }

        public void apply(@NonNull WarmColdWheel wheel)
        {
            this.angle = wheel.getAngle();
            this.intensity = wheel.getIntensity();
        }
    }
}
