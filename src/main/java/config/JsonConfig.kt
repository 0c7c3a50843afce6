package config

import org.json.JSONException
import org.json.JSONObject

/**
 * JSON 辅助类：封装 JSONObject。
 */
class JsonConfig private constructor(
    private val jsonObject: JSONObject
) {
    /** 获取 int 字段值，解析失败返回 0 */
    fun getInt(name: String): Int {
        return try {
            // Absent keys, JSON null and values getInt cannot coerce, such as "abc", all yield 0.
            if (!isMissing(name)) jsonObject.getInt(name) else 0
        } catch (_: JSONException) {
            0
        }
    }

    /** 获取 String 字段值，缺失返回 null */
    fun getString(name: String): String? {
        // Non-string values come back as text, e.g. 5 as "5".
        return if (isMissing(name)) null else jsonObject.optString(name)
    }

    /** 判断字段是否缺失 */
    fun isMissing(name: String): Boolean {
        return jsonObject.isNull(name) || jsonObject.opt(name) == null
    }

    override fun toString(): String = jsonObject.toString()

    companion object Factory {
        /**
         * 创建 JsonConfig 实例。
         * @param jsonString JSON 字符串
         * @throws JSONException 如果解析失败
         */
        fun parse(jsonString: String): JsonConfig = JsonConfig(JSONObject(jsonString))
    }
}
