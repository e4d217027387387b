package com.cynevan.selfregistrationvms;

/**
 * One thermometer reading. The unit follows the thermometer's setC/setF commands: 0 is Celsius,
 * any other value Fahrenheit.
 */
public class TemperatureResult {

    private final double value;
    private final int unit;

    TemperatureResult(String value, int unit) {
        this.value = Double.parseDouble(value);
        this.unit = unit;
    }

    /**
     * The reading in degrees Celsius, rounded to two decimals.
     */
    double getTemp4C() {
        double celsius = unit == 0 ? value : (value - 32) * 5 / 9;
        return Math.round(celsius * 100) / 100.0;
    }
}
