package com.syvavia.App;

/**
 * Marks the screens that Eko.checkSecurity opens (PIN check, forced upgrade, suspension), so it
 * does not open them again over themselves.
 */
public interface SecurityActivity {
}
