/*
 * Turns a CoreEntity row, whose values are strings in columns data1 to data19, into the type a
 * caller asked for, and rewrites query maps into those same column names. The factory builds a
 * converter only when the input type is exactly CoreEntity. For String and the primitive numeric
 * and boolean types, convert parses data1 alone. For any other type it instantiates the class by
 * reflection and fills each field marked with EntityField from the column that the field's index
 * names. convertQuery uses the same indexes in the other direction, so a field's name in a query
 * becomes its dataN column.
 */
package app.cloud.observable

import adapter.Converter
import adapter.QueryConverter
import app.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import params.EntityField
import util.ConverterLogger
import java.lang.annotation.Annotation
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

class EntityConverter<T> internal constructor(
    private val type: Type,
    private val annotations: Array<Annotation>,
    private val retrofit: CloudConfigCtrl
) : Converter<CoreEntity, T>, QueryConverter {

    companion object {

        @JvmStatic
        val defaultFactory: Converter.DefaultFactory = object : Converter.DefaultFactory() {}

        @JvmStatic
        val factory: Converter.Factory = object : Converter.Factory() {

            override fun <In, Out> create(
                retrofit: CloudConfigCtrl,
                inType: Type,
                outType: Type
            ): Converter<In, Out>? {
                // An empty annotation array is passed, so the converter never sees the method's
                // annotations; every other input type falls back to the base factory.
                return if (inType == CoreEntity::class.java) {
                    EntityConverter<Out>(outType, arrayOf(), retrofit) as Converter<In, Out>
                } else super.create(
                    retrofit, inType, outType
                )
            }
        }
    }

    // Returns null for field types that cannot be parsed from text
    private fun parseValue(value: String, fieldType: Type): Any? {
        // Matches only primitive classes, so a field declared with a boxed type such as
        // java.lang.Integer gets null and is left unset. toBoolean gives true only for "true" in
        // any letter case and false for everything else, so boolean fields are always written.
        return when (fieldType) {
            String::class.java -> value
            Short::class.javaPrimitiveType -> value.toShortOrNull()
            Int::class.javaPrimitiveType -> value.toIntOrNull()
            Long::class.javaPrimitiveType -> value.toLongOrNull()
            Float::class.javaPrimitiveType -> value.toFloatOrNull()
            Double::class.javaPrimitiveType -> value.toDoubleOrNull()
            Boolean::class.javaPrimitiveType -> value.toBoolean()
            else -> null
        }
    }

    private fun convertToEntity(value: CoreEntity): T? {
        try {
            // The cast and newInstance both throw for a parameterized type or for a class without
            // an accessible no-arg constructor; the catch below logs that, and the method returns
            // null.
            val clazz: Class<*> = type as Class<*>
            val entity = clazz.newInstance()
            entity?.let {
                var fieldValue: Any?
                for (field in clazz.declaredFields) {
                    field.getAnnotation(EntityField::class.java)?.let {
                        // Example: an int field marked with index 3 and data3 = "42" is set to 42.
                        // If data3 = "x", it parses to null and the field keeps its constructed
                        // value; the same happens to a field whose index is outside 1..19.
                        fieldValue = when (it.index) {
                            1 -> parseValue(value.data1, field.type)
                            2 -> parseValue(value.data2, field.type)
                            3 -> parseValue(value.data3, field.type)
                            4 -> parseValue(value.data4, field.type)
                            5 -> parseValue(value.data5, field.type)
                            6 -> parseValue(value.data6, field.type)
                            7 -> parseValue(value.data7, field.type)
                            8 -> parseValue(value.data8, field.type)
                            9 -> parseValue(value.data9, field.type)
                            10 -> parseValue(value.data10, field.type)
                            11 -> parseValue(value.data11, field.type)
                            12 -> parseValue(value.data12, field.type)
                            13 -> parseValue(value.data13, field.type)
                            14 -> parseValue(value.data14, field.type)
                            15 -> parseValue(value.data15, field.type)
                            16 -> parseValue(value.data16, field.type)
                            17 -> parseValue(value.data17, field.type)
                            18 -> parseValue(value.data18, field.type)
                            19 -> parseValue(value.data19, field.type)
                            else -> null
                        }

                        if (fieldValue != null) {
                            // Lets private fields be written by reflection.
                            field.isAccessible = true
                            field.set(entity, fieldValue)
                        }
                    }
                }
                return entity as T
            }
        } catch (e: Exception) {
            ConverterLogger.logError("EntityConverterImpl", e.message ?: "convertToObjError", e)
        }
        return null
    }

    override fun convert(value: CoreEntity): T? {

        return when (type) {
            // Scalar targets read only data1, and a numeric parse that fails, such as "abc" for
            // Int, returns null rather than throwing.
            String::class.java -> value.data1 as T
            Short::class.javaPrimitiveType -> value.data1.toShortOrNull() as T
            Int::class.javaPrimitiveType -> value.data1.toIntOrNull() as T
            Long::class.javaPrimitiveType -> value.data1.toLongOrNull() as T
            Float::class.javaPrimitiveType -> value.data1.toFloatOrNull() as T
            Double::class.javaPrimitiveType -> value.data1.toDoubleOrNull() as T
            Boolean::class.javaPrimitiveType -> value.data1.toBoolean() as T
            else -> {
                convertToEntity(value)
            }
        }

    }

    // Maps query keys named after entity fields to their "dataN" columns
    override fun convertQuery(value: Map<String, String>): Map<String, String> {
        try {
            // Object is not assignable from primitive classes, so for int, long and the other
            // primitives the map is returned unchanged, as it is for String. A type that is not a
            // Class, such as a parameterized one, throws on the cast; the error is logged and the
            // map is also returned unchanged.
            if (Any::class.java.isAssignableFrom(type as Class<*>)
                && type != String::class.java
            ) {
                val indexedQueryMap = ConcurrentHashMap<String, String>()
                val fields = type.declaredFields
                // Keys that name no declared field are dropped, and so are fields without
                // EntityField. For example, {count=5, other=1} with count at index 3 becomes
                // {data3=5}.
                val filteredFields = fields
                    .filter { value.containsKey(it.name) }
                filteredFields.forEach {
                    val field = it
                    val entityField = field.getAnnotation(EntityField::class.java)
                    entityField?.let {
                        indexedQueryMap["data${it.index}"] = "${value[field.name]}"
                    }
                }
                return indexedQueryMap
            }
        } catch (e: Exception) {
            ConverterLogger.logError("EntityConverterImpl", e.message ?: "convertQueryError", e)
        }
        return value

    }
}
