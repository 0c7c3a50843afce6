/*
 * Declares the two build types, release and test.
 */
package config

/** 构建类型 */
enum class BuildType {
    RELEASE, TEST
}
