/*
 * Two singleton codecs, where StandardCallCodec serialises method calls and reply envelopes
 * through android.os.Parcel. Decoding copies a buffer into a fresh parcel, and encoding wraps the
 * marshalled bytes of a filled one. In both paths the parcel is recycled in finally, even on
 * failure.
 */
package messaging

import android.os.Parcel
import calls.MethodInvocation
import java.nio.ByteBuffer

class JsonCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = JsonCodec()
    }
}

/**
 * Binary codec on Parcel: a call is the method name then its arguments; an envelope is 0 then the
 * result, or 1 then the code, the message and the details.
 */
class StandardCallCodec private constructor() {
    fun decodeMethodCall(message: ByteBuffer): MethodInvocation {
        // Reading consumes message, leaving its position at its limit.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // reading.
            parcel.setDataPosition(0)
            return MethodInvocation(parcel.readString()!!, parcel.readValue(javaClass.classLoader))
        } finally {
            parcel.recycle()
        }
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode {
        writeInt(0)
        writeValue(result)
    }

    fun encodeErrorEnvelope(code: String?, message: String?, details: Any?): ByteBuffer = encode {
        writeInt(1)
        writeString(code)
        writeString(message)
        writeValue(details)
    }

    private fun encode(write: Parcel.() -> Unit): ByteBuffer {
        val parcel = Parcel.obtain()
        try {
            parcel.write()
            return ByteBuffer.wrap(parcel.marshall())
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        @JvmField
        val INSTANCE = StandardCallCodec()
    }
}
