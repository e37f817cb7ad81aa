package site.callevik.meshguard

/** The plugin and the service name the probe binding differently; all names are one type. */
typealias ProbeConfig = NativeProbeConfigBinding
/**
 * One type, so bindings pass between plugin and service without conversion.
 */
typealias ProbeConfigBinding = NativeProbeConfigBinding
