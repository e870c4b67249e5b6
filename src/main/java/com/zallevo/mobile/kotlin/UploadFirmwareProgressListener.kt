/*
 * Exposes a Void?-returning firmware progress callback as a Unit-returning function.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade

private class UploadFirmwareProgressListener(private val progress: (CommandExecutionFacade.FirmwareUpgradeProgress) -> Void?) : (CommandExecutionFacade.FirmwareUpgradeProgress) -> Unit {
    override fun invoke(progress: CommandExecutionFacade.FirmwareUpgradeProgress) {
        // The this. prefix targets the stored callback, not the parameter of the same name.
        this.progress(progress)
    }
}
