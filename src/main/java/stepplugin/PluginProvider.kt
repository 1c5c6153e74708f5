package stepplugin

/**
 * What CalnoVoMethodHandler takes from its plug-in.
 */
interface PluginProvider {
    fun getStepManager(): StepManager
    fun getPermissionManager(): PermissionManager
}
