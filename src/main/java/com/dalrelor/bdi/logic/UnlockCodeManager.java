package com.dalrelor.bdi.logic;

import java.util.Locale;
import java.util.Random;

public class UnlockCodeManager
{
    public static int ZONE_BDI_UNLOCK_CODE = 6;
    public static int ZONE_CUSTOM_SDR_DIAMETER = 7;

    /**
     * Generates a random unlock code for a card zone: the first and last two-digit
     * groups are a random tens digit plus the zone, the middle group is random
     */
    public static int generateUnlockCode(int cardZone)
    {
        Random rng = new Random();

        int firstTwoDigits = ( rng.nextInt(8) + 1 ) * 10 + cardZone;
        int middleTwoDigits = rng.nextInt(89) + 10;
        int lastTwoDigits = ( rng.nextInt(8) + 1 ) * 10  + cardZone;

        return Integer.valueOf(String.format(Locale.getDefault(), "%d%d%d",  firstTwoDigits, middleTwoDigits, lastTwoDigits));
    }

    /**
     * Derives the private key matching a six digit unlock code
     */
    public static int generatePrivateKey(int unlockCode)
    {
        String s = String.valueOf(unlockCode);

        // get seed numbers from first two digits, second two digits and third two digits of unlockCode
        int d1 = Integer.parseInt(s.substring(0, 2));
        int d2 = Integer.parseInt(s.substring(2, 4));
        int d3 = Integer.parseInt(s.substring(4, 6));

        int firstPart = (d2*d1 & 0xff) + 100;
        return Integer.valueOf(String.format("%s%s", firstPart, (d1*d3 & 0xff) + firstPart));
    }

    private UnlockCodeManager() { }
}
