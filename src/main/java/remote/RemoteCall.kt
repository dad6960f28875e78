package remote

interface ListenerNotifier<L> {
    fun onLocationResult(callback: L)

    fun onReset()
}

interface RemoteCall<A, T> {
    fun sendParcel(client: A, parcelable: T)
}

class CallToken
