/*
 * Defines access to local, client and public IDs, where the public ID may be initialized lazily.
 */
package app.identity

import app.track.model.StdId

/**
 * ID来源
 */
interface IdSource {
    fun getLocalId(): String

    fun getClientId(): String

    /**
     * 公有化的ID
     */
    fun getStdId(): StdId?

    /**
     * 获取公有化的ID，尚未获取时先初始化
     */
    fun resolveStdId(): StdId?
}
