package uk.co.elririx.cphelpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

// ActivityLogin's confirmation text joins the welder's name, group, subgroup, supervisor and
// company with a " \u25B8 " between them.
public class StringHelperTest {

    private static final String SEP = " \u25B8 ";

    @Test
    public void putsTheSeparatorOnlyBetweenItems() {
        assertEquals("Jo" + SEP + "North" + SEP + "Acme",
                StringHelper.concatStringsWSep(Arrays.asList("Jo", "North", "Acme"), SEP));
        assertEquals("Jo", StringHelper.concatStringsWSep(Arrays.asList("Jo"), SEP));
        assertEquals("", StringHelper.concatStringsWSep(new ArrayList<String>(), SEP));
    }
}
