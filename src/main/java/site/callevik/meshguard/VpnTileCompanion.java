/*
 * Empty class; VpnTileService exposes one static instance of it.
 */
package site.callevik.meshguard;

public final class VpnTileCompanion {

}
