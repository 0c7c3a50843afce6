/*
 * Keeps a single random UUID session ID, created lazily and regenerable on demand.
 */
package app.identity

import app.track.LogContext
import java.util.UUID

/**
 * 会话ID工具类
 */
object ConfigHelper {
    private var sessionId: String? = null

    fun getSessionId(): String {
        // The lambda is invoked immediately, so the first call generates and stores the ID.
        return sessionId ?: {
            UUID.randomUUID().toString().also {
                sessionId = it
            }
        }()
    }

    /**
     * 重新生成sessionId
     */
    fun resetSessionId() {
        LogContext.logger().debug("SessionIdHelper", "updateSessionId")
        sessionId = UUID.randomUUID().toString()
    }
}
