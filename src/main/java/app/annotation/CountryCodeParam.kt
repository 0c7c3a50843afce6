/*
 * Runtime-visible marker for a function parameter that holds a country code, named by fieldName.
 */
package app.annotation

@MustBeDocumented
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CountryCodeParam(val fieldName: String = "countryCode")
