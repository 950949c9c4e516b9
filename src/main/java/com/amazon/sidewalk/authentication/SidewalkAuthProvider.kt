/*
 * Declares a suspending token source that returns a SidewalkResult, plus two shared dispatchers.
 * Each dispatcher has its own cached thread pool, created once when the companion initializes.
 */
package com.amazon.sidewalk.authentication

import com.amazon.sidewalk.result.SidewalkResult
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

interface SidewalkAuthProvider {
    suspend fun getToken(): SidewalkResult<String>

    companion object DispatcherHolder {
        // A cached pool starts threads on demand and reuses idle ones.
        val primaryDispatcher: ExecutorCoroutineDispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()
        val secondaryDispatcher: ExecutorCoroutineDispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()
    }
}
