/*
 * Enumerates the units a metric can carry; getName returns the constant's own spelling,
 * underscores included (for example Count_Second), which the formatter writes as the unit.
 */
package com.amazon.mls.performance.pmet;

public enum MetricUnit {

    None, Microseconds, Milliseconds, Seconds, Count, Count_Second, Percent, Bits, Bits_Second,
    Kilobits, Kilobits_Second, Megabits, Megabits_Second, Gigabits, Gigabits_Second, Terabits,
    Terabits_Second, Bytes, Bytes_Second, Kilobytes, Kilobytes_Second, Megabytes,
    Megabytes_Second, Gigabytes, Gigabytes_Second, Terabytes, Terabytes_Second;

    public String getName() {
        return this.toString();
    }

}
