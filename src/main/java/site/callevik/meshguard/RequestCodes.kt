package site.callevik.meshguard

// Activity request codes must fit in 16 bits; once the shared counter passes that, none is left.
fun nextRequestCode(): Int? = RequestIdGenerator.nextId.getAndIncrement().takeIf { it in 0..0xFFFF }

// Codes are not reused, so a released code needs no bookkeeping.
fun releaseRequestCode() {}
