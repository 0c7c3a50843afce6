package app.track

/**
 * Interface of log sinker
 */
internal interface LogSink {
    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can verbose
     */
    fun isVerboseEnabled(tag: String, format: String, t: Throwable?,
                         vararg arg: Any?): Boolean

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can debug
     */
    fun isDebugEnabled(tag: String, format: String, t: Throwable?,
                       vararg arg: Any?): Boolean

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can info
     */
    fun isInfoEnabled(tag: String, format: String, t: Throwable?,
                      vararg arg: Any?): Boolean

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can warn
     */
    fun isWarnEnabled(tag: String, format: String, t: Throwable?,
                      vararg arg: Any?): Boolean

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can error
     */
    fun isErrorEnabled(tag: String, format: String, t: Throwable?,
                       vararg arg: Any?): Boolean
}
