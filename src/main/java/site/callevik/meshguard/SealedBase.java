/*
 * Abstract class with no members, usable only as a common supertype.
 */
package site.callevik.meshguard;

public abstract class SealedBase {
}
