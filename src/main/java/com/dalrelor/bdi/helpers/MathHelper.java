/*
 * Converts between edge length, wall thickness and SDR, their ratio, returning 0 instead of
 * dividing by a non-positive value; 110 and 10 give 11.
 */
package com.dalrelor.bdi.helpers;

public class MathHelper
{
    public static double calculateSDR(double edgeLength, double wallThickness)
    {
        return wallThickness > 0 ? edgeLength / wallThickness : 0.;
    }

    public static double calculateWallThickness(double edgeLength, double sdr)
    {
        return sdr > 0 ? edgeLength / sdr : 0.;
    }
}
