package app.forceupdate

import app.net.ServiceFactory
import app.result.Result
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.HttpException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

class RetrofitAppDataStore : AppDataStore {
    private val api: AppDataService
    private val appId = "bamboo_paper"

    init {
        val client = OkHttpClient().newBuilder()
            .apply {
                c(30, TimeUnit.SECONDS)
                b(10, TimeUnit.SECONDS)
            }
            .build()

        api = ServiceFactory.buildService("https://cloud.example/", "app-data/", client, AppDataService::class.java)
    }

    override suspend fun getMinApplicationVersion(): Result<String> {
        return try {
            val fetchedJson = api.fetchAppVersions()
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
