/*
 * Values arrive one at a time through add. Only the count, sum, minimum and maximum are kept, and
 * toString derives the mean from them.
 */
package net.dalsalix.mc.math;

/**
 * Count, sum, minimum, maximum and mean of a series of values.
 */
public class SimpleStatistics {

    private int n;
    private long sum;
    private long min;
    private long max;

    public void add(long value) {
        // The n == 0 test lets the first value set both bounds, so a first add(5) gives min = max
        // = 5 instead of keeping the initial 0.
        if (n == 0 || value < min) {
            min = value;
        }
        if (n == 0 || value > max) {
            max = value;
        }
        n++;
        sum += value;
    }

    public int getN() {
        return n;
    }

    public long getSum() {
        return sum;
    }

    @Override
    public String toString() {
        if (n == 0) {
            return "n=0";
        }
        // Float division: a sum of 7 over n = 2 gives a mean of 3.5.
        return "n=" + n + ", min=" + min + ", max=" + max + ", mean=" + ((float) sum / n) + ", sum=" + sum;
    }
}
