/*
 * Passes each emitted list of log lines straight to the activity's showLog.
 */
package ip.alexe.phantomtunnel

import kotlinx.coroutines.flow.FlowCollector

internal class LogCollector(
    private val activity: MainActivity,
) : FlowCollector<List<String>> {

    override suspend fun emit(lines: List<String>) =
        activity.showLog(lines)
}
