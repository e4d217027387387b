package com.cynevan.selfregistrationvms;

import android.text.InputFilter;
import android.text.Spanned;

// use this to restrict textInput to numeric ranges

public class InputFilterMinMax implements InputFilter {

    private double min, max;

    InputFilterMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Tests the existing text with the new input appended to its end; null accepts and "" rejects.
     * With range 1 to 100, "10" plus "5" gives 105, which is rejected.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            double input = Double.parseDouble(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        }
        catch (NumberFormatException nfe) {
        }
        return "";
    }

    private boolean isInRange(double a, double b, double c) {
        // The bounds may be given in either order, and both are inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
