/*
 * Contracts for a byte-message bus: channels map to MessageHandlers that answer through a
 * ReplyCallback, while a CallHandler receives decoded MethodInvocations with a CallResult. A
 * handler may be bound to a TaskQueue made by makeBackgroundTaskQueue.
 */
package messaging

import calls.MethodInvocation
import callresults.CallResult
import queues.TaskQueue
import java.nio.ByteBuffer

interface MessageBus {
    fun sendMessage(channel: String?, message: ByteBuffer?, callback: ReplyCallback?)

    fun setMessageHandler(channel: String?, handler: MessageHandler?, taskQueue: TaskQueue?)

    fun sendBuffer(channel: String?, message: ByteBuffer?)

    fun setMessageHandler(channel: String?, handler: MessageHandler?)

    fun makeBackgroundTaskQueue(options: QueueOptions?): TaskQueue
}

fun interface MessageHandler {
    fun onMessage(message: ByteBuffer?, reply: ReplyCallback)
}

fun interface ReplyCallback {
    fun reply(reply: ByteBuffer?)
}

interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: CallResult)
}

class QueueOptions
