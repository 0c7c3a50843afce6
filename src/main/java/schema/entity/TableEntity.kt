package schema.entity

/**
 * 用于指定表
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TableEntity(val addedVersion: Int = 1, val indices: Array<IndexColumns> = [], val tableName: String = "")
