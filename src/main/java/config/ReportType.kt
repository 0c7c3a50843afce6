/*
 * Maps each report type to a fixed integer code from 1 to 3.
 */
package config

/**
 * 上报类型。
 */
enum class ReportType(val code: Int) {
    TIMING(1),
    REALTIME(2),
    HASH(3)
}
