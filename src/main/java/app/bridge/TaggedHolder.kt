/*
 * Wraps one object in mObj and picks its behavior by the integer mTag, so a single class acts as
 * many different adapters: it forwards message-bus calls, listens to tasks and futures for
 * recorders, encoders and result sinks, notifies location callbacks, sends a one-way parcel,
 * answers Flutter method calls, merges store state into a cell, looks up localized strings, and
 * writes length-delimited fields into a little-endian ByteBuffer. Each constructor sets mTag and
 * the matching mObj. Most methods cast mObj to the one type they expect, so a method may only be
 * called on an instance built by the constructor that stored that type. The companion holds
 * stateless helpers for varint sizes, UTF-8 length and UTF-8 encoding, which the writer methods
 * call.
 */
package app.bridge

import activityresult.LaunchCallback
import activityresult.LaunchResult

import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import android.content.res.Configuration
import android.os.IBinder
import android.os.Parcel
import android.text.TextUtils
import android.util.Log

import binders.BinderStub

import callresults.CallResult

import calls.CallChannel
import calls.MethodInvocation

import camera.OperationCanceledError
import camera.PendingOperation
import camera.SwitchCallback
import camera.TargetUseCase

import checks.Checks

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.MessageChannel

import compat.FileDirs

import encoder.InputSlot
import encoder.MediaEncoder

import engine.MessageDispatcher

import errors.UnmatchedCaseError

import fragments.FragmentHost
import fragments.FragmentHostImpl

import futures.FutureListener
import futures.FutureUtils

import holders.ValueHolder

import io.flutter.view.p_2

import listeners.Listener

import localization.LocaleSupport

import locationapi.LocationClient

import media.ErrorThrower

import messaging.CallHandler
import messaging.JsonCodec
import messaging.MessageBus
import messaging.MessageHandler
import messaging.QueueOptions
import messaging.ReplyCallback
import messaging.StandardCallCodec

import options.MutableOptions

import parcels.ParcelPayload

import parcelutil.ParcelHelper

import plugins.HostInfo

import prompts.ResolutionPrompt

import proto.OutOfSpaceException
import proto.ProtoMessage

import queues.TaskQueue

import remote.CallToken
import remote.ListenerNotifier
import remote.RemoteCall

import replies.ResultSink
import replies.Results

import requestmodel.BuiltRequest

import requests.RequestBuilder

import restoration.RestorationState

import runtime.DartRunner
import runtime.Modules

import sentinels.Sentinels

import services.ServiceEntry

import settings.SettingsSnapshot
import settings.SettingsSource
import settings.SnapshotExtras

import stateflow.StateCell

import store.Closed
import store.Loaded
import store.ReadFailure
import store.StoreState
import store.Uninitialized

import streams.LoadingStream

import symbols.Symbol

import targets.TargetOptions

import tasks.SuccessListener
import tasks.TaskSource

import video.VideoRecorder

import vision.ClientTypes
import vision.DetectorRequest
import vision.DetectorSettings
import vision.RequestFactory

