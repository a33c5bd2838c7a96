/*
 * Checks that validateAccessToken accepts tokens beginning with "pk." or "sk." in any letter case,
 * and throws InvalidAccessTokenException for null, empty, dotless, other-prefix and space-led
 * tokens.
 */
package com.mapbox.mapboxsdk;

import com.mapbox.mapboxsdk.exceptions.InvalidAccessTokenException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MapboxAccountTest {
    @Test
    public void tokensNeedPkOrSkPrefix() {
        for (String ok : new String[]{"pk.abc", "sk.abc", "PK.abc", "Sk.x"}) {
            MapboxAccount.validateAccessToken(ok);
        }
        for (String bad : new String[]{null, "", "pkabc", "tk.abc", " pk.abc"}) {
            try {
                MapboxAccount.validateAccessToken(bad);
                fail("accepted " + bad);
            } catch (InvalidAccessTokenException expected) {
            }
        }
    }
}
