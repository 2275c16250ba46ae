/*
 * Adds nothing to Eko and inherits all of its startup and lifecycle behavior.
 */
package com.syvavia.App;

public class EkoDebugApp extends Eko {
}
