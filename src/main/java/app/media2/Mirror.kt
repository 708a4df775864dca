package app.media2

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import com.talterio.toolkit.utils.Utils
import com.tencent.mtt.hippy.modules.Promise
import dradelor.bridge.PromiseBuilder
import ipc.BinderCallException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal val appLaunchTag = TaskQueue("app-launch")
val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * The receiver is ignored; any object yields the application context.
 */
fun Any.appContext(): Context = Utils.getApp()

/**
 * A missing key gives defaultValue. A Number is true when its intValue is nonzero, so 0.5
 * reads as false. A String goes through toBooleanStrictOrNull first and then an integer parse, so
 * "2" is true and "0" is false. Anything else, and any other type, gives defaultValue.
 */
fun Bundle.getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean {
    if (!containsKey(key)) {
        return defaultValue
    }
    return when (val value = get(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.toBooleanStrictOrNull() ?: value.toIntOrNull()?.let { it != 0 } ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Narrowing follows Java casts. A Long keeps its low 32 bits, so 4294967297 becomes 1. A Float
 * or Double truncates toward zero (2.9 becomes 2) and saturates (1e10 becomes 2147483647), and
 * NaN becomes 0.
 */
fun Bundle.getIntOrDefault(key: String, defaultValue: Int): Int {
    if (!containsKey(key)) {
        return defaultValue
    }
    return when (val value = get(key)) {
        is Int -> value
        is Long -> value.toInt()
        is Float -> value.toInt()
        is Double -> value.toInt()
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Zero, negative, missing and unreadable values all fall back to defaultValue, and the default
 * itself is returned unchecked.
 */
fun Bundle.getPositiveIntOrDefault(key: String, defaultValue: Int): Int {
    val value = getIntOrDefault(key, defaultValue)
    return if (value <= 0) defaultValue else value
}

/**
 * flags 0 is an ordinary two-way call; the default request writes nothing after the interface
 * token.
 */
fun <T> IBinder.transactWith(
    code: Int,
    flags: Int = 0,
    request: (Parcel) -> Unit = { emptyRequest(it) },
    response: (Parcel) -> T,
): T = ParcelPool().use { pool -> doTransact(request, this, code, flags, response, pool) }

fun emptyRequest(it: Parcel) = Unit

fun <T> doTransact(request: (Parcel) -> Unit, iBinder: IBinder, code: Int, flags: Int, response: (Parcel) -> T, pool: ParcelPool): T {
    val data = pool.obtainParcel()
    // The token is written before the request payload, the order in which Binder's
    // enforceInterface reads it.
    data.writeInterfaceToken("MirrorServiceBinder")
    request(data)
    val reply = pool.obtainParcel()
    // false means the remote did not handle this code, and the reply is then not read.
    if (!iBinder.transact(code, data, reply, flags)) {
        throw BinderCallException(-1, "opt not handled: $code")
    }
    return response(reply)
}

fun Promise.wrapPromise(): PromiseBuilder = PromiseBuilder.wrapper(this)
