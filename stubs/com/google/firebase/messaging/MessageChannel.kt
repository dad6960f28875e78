// Stand-in for a message channel class of the Flutter embedding: it keeps what it is given.
package com.google.firebase.messaging

import messaging.JsonCodec
import queues.TaskQueue
import runtime.DartRunner

/**
 * This only stores its arguments, while Flutter's channels also send messages and take handlers.
 */
class MessageChannel(val messenger: DartRunner, val name: String, val codec: JsonCodec, val taskQueue: TaskQueue?)
