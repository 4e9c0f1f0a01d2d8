package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class DateParserTest {

    @Test
    public void anUnreadableDateStillGivesADateAndRfc822IsRead() {
        assertNotNull(DateParser.parse("sometime last spring"));
        assertEquals(1136214245000L, DateParser.parse("Mon, 02 Jan 2006 15:04:05 +0000").getTime());
    }
}
