package app.cloudconfig2

/** 未知值 */
internal val unknownValue: String = "UNKNOWN"
