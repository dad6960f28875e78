/*
 * Binds a named channel on the messenger to a method-call handler. Incoming bytes are decoded by
 * the StandardCallCodec into a MethodInvocation and handed to the handler. The answer given to the
 * handler's CallResult is encoded back into that message's reply. The task queue is passed through
 * to the messenger with each registration.
 */
package calls

import callresults.CallResult
import messaging.CallHandler
import messaging.MessageHandler
import messaging.StandardCallCodec
import queues.TaskQueue
import runtime.DartRunner

class MethodInvocation(val method: String, val arguments: Any?)

class CallChannel(
    private val messenger: DartRunner,
    private val name: String,
    private val codec: StandardCallCodec,
    private val taskQueue: TaskQueue?
) {
    /**
     * Each message on the channel is decoded into a call for the handler, and its answer is
     * encoded as the reply: notImplemented replies null. A null handler removes the current one.
     */
    fun setCallHandler(handler: CallHandler?) {
        val messageHandler = handler?.let {
            // The message!! below means a null message fails with NullPointerException before the
            // handler is reached.
            MessageHandler { message, reply ->
                it.onMethodCall(codec.decodeMethodCall(message!!), object : CallResult {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

                    override fun error(code: String?, message: String?, details: Any?) =
                        reply.reply(codec.encodeErrorEnvelope(code, message, details))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        }
        messenger.setMessageHandler(name, messageHandler, taskQueue)
    }
}
