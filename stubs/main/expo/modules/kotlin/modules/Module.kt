// Stand-in for expo-modules-core's module API, which builds only inside an Expo/React Native Gradle app.
// It holds just what ResidenceCardModule calls, and keeps each function's body for the host to call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    /** Given by the host before it calls any function. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val asyncFunctions: Map<String, (List<Any?>) -> Any?>)

class ModuleDefinitionBuilder {
    private var name = ""
    private val asyncFunctions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    @Suppress("UNCHECKED_CAST")
    fun <R, P0> AsyncFunction(name: String, body: (p0: P0) -> R) {
        // The first argument is cast unchecked here, whereas Expo converts each argument to the
        // declared type and rejects when it cannot.
        asyncFunctions[name] = { args -> body(args[0] as P0) }
    }

    fun build() = ModuleDefinitionData(name, asyncFunctions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
