package app.cloudconfig2

/**
 * 获取文件路径
 */
internal interface FilePathSource {

    /** 获取文件路径 */
    fun filePath(absolutePath: String, index: Int, type: Int = 0, extra: String = ""): String
}
