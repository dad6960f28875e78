// Stand-in for the Flutter engine's messenger: no Dart side runs here, so messages go to the handlers set in this process.
package engine

import messaging.MessageHandler
import messaging.QueueOptions
import messaging.ReplyCallback
import queues.TaskQueue
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.Executors

class MessageDispatcher {
    private val handlers = Collections.synchronizedMap(HashMap<String?, Pair<MessageHandler, TaskQueue?>>())

    fun setMessageHandler(channel: String?, handler: MessageHandler?, taskQueue: TaskQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler to taskQueue
    }

    fun sendMessage(channel: String?, message: ByteBuffer?, callback: ReplyCallback?) {
        val entry = handlers[channel]
        if (entry == null) {
            callback?.reply(null)
            return
        }
        val (handler, taskQueue) = entry
        val delivery = Runnable { handler.onMessage(message) { callback?.reply(it) } }
        taskQueue?.executor?.execute(delivery) ?: delivery.run()
    }

    /**
     * The options are ignored, so this is always one serial thread, while Flutter can make a
     * concurrent queue when the options ask for one.
     */
    fun makeBackgroundTaskQueue(options: QueueOptions?): TaskQueue = TaskQueue(Executors.newSingleThreadExecutor())
}
