/*
 * Fetches credit card data from a per-call absolute URL through Retrofit and combines it with the
 * session ID and edit link into a single emission. The HTTP call runs synchronously on whichever
 * thread subscribes.
 */
package com.renmedex.networking.services

import com.renmedex.networking.model.CreditCardData
import com.renmedex.networking.model.CreditCardFullData
import io.reactivex.Observable
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

@Singleton
class CreditCardDataRepo @Inject constructor(
    private val retrofit: Retrofit
) {

    /**
     * The Retrofit proxy is created on first use and reused afterwards.
     */
    val api: CreditCardApi by lazy { retrofit.create(CreditCardApi::class.java) }

    fun load(sessionID: String, dataUrl: String?, editLink: String): Observable<CreditCardFullData> =
        Observable.create { emitter ->
            // Without a data URL, emit the session without any credit card data.
            if (dataUrl == null) {
                emitter.onNext(CreditCardFullData(sessionID, null, ""))
            } else {
                // execute() blocks, and any exception it throws is caught by Observable.create and
                // delivered as onError.
                val response = api.getCardData(dataUrl).execute()
                if (response.isSuccessful) {
                    emitter.onNext(CreditCardFullData(sessionID, response.body()!!, editLink))
                } else {
                    emitter.onError(Throwable("Failed to load creditcard data"))
                }
            }
        }

    interface CreditCardApi {

        @GET
        fun getCardData(@Url url: String): Call<CreditCardData>
    }
}
