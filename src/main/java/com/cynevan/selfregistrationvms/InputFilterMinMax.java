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
     * Tests the text as it reads after the edit, with the new input in place of dest's dstart to
     * dend; null accepts and "" rejects. With range 1 to 100, "10" plus "5" gives 105, which is
     * rejected. A deletion is always accepted, so the field can be cleared.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (start == end)
            return null;
        try {
            double input = Double.parseDouble(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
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
