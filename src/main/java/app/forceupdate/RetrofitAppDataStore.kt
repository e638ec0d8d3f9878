/*
 * Fetches the app-versions JSON, extracts the minimum Android version under appId and wraps each
 * outcome in a Result.
 */
package app.forceupdate

import app.net.ServiceFactory
import app.network.ServerAddress
import app.result.Result
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.HttpException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

class RetrofitAppDataStore : AppDataStore {
    // Built on first use, so that the server address setting made at start-up applies.
    private val api: AppDataService by lazy(::createApi)
    private val appId = "bamboo_paper"

    private fun createApi(): AppDataService {
        val client = OkHttpClient().newBuilder()
            .apply {
                readTimeout(30, TimeUnit.SECONDS)
                connectTimeout(10, TimeUnit.SECONDS)
            }
            .build()

        return ServiceFactory.buildService(ServerAddress.resolve("https://cloud.example/"), "app-data/", client, AppDataService::class.java)
    }

    override suspend fun getMinApplicationVersion(): Result<String> {
        return try {
            val fetchedJson = api.fetchAppVersions()
            // A missing appId object or android key yields 0.0.0, which sorts below the current
            // version, so no update is required.
            val version = JSONObject(fetchedJson).optJSONObject(appId)?.optString("android", "0.0.0") ?: "0.0.0"
            Result.Success(version)
        } catch (e: HttpException) {
            Result.Failure(e)
        } catch (e: UnknownHostException) {
            Result.UnknownHostError(e)
        } catch (e: Exception) {
            Result.ExceptionError(e)
        }
    }
}
