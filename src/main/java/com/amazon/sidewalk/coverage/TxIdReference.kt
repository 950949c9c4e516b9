/*
 * Wraps the executor's getTxId as a suspend function value that fetches on each call.
 */
package com.amazon.sidewalk.coverage

internal class TxIdReference(private val executor: CoverageTestExecutor) : suspend () -> String {
    override suspend operator fun invoke() = executor.getTxId()
}
