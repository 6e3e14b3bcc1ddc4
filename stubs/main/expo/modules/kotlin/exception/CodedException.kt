// Stand-in for expo-modules-core's CodedException: the host rejects the JavaScript promise with its code and message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
