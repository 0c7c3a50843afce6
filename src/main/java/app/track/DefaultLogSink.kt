package app.track

/*********************** Log sinker of empty implementation ***********************/
internal class DefaultLogSink : LogSink {

    /**
     * Holds one shared instance; it needs no state, because enabled is never changed from false.
     */
    companion object LogSinkHolder {

        private val instance: DefaultLogSink = DefaultLogSink()

        fun getInstance(): DefaultLogSink {
            return instance
        }
    }

    /**
     * Every level check returns this flag, so this sink reports all levels as disabled.
     */
    private var enabled: Boolean = false

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can verbose
     */
    override fun isVerboseEnabled(tag: String, format: String, t: Throwable?,
                                  vararg arg: Any?): Boolean {
        // The arguments are ignored; the result depends only on enabled.
        return enabled
    }

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can debug
     */
    override fun isDebugEnabled(tag: String, format: String, t: Throwable?,
                                vararg arg: Any?): Boolean {
        return enabled
    }

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can info
     */
    override fun isInfoEnabled(tag: String, format: String, t: Throwable?,
                               vararg arg: Any?): Boolean {
        return enabled
    }

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can warn
     */
    override fun isWarnEnabled(tag: String, format: String, t: Throwable?,
                               vararg arg: Any?): Boolean {
        return enabled
    }

    /**
     * @param tag    Label specified by caller
     * @param format Str format specified by caller
     * @param t      Throwable caught by caller
     * @param arg    A list of parameters
     * @return Indicates whether can error
     */
    override fun isErrorEnabled(tag: String, format: String, t: Throwable?,
                                vararg arg: Any?): Boolean {
        return enabled
    }
}
