package com.vivo.push.whitelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PackageWhitelistTest {
    @Test
    public void whitelistStartsEmptyAndHandsOutCopies() {
        PackageWhitelist whitelist = PackageWhitelist.getInstance();
        assertSame(whitelist, PackageWhitelist.getInstance());
        assertFalse(whitelist.hasPackages());
        whitelist.getPackages().add("x");
        assertTrue(whitelist.getPackages().isEmpty());
    }
}
