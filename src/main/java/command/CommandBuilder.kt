package command

import com.tencent.mtt.hippy.common.HippyMap
import org.json.JSONObject

/** A command for the TV's command port, carried as one JSON object. */
class CommandBuilder private constructor(val name: String) {
    private val json = JSONObject()

    /** A [HippyMap] value is carried as a nested object. */
    fun put(key: String, value: Any?): CommandBuilder {
        json.put(key, if (value is HippyMap) toJson(value) else value)
        return this
    }

    fun toJson(): JSONObject = json

    private fun toJson(map: HippyMap): JSONObject {
        val out = JSONObject()
        for (key in map.keySet()) {
            val v = map.get(key)
            out.put(key, if (v is HippyMap) toJson(v) else v)
        }
        return out
    }

    companion object {
        @JvmStatic
        fun of(name: String): CommandBuilder = CommandBuilder(name)
    }
}