import java.io.File
import java.io.IOException
import java.nio.Buffer
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ReadOnlyBufferException
import java.util.IllegalFormatException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class TaggedHolder : ListenerNotifier<LocationCallback>, RequestFactory, LaunchCallback<Any?>, MessageBus,
    SuccessListener<Any?>, FutureListener<Any?>, RemoteCall<Any?, Any?>, CallHandler, Listener, p_2, ErrorThrower {
    /**
     * Chooses the branch taken in the constructors, onFailure, onSuccess and onMethodCall; it is
     * fixed once the constructor sets it.
     */
    @JvmField
    val mTag: Int
    /**
     * Its runtime type depends on the constructor and mTag, and casting it to any other type
     * throws ClassCastException. Tag 16 and the non-22 branch of the messenger constructor leave
     * it null.
     */
    @JvmField
    var mObj: Any? = null

    constructor(entry: ServiceEntry, token: CallToken) {
        mTag = 4
        mObj = entry
    }

    /**
     * The caller supplies both the tag and a matching object, for example a ResultSink with tag 25
     * for the task callbacks, or a LocationResult for notifyListener.
     */
    constructor(obj: Any?, tag: Int) {
        mTag = tag
        mObj = obj
    }

    constructor(name: String) {
        mTag = 2
        // Builds the prefix that logInfo puts before every message, e.g. UID: [10123]  PID: [4567]
        // followed by the name, taken from the calling process.
        mObj = "UID: [" + android.os.Process.myUid() + "]  PID: [" + android.os.Process.myPid() + "] " + name
    }

    constructor(set: Set<*>) {
        mTag = 0
        mObj = HashMap<Class<*>, Any?>()
        set.forEach {
            (mObj as HashMap<Class<*>, Any?>)[Logging::class.java] = (it as TaggedEntry).value
        }
    }

    /**
     * Tag 22 keeps a JSON message channel on the system channel name. Any other tag registers a
     * method-call handler on the mouse cursor channel and stores nothing in mObj.
     */
    constructor(messenger: DartRunner, tag: Int) {
        mTag = tag
        when(tag) {
            22 -> {
                mObj = MessageChannel(
                    messenger,
                    "flutter/system",
                    JsonCodec.INSTANCE,
                    null
                )
            }
            else -> {
                val callback = SwitchCallback(this, 18)
                CallChannel(
                    messenger,
                    "flutter/mousecursor",
                    StandardCallCodec.INSTANCE,
                    null
                ).setCallHandler(callback)
            }
        }
    }

    constructor(bool: Boolean) {
        mTag = 7
        // AtomicBoolean lets the flag be read and changed from several threads without a lock.
        mObj = AtomicBoolean(bool)
    }

    /**
     * Keeps the shared preferences and clears them when a marker file in the no-backup directory
     * is missing. After a restore the preferences return but files in that directory do not, so a
     * non-empty store at that point counts as restored state.
     */
    constructor(context: Context) {
        mTag = 29
        val sharedPrefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        mObj = sharedPrefs
        val firstCheckinFile = File(FileDirs.noBackupDir(context), "com.google.android.gms.appid-no-backup")
        if (!firstCheckinFile.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime, and only the
                // call that creates it goes on to check and clear the store.
                if (firstCheckinFile.createNewFile()) {
                    // Each access to the preferences here holds this holder's lock.
                    val empty = synchronized(this) { sharedPrefs.all.isEmpty() }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            // commit writes synchronously, so the cleared state is stored before
                            // the constructor returns.
                            sharedPrefs.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // A failure to create the marker only logs at debug level and leaves the
                // preferences as they are. The next construction checks for the file again.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    constructor(i: Int, byteArray: ByteArray) {
        mTag = 12
        // Wraps the first i bytes of the array without copying: position 0, limit i, and that
        // limit bounds writeRawByte. Little-endian order affects only multi-byte puts, not the
        // single-byte writes used here.
        val wrap = ByteBuffer.wrap(byteArray, 0, i)
        mObj = wrap
        wrap.order(ByteOrder.LITTLE_ENDIAN)
    }

    constructor(uuid: UUID, i: Int, byteArray: ByteArray) {
        mTag = 14
        this.mObj = uuid
    }

    /**
     * Tag 3 starts a state cell at Uninitialized, and tag 16 stores nothing. Any other tag builds
     * options that must name TargetUseCase as the target class and carry a target name.
     */
    constructor(tag: Int) {
        mTag = tag
        when(mTag) {
            3 -> {
                mObj = StateCell(Uninitialized.INSTANCE)
            }
            16 -> {}
            else -> {
                val created = MutableOptions.create()
                mObj = created
                // An IllegalArgumentException from retrieve is treated as the option being absent.
                val targetClass = try {
                    created.retrieve(TargetOptions.TARGET_CLASS)
                } catch (e: IllegalArgumentException) {
                    null
                }
                val cls = targetClass as Class<*>?

                if (cls != null && !(TargetUseCase::class.java.equals(cls))) {
                    throw IllegalArgumentException("Invalid target class configuration for $this: $cls")
                }
                val options = (mObj as MutableOptions)
                options.insert(TargetOptions.TARGET_CLASS, TargetUseCase::class.java)

                val optionId = try {
                    options.retrieve(TargetOptions.TARGET_NAME)
                } catch (e: IllegalArgumentException) {
                    null
                }
                // Without a name, one is made from the canonical class name, a dash and a random
                // UUID, so names built here differ from instance to instance.
                if (optionId == null) {
                    val sb = StringBuilder()
                    sb.append(TargetUseCase::class.java.getCanonicalName())
                    sb.append("-")
                    sb.append(UUID.randomUUID())
                    options.insert(TargetOptions.TARGET_NAME, sb.toString())
                }
            }
        }
    }

    /**
     * Rethrows a loader failure first, then any stored fatal error. It returns normally only when
     * both are clear.
     */
    override fun checkError() {
        (mObj as LoadingStream).let {
            it.loader.throwIfFailed()
            val error = it.fatalError
            if (error != null) throw error
        }
    }

    override fun createRequest(): BuiltRequest {
        val builder = RequestBuilder()
        // The client type is decided on every call, not cached.
        builder.clientType = (if (Modules.isThickClient()) ClientTypes.TYPE_THICK else ClientTypes.TYPE_THIN)
        val holder = ValueHolder(21, false)
        holder.value = (mObj as DetectorSettings)
        builder.options = DetectorRequest(holder)
        return BuiltRequest(builder, 0)
    }

    /**
     * The MessageBus methods forward to the wrapped MessageDispatcher. The shorter forms pass null
     * for the reply callback or the task queue.
     */
    override fun sendMessage(
        channel: String?,
        message: ByteBuffer?,
        callback: ReplyCallback?
    ) {
        (mObj as MessageDispatcher).sendMessage(channel, message, callback)
    }

    override fun onReset() {
    }

    override fun setMessageHandler(
        channel: String?,
        handler: MessageHandler?,
        taskQueue: TaskQueue?
    ) {
        (mObj as MessageDispatcher).setMessageHandler(channel, handler, taskQueue)
    }

    override fun sendBuffer(channel: String?, message: ByteBuffer?) {
        (mObj as MessageDispatcher).sendMessage(channel, message, null)
    }

    override fun setMessageHandler(channel: String?, handler: MessageHandler?) {
        (mObj as MessageDispatcher).setMessageHandler(channel, handler, null)
    }

    override fun makeBackgroundTaskQueue(options: QueueOptions?): TaskQueue {
        return (mObj as MessageDispatcher).makeBackgroundTaskQueue(options)
    }

    /**
     * Releases the operation before completing its completer with null, so a waiter on the
     * completer sees it already released.
     */
    override fun onCancel() {
        (mObj as PendingOperation).let {
            it.release()
            it.completer.set(null)
        }
    }

    /**
     * Each call builds a new snapshot from a fresh map with empty extras; snapshots are not
     * shared.
     */
    fun buildConfig(): SettingsSnapshot {
        val map = (mObj as SettingsSource).toMap()
        val extras = SnapshotExtras()
        val snapshot = SettingsSnapshot(map)
        snapshot.extras = extras
        return snapshot
    }

    /**
     * Matches the result to the last entry of the launch queue, then finds the fragment by its who
     * key. A missing launch or fragment only logs a warning, and the result is dropped.
     */
    override fun onActivityResult(obj: Any?) {
        val result = obj as LaunchResult
        val host: FragmentHost = mObj as FragmentHostImpl
        // pollLast removes the entry, so each launch record is matched to at most one result.
        val launch = host.launchQueue.pollLast()
        if (launch == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
        } else {
            val targetWho = launch.who
            val fragment = host.registry.findByWho(targetWho)
            if (fragment == null) {
                Log.w("FragmentManager", "Activity result delivered for unknown Fragment $targetWho")
            } else {
                fragment.deliverActivityResult(launch.requestCode, result.resultCode, result.data)
            }
        }
    }

    /**
     * Tag 17 ends the active recording with code 8 when no encoder error is stored and 6
     * otherwise. Tag 25 turns a cancellation into a null value and any other failure into an error
     * on the sink. Every other tag reports the failure to the MediaEncoder as an input buffer
     * error.
     */
    override fun onFailure(exception: Throwable?) {
        when(mTag) {
            17 -> {
                (mObj as VideoRecorder).let {
                    // Checks that a recording is in progress before finishing it.
                    Checks.checkState(
                        "In-progress recording shouldn't be null",
                        it.activeRecording != null
                    )
                    Logging.debug("Recorder", "Encodings end with error: $exception")
                    it.finish(if (it.encoderError == null) 8 else 6)
                }
            }
            25 -> {
                (mObj as ResultSink).let {
                    if (exception is OperationCanceledError) {
                        Results.deliverValue(null, it)
                    } else {
                        Results.deliverError(exception, it)
                    }
                }
            }
            else -> {
                (mObj as MediaEncoder).handleError(0, "Unable to acquire InputBuffer.", exception)
            }
        }
    }

    /**
     * Tag 15 starts the PendingIntent's sender for a result with request code 11012. Tag 17
     * finishes the recorder with its pending code. Tag 25 delivers an Int widened to Long, e.g. 7
     * as 7L. Any other tag treats the result as an encoder input slot and submits it.
     */
    override fun onSuccess(result: Any?) {
        when(mTag) {
            15 -> {
                val pendingIntent = result as PendingIntent?
                (mObj as ResolutionPrompt).also {
                    try {
                        // A null PendingIntent throws here and is caught below, so it is reported
                        // on the prompt's result as an ERROR like any other launch failure.
                        val intentSender: IntentSender = pendingIntent!!.intentSender
                        it.activity.startIntentSenderForResult(intentSender, 11012, null, 0, 0, 0)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        it.result.error("ERROR", exception.message, exception)
                    }
                }
            }
            17 -> {
                result as List<*>
                Logging.debug("Recorder", "Encodings end successfully.")
                (mObj as VideoRecorder).finish((mObj as VideoRecorder).pendingCode)
            }
            25 -> {
                (mObj as ResultSink).let {
                    // The result must be a non-null Int here.
                    Results.deliverValue((result as Int?)!!.toLong(), it)
                }
            }
            else -> {
                // The slot gets the encoder's current time even when the closed check below then
                // throws.
                result as InputSlot
                (mObj as MediaEncoder).apply { result.setTimestamp(timeSource.nowUs()) }
                result.apply {
                    // A slot that was already submitted or cancelled throws rather than reaching
                    // the codec a second time.
                    if (closed.get()) {
                        throw IllegalStateException("The buffer is submitted or canceled.")
                    }
                    submitted = true
                    submitToCodec()
                    // Once the slot's close future completes, a SwitchCallback built with 26
                    // around this holder runs on the encoder's executor.
                    FutureUtils.addCallback(
                        FutureUtils.nonCancelling(closeFuture),
                        SwitchCallback(this@TaggedHolder, 26),
                        (mObj as MediaEncoder).executor
                    )
                }
            }
        }
    }

    override fun notifyListener(callback: LocationCallback) {
        // The same stored LocationResult is given to every callback passed in.
        callback.onLocationResult(mObj as LocationResult)
    }

    /**
     * Writes the service's interface token, then a presence flag: 0 alone when there is no
     * payload, or 1 followed by the payload. It then sends the parcel as a one-way call to the
     * first transaction code.
     */
    override fun sendParcel(client: Any?, parcelable: Any?) {
        val locationClient = client as LocationClient
        val taskSource = parcelable as TaskSource
        val service: BinderStub = locationClient.getService()
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.descriptor)
        val parcelFlag = ParcelHelper.FLAG
        val payload = mObj as ParcelPayload?
        if (payload == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            payload.writeToParcel(parcel, 0)
        }
        try {
            // A one-way call reads no reply parcel. The task is completed
            // with null once transact returns.
            service.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            // The parcel is recycled even when transact throws. In that case the exception
            // propagates and the task is never completed.
            parcel.recycle()
        }
        taskSource.setResult(null)
    }

    /**
     * Merges newState into the cell without a lock. ReadFailure or Uninitialized is replaced
     * outright, Loaded is replaced only by a strictly higher version, and Closed is kept. Any
     * other value, including null, throws UnmatchedCaseError. Example: with Loaded version 3
     * stored, a newState at version 3 leaves it, while version 4 replaces it.
     */
    fun updateState(newState: StoreState) {
        var cell: StateCell
        var expected: Any?
        var update: Any?
        // Retry until the cell accepts the merged state.
        do {
            cell = mObj as StateCell
            // The cell stores null as Sentinels.NULL. It is mapped to null for the checks and back
            // to the sentinel for the compare-and-set.
            update = Sentinels.NULL
            // The compare-and-set below compares against the exact object read here, so any change
            // made in between fails it.
            expected = StateCell.STATE.get(cell)
            if (expected === update) {
                expected = null
            }
            var current = expected as StoreState?
            if (current !is ReadFailure && current != Uninitialized.INSTANCE) {
                if (current !is Loaded) {
                    if (current !is Closed) {
                        throw UnmatchedCaseError(0, 0)
                    }
                } else {
                    if (newState.version > current.version) {
                        current = newState
                    }
                }
            } else {
                current = newState
            }
            if (expected == null) {
                expected = update
            }
            if (current != null) {
                update = current
            }
        } while (!cell.compareAndSet(expected, update))
    }

    /**
     * For method names, get answers at once unless data is awaited and has not arrived; then the
     * result is parked in pendingResult to be answered later. put replaces the data and replies
     * null, and every other method gets notImplemented.
     */
    override fun onMethodCall(methodCall: MethodInvocation, result: CallResult) {
        when(mTag) {
            19 -> {
                mObj as HostInfo
            }
            else -> {
                val str = methodCall.method
                val state = (mObj as RestorationState)
                when(str) {
                    "get" -> {
                        // dataRequested is set even when the reply is deferred.
                        state.dataRequested = true
                        if (!state.dataReceived && state.waitForData) {
                            // Only one pending result is held, so a second get before the data
                            // arrives replaces the first.
                            state.pendingResult = result
                        } else {
                            result.success(RestorationState.packData(state.data))
                        }
                    }
                    "put" -> {
                        // A null argument clears the stored data.
                        state.data = methodCall.arguments as ByteArray?
                        result.success(null)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }

    fun getState(): StoreState? {
        // Maps Sentinels.NULL back to null, the same encoding updateState writes.
        val cell = mObj as StateCell
        val nullMarker: Symbol = Sentinels.NULL
        val value = StateCell.STATE.get(cell)
        return (if (value === nullMarker) null else value) as StoreState?
    }

    /**
     * Looks up a string resource by name, under a configuration switched to localeTag when one is
     * given. The package name always comes from the base context, and the result is null when
     * getIdentifier finds nothing and returns 0.
     */
    fun getLocalizedString(name: String?, localeTag: String?): String? {
        val support = mObj as LocaleSupport
        var localizedContext = support.context
        val baseContext = support.context
        if (localeTag != null) {
            val locale = LocaleSupport.localeFor(localeTag)
            val configuration = Configuration(baseContext.resources.configuration)
            configuration.setLocale(locale)
            // createConfigurationContext returns a new context and leaves the base context's
            // configuration unchanged.
            localizedContext = baseContext.createConfigurationContext(configuration)
        }
        val packageName = baseContext.packageName
        val identifier = localizedContext.resources.getIdentifier(name, "string", packageName)
        return if (identifier != 0) localizedContext.resources.getString(identifier) else null
    }

    fun reportError(i: Int, errorCode: String?) {
        (mObj as CallResult).error(errorCode, null, null)
    }

    @Throws(OutOfSpaceException::class)
    fun writeMessage(fieldNumber: Int, message: ProtoMessage) {
        writeRawVarint32(fieldNumber shl 3 or 2)
        message.apply {
            if (cachedSize < 0) {
                cachedSize = computeSize()
            }
            writeRawVarint32(cachedSize)
        }
        message.writeTo(this)
    }

    @Throws(OutOfSpaceException::class)
    fun writeRawVarint32(i2: Int) {
        var i = i2
        while (i and -0x80 != 0) {
            writeRawByte(i and 127 or 128)
            i = i ushr 7
        }
        writeRawByte(i)
    }

    // Writes field 2 as a varint.
    @Throws(OutOfSpaceException::class)
    fun writeRawVarint64(j2: Long) {
        writeRawVarint32(16)
        // The value is then split into 7-bit groups as in writeRawVarint32, but over 64 bits, so a
        // negative long takes ten bytes: -1 becomes nine 0xFF bytes and then 0x01.
        var j = j2
        while (j and -0x80L != 0L) {
            writeRawByte(j.toInt() and 127 or 128)
            j = j ushr 7
        }
        writeRawByte(j.toInt())
    }

    /**
     * Keeps the low 8 bits and writes them at the buffer's position. A full buffer throws
     * OutOfSpaceException with the position and limit, not the buffer's own overflow.
     */
    @Throws(OutOfSpaceException::class)
    fun writeRawByte(b2: Int) {
        val value = b2.toByte()
        (mObj as ByteBuffer).let {
            if (!it.hasRemaining()) {
                throw OutOfSpaceException(it.position(), it.limit())
            }
            it.put(value)
        }
    }

    /**
     * The UTF-8 length always lies between str.length and three times it. When both bounds need
     * the same number of varint bytes, that many are reserved, the text is encoded after them, and
     * the true length is written back into the gap. Otherwise utf8Length is computed first.
     * Example: a 40-char string is at most 120 bytes, both under 128, so one byte is reserved.
     */
    fun writeString(i: Int, str: String) {
        writeRawVarint32(i shl 3 or 2)
        val byteBuffer = mObj as ByteBuffer
        try {
            val varintSize32 = varintSize32(str.length)
            // When the length prefix size is known up front, reserve it and write the bytes directly.
            if (varintSize32 == varintSize32(str.length * 3)) {
                val position0 = byteBuffer.position()
                if (byteBuffer.remaining() < varintSize32) {
                    throw OutOfSpaceException(position0 + varintSize32, byteBuffer.limit())
                }
                (byteBuffer as Buffer).position(position0 + varintSize32)
                encodeUtf8ToBuffer(str, byteBuffer)
                val position1 = byteBuffer.position()
                (byteBuffer as Buffer).position(position0)
                // The byte count fits the reserved width by the bound above, so the prefix ends
                // exactly where the text begins.
                writeRawVarint32(position1 - position0 - varintSize32)
                (byteBuffer as Buffer).position(position1)
            } else {
                writeRawVarint32(utf8Length(str))
                encodeUtf8ToBuffer(str, byteBuffer)
            }
        } catch (e: BufferOverflowException) {
            // Overflow from the encoder becomes OutOfSpaceException, with the original kept as its
            // cause.
            throw OutOfSpaceException(byteBuffer.position(), byteBuffer.limit()).apply { initCause(e) }
        }
    }

    fun logInfo(format: String, vararg args: Any?) {
        // mObj holds the prefix built by the String constructor.
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", formatMessage(mObj as String, format, *args))
        }
    }

    companion object {
        const val DEFAULT_TAG = 0

        @JvmStatic
        fun formatMessage(prefix: String, format: String, vararg args: Any?): String {
            var format = format
            if (args.isNotEmpty()) {
                try {
                    format = String.format(Locale.US, format, *args)
                } catch (e: IllegalFormatException) {
                    Log.e("PlayCore", "Unable to format $format", e)
                    val sb = StringBuilder()
                    sb.append(format)
                    sb.append(" [")
                    sb.append(TextUtils.join(", ", args))
                    sb.append("]")
                    return "$prefix : $sb"
                }
            }
            return "$prefix : $format"
        }

        @JvmStatic
        fun varintSize64(j: Long): Int {
            return if ((j and 127L.inv()) == 0L) {
                1
            } else if ((j and 16383L.inv()) == 0L) {
                2
            } else if ((j and 2097151L.inv()) == 0L) {
                3
            } else if ((j and 268435455L.inv()) == 0L) {
                4
            } else if ((j and 34359738367L.inv()) == 0L) {
                5
            } else if ((j and 4398046511103L.inv()) == 0L) {
                6
            } else if ((j and 562949953421311L.inv()) == 0L) {
                7
            } else if ((j and 72057594037927935L.inv()) == 0L) {
                8
            } else if ((j and Long.MIN_VALUE) == 0L) 9 else 10
        }

        @JvmStatic
        fun computeMessageSize(fieldNumber: Int, message: ProtoMessage): Int {
            val varintSize32 = varintSize32(fieldNumber shl 3)
            val size = message.computeSize()
            message.cachedSize = size
            return varintSize32(size) + size + varintSize32
        }

        /**
         * The masks clear the low 7, 14, 21 and 28 bits, so a negative int falls through to 5.
         */
        @JvmStatic
        fun varintSize32(i: Int): Int {
            if (i and -0x80 == 0) {
                return 1
            }
            if (i and -0x4000 == 0) {
                return 2
            }
            if (i and -0x200000 == 0) {
                return 3
            }
            return if (i and -0x10000000 == 0) {
                4
            } else {
                5
            }
        }

        /**
         * The tag varint plus the length varint plus the UTF-8 byte count. It throws as utf8Length
         * does on an unpaired surrogate.
         */
        @JvmStatic
        fun computeStringSize(i: Int, str: String): Int {
            val varintSize32: Int = varintSize32(i shl 3)
            val utf8Length: Int = utf8Length(str)
            return varintSize32(utf8Length) + utf8Length + varintSize32
        }

        /**
         * Encodes into bArr from offset, using at most size bytes, and returns the index just past
         * the last byte written; an all-ASCII string returns offset plus its length. Each
         * character is written only when its 1, 2, 3 or 4 bytes fit before limit. Lack of room
         * throws ArrayIndexOutOfBoundsException, and an unpaired surrogate throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun encodeUtf8(str: String, bArr: ByteArray, offset: Int, size: Int): Int {
            var index = 0
            val length: Int = str.length
            var limit = size + offset
            var i: Int

            // Optimize for interior runs of ASCII text.
            while (index < length && index + offset < limit) {
                val c: Char = str.get(index)
                if (c.code >= 0x80) break
                bArr[index + offset] = c.code.toByte()
                ++index
            }
            if (index == length) {
                return offset + length
            }
            i = offset + index
            while (index < length) {
                var c: Char = str.get(index)
                if (c.code < 0x80 && i < limit) {
                    bArr[i] = c.code.toByte()
                    i++
                } else if (c.code < 0x800 && i <= limit - 2) // 11 bits, two UTF-8 bytes
                {
                    // 0x3c0 truncated to a byte is the two-byte lead 0xC0. For example, e-acute
                    // 0xE9 becomes 0xC3 0xA9.
                    bArr[i++] = (c.code ushr 6 or 0x3c0).toByte()
                    bArr[i++] = (0x80 + (c.code and 63)).toByte()
                } else if ((c.code < 0xD800 || c.code > 0xDFFF) && i <= limit - 3) // 16 bits, three UTF-8 bytes
                {
                    // 0x1e0 truncated to a byte is the three-byte lead 0xE0. For example, the euro
                    // sign 0x20AC becomes 0xE2 0x82 0xAC.
                    bArr[i++] = (c.code ushr 12 or 0x1e0).toByte()
                    bArr[i++] = (0x80 + (c.code ushr 6 and 0x3F)).toByte()
                    bArr[i++] = (0x80 + (c.code and 0x3F)).toByte()
                } else if (i <= limit - 4) {
                    // Minimum code point represented by a surrogate pair is 0x10000, 17 bits. Four UTF-8 bytes
                    var low = 0.toChar()
                    if (index + 1 != str.length
                        && Character.isSurrogatePair(c, str.get(index + 1).also { low = it })
                    ) {
                        // The pair uses two chars, so index takes an extra step. Example: U+1F600
                        // becomes F0 9F 98 80.
                        val codePoint: Int = Character.toCodePoint(c, low)
                        bArr[i++] = (240 or (codePoint ushr 18)).toByte()
                        bArr[i++] = (128 or (codePoint ushr 12 and 63)).toByte()
                        bArr[i++] = (128 or (codePoint ushr 6 and 63)).toByte()
                        bArr[i++] = (128 or (codePoint and 63)).toByte()
                        index++
                    } else {
                        throw IllegalArgumentException(
                            "Unpaired surrogate at index " + (if (index + 1 != str.length) index else index - 1)
                        )
                    }
                } else {
                    // Reached when the character needs more bytes than remain before limit.
                    throw ArrayIndexOutOfBoundsException("Failed writing $c at index $i")
                }
                index++
            }
            return i
        }

        @JvmStatic
        fun encodeUtf8ToBuffer(str: String, buffer: ByteBuffer) {
            if (buffer.isReadOnly()) {
                throw ReadOnlyBufferException()
            }
            if (buffer.hasArray()) {
                try {
                    // encodeUtf8 works in array indices, so arrayOffset is added going in and
                    // subtracted from the returned index.
                    val bufferOffset = buffer.arrayOffset()
                    (buffer as Buffer).position(
                        (encodeUtf8(
                            str,
                            buffer.array(),
                            bufferOffset + buffer.position(),
                            buffer.remaining()
                        )
                                - bufferOffset)
                    )
                } catch (e: ArrayIndexOutOfBoundsException) {
                    val e2 = BufferOverflowException()
                    e2.initCause(e)
                    throw e2
                }
            } else {
                // Same byte layout as encodeUtf8, but each put throws BufferOverflowException by
                // itself once the buffer is full, which can leave part of a character written.
                val length: Int = str.length
                var i = 0
                while (i < length) {
                    val c: Char = str.get(i)
                    if (c.code < 0x80) {
                        buffer.put(c.code.toByte())
                    } else if (c.code < 0x800) {
                        buffer.put((c.code ushr 6 or 0x3c0).toByte())
                        buffer.put((0x80 + (c.code and 63)).toByte())
                    } else if (c.code < 0xD800 || c.code > 0xDFFF) {
                        buffer.put((c.code ushr 12 or 0x1e0).toByte())
                        buffer.put((0x80 + (c.code ushr 6 and 0x3F)).toByte())
                        buffer.put((0x80 + (c.code and 0x3F)).toByte())
                    } else {
                        // Minimum code point represented by a surrogate pair is 0x10000, 17 bits, four UTF-8
                        // bytes
                        var low = 0.toChar()
                        if (i + 1 != str.length
                            && Character.isSurrogatePair(c, str.get(i + 1).also { low = it })
                        ) {
                            val codePoint: Int = Character.toCodePoint(c, low)
                            buffer.put((0xF0 or (codePoint ushr 18)).toByte())
                            buffer.put((0x80 or (codePoint ushr 12 and 0x3F)).toByte())
                            buffer.put((0x80 or (codePoint ushr 6 and 0x3F)).toByte())
                            buffer.put((0x80 or (codePoint and 0x3F)).toByte())
                            i++
                        } else {
                            throw IllegalArgumentException(
                                "Unpaired surrogate at index " + (if (i + 1 != str.length) i else i - 1)
                            )
                        }
                    }
                    i++
                }
            }
        }

        /**
         * Returns the number of bytes required to encode the string using UTF-8.
         * Throws on an unpaired surrogate or when the length does not fit in an int.
         */
        @JvmStatic
        fun utf8Length(str: String): Int {
            val length: Int = str.length
            var i = 0

            // Skip the leading run of ASCII characters.
            while (i < length && str.get(i).code < 0x80) {
                i++
            }
            // Starts at one byte per char. Each char from 0x80 to 0x7FF adds one more byte, and
            // each char at 0x800 or above adds two more. A surrogate pair therefore counts 2 base
            // bytes plus 2, giving 4.
            var utf8Length = length
            while (i < length) {
                val c: Char = str.get(i)
                if (c.code < 0x800) {
                    // 11 bits, two UTF-8 bytes
                    utf8Length += 127 - c.code ushr 31
                    i++
                    continue
                }
                // The first char at 0x800 or above hands over to the general loop, which also
                // checks surrogates.
                break
            }

            while (i < length) {
                val c: Char = str.get(i)
                if (c.code < 0x800) {
                    utf8Length += 127 - c.code ushr 31 // 11 bits, two UTF-8 bytes
                } else {
                    utf8Length += 2
                    if (c.code in 0xD800..0xDFFF) {
                        // Check that we have a well-formed surrogate pair.
                        val cp: Int = Character.codePointAt(str, i)
                        // codePointAt returns a lone surrogate unchanged, so a result below
                        // 0x10000 means no valid pair starts here.
                        if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                            throw IllegalArgumentException("Unpaired surrogate at index $i")
                        }
                        i++
                    }
                }
                i++
            }
            if (utf8Length < length) {
                // Necessary and sufficient condition for overflow because of maximum 3x expansion
                throw IllegalArgumentException(
                    ("UTF-8 length does not fit in int: " + (utf8Length + (1L shl 32)))
                )
            }
            // Example: the string a, e-acute, euro sign is 3 chars and 1 + 2 + 3 = 6 bytes.
            return utf8Length
        }
    }
}
