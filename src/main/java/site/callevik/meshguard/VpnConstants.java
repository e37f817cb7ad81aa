/*
 * Final class with no fields or methods.
 */
package site.callevik.meshguard;

public final class VpnConstants {
}
