package app.track

/**
 * Returns whether [str], with all whitespace removed, matches the blank pattern.
 */
fun isBlankString(str: String?): Boolean {
    // Null counts as not blank.
    if (str == null) {
        return false
    }

    val matcher = NetPatterns.blankPattern()
            .matcher(str.replace("\\s".toRegex(), ""))
    return matcher.matches()
}

fun isValidIpAddress(ipAddress: String?): Boolean {
    // Null is rejected before the pattern is applied.
    if (ipAddress == null) {
        return false
    }

    val matcher = NetPatterns.ipPattern().matcher(ipAddress)
    return matcher.matches()
}

/**
 * Parses a dotted IPv4 text into four bytes; the last part may span the remaining octets.
 */
fun ipv4ToBytes(src: String): ByteArray? {
    val bytes = ByteArray(4)
    val len = src.length
    if (len == 0 || len > 15) {
        return null
    }

    var i = 0
    var currentOctet = 0L
    var octets = 0
    while (i < len) {
        val c = src[i]
        if (c == '.') {
            // If there are more than four octets return null
            // Any octet is > 255 or empty return null
            if (i == 0 || src[i - 1] == '.' || currentOctet < 0 || currentOctet > 255 || octets == 3) {
                return null
            }
            bytes[octets++] = (currentOctet and 0xff).toByte()
            currentOctet = 0
        } else {
            val digit = Character.digit(c, 10)
            if (digit < 0) {
                return null
            }
            // Held in a Long so the accumulated value cannot overflow; the length limit caps it at
            // 15 digits.
            currentOctet = currentOctet * 10 + digit
        }
        i++
    }

    // The trailing value must be present and fit into the octets still left
    if (src[len - 1] == '.' || currentOctet < 0 || currentOctet >= 1L shl (4 - octets) * 8) {
        return null
    }
    // A value with no dots fills all four bytes. After one or two dots, the trailing value fills
    // the remaining low-order bytes, big-endian.
    when (octets) {
        0 -> {
            bytes[0] = (currentOctet shr 24 and 0xff).toByte()
            bytes[1] = (currentOctet shr 16 and 0xff).toByte()
            bytes[2] = (currentOctet shr 8 and 0xff).toByte()
            bytes[3] = (currentOctet shr 0 and 0xff).toByte()
        }
        1 -> {
            bytes[1] = (currentOctet shr 16 and 0xff).toByte()
            bytes[2] = (currentOctet shr 8 and 0xff).toByte()
            bytes[3] = (currentOctet shr 0 and 0xff).toByte()
        }
        2 -> {
            bytes[2] = (currentOctet shr 8 and 0xff).toByte()
            bytes[3] = (currentOctet shr 0 and 0xff).toByte()
        }
        3 -> bytes[3] = (currentOctet shr 0 and 0xff).toByte()
    }
    return bytes
}
