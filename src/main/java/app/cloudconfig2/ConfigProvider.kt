package app.cloudconfig2

/**
 * 相关结果回调
 */
interface ConfigProvider<in Out> {

    /**  执行成功结果回调 */
    fun onResult(result: Out)

    /**  执行失败结果回调 */
    fun onFailure(throwable: Throwable)
}
