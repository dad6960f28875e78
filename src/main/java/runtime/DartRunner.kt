package runtime

import app.bridge.TaggedHolder
import engine.MessageDispatcher
import messaging.MessageBus

/** The messenger that channels are handed; it passes everything to the engine's dispatcher. */
class DartRunner(dispatcher: MessageDispatcher) : MessageBus by TaggedHolder(dispatcher, TaggedHolder.DEFAULT_TAG)
