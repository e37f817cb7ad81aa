package site.callevik.meshguard

/** An admitted request; [done] is set once its operation started. */
class NativeCommandEntry(val request: NativeCommandRequest) {
    /**
     * False until the operation starts; nothing here sets it back.
     */
    var done = false
}
