/*
 * Generic contracts to notify a listener, reset, and send a parcelable to a client.
 */
package remote

interface ListenerNotifier<L> {
    fun notifyListener(callback: L)

    fun onReset()
}

interface RemoteCall<A, T> {
    fun sendParcel(client: A, parcelable: T)
}

class CallToken
