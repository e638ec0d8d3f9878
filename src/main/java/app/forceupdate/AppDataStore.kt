package app.forceupdate

import app.result.Result

/**
 * Source of the minimum app version published by the app-data server.
 */
interface AppDataStore {
    suspend fun getMinApplicationVersion(): Result<String>
}
