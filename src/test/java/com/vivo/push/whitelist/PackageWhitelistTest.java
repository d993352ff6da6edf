/*
 * Checks that PackageWhitelist.getInstance returns one shared instance with a non-empty package
 * list, and that getPackages hands out a list whose changes never reach the stored one.
 */
package com.vivo.push.whitelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PackageWhitelistTest {
    @Test
    public void whitelistHoldsTheTrustedPackagesAndHandsOutCopies() {
        PackageWhitelist whitelist = PackageWhitelist.getInstance();
        assertSame(whitelist, PackageWhitelist.getInstance());
        assertTrue(whitelist.hasPackages());
        assertTrue(whitelist.getPackages().contains("com.vivo.pushservice"));
        // Adding "x" to one returned list must not show up in the list from the next call.
        whitelist.getPackages().add("x");
        assertFalse(whitelist.getPackages().contains("x"));
    }
}
