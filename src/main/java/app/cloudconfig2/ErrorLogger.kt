/*
 * Declares one callback receiving an error code with its throwable.
 */
package app.cloudconfig2

interface ErrorLogger {

    /** 打印失败日志操作 */
    fun logError(errorCode: String, throwable: Throwable)
}
