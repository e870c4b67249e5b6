package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.DynamicCommand
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

/**
 * Executes a standard command.
 *
 * @param lock An active connection to a lock.
 * @param command The dynamic command to execute on the lock.
 * @return The command result, containing information about the execution.
 */
public suspend fun CommandExecutionFacade.executeStandardCommand(
  lock: TlcpConnection,
  command: DynamicCommand,
): CommandResult =
  suspendCoroutineWithPromise { cancellationToken ->
    executeStandardCommandAsync(lock, command, cancellationToken)
  }

/**
 * Waits for the tag lost signal.
 *
 * @param lock An active connection to a lock.
 */
public suspend fun CommandExecutionFacade.waitForTagLost(
  lock: TlcpConnection,
): Void =
  suspendCoroutineWithPromise { cancellationToken ->
    waitForTagLost(lock, cancellationToken)
  }
