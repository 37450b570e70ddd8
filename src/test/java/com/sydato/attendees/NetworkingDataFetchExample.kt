package com.sydato.attendees

import android.os.Looper
import com.google.gson.Gson
import com.sydato.attendees.util.ConnectionUserFactory
import com.sydato.models.Attendee
import com.sydato.persistence.BaseSessionState
import com.sydato.persistence.guideset.guide.Guide
import com.sydato.persistence.util.GlobalsUtil
import com.sydato.rest.rest.RetrofitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host app's part: points the REST API at -Dapi.url, signs in with -Dtoken and -DuserId
 * (signed out without a token), runs the task for the guide -DguideId of product -Dproduct, forced
 * with -Dforce=true, and prints what its Listener gets. Plain `mvn test` skips it; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkingDataFetchExample {
    @Test
    fun fetch() {
        RetrofitProvider.baseUrl = System.getProperty("api.url", "http://localhost:8000/")
        val token = System.getProperty("token")
        BaseSessionState.getInstance().data = token
        GlobalsUtil.CURRENT_USER = if (token.isNullOrEmpty()) null
            else Gson().fromJson("""{"id":"${System.getProperty("userId")}"}""", Attendee::class.java)
        val guide = Guide(System.getProperty("guideId", "7").toLong(), System.getProperty("product", "demo.expo"))
        val listener = object : AsyncTaskNetworkingDataFetch.Listener {
            override fun onAllNetworkingDataFetched(result: AsyncTaskNetworkingDataFetch.NetworkingDataFetchResult?) {
                val connectionUserFactory = ConnectionUserFactory()
                val show = { user: Attendee? -> "${user?.name} (${user?.connectionStatus})" }
                println("Attendees:")
                result!!.attendees.forEach { println("  ${show(it)}") }
                println("Connections:")
                result.connections.forEach { println("  ${it.id} with ${show(connectionUserFactory.getConnectionUser(it))} via ${it.connectionGuide?.name}") }
                println("Invitations:")
                result.invitations.forEach { println("  ${it.id} from ${show(it.inviter)} to ${show(it.invitee)}") }
                println("Suggested connections:")
                result.suggestedConnections.forEach { println("  ${show(it.user)}") }
            }
        }
        AsyncTaskNetworkingDataFetch(RuntimeEnvironment.getApplication(), System.getProperty("force").toBoolean(), guide, listener)
            .execute().get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
