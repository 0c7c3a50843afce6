package schema.entity

/**
 * 一个表索引所包含的列，仅用于 TableEntity 的 indices
 */
@Target()
@Retention(AnnotationRetention.BINARY)
annotation class IndexColumns(vararg val value: String)
