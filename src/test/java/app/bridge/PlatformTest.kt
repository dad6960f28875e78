/*
 * Robolectric tests for the platform roles of TaggedHolder. They cover routing an activity result
 * to the last queued fragment launch, starting a resolution intent sender, and handing a location
 * result to a callback. They also cover one-way binder calls to a location service, clearing
 * preferences once on restore, building detector requests by client type, and copying settings.
 */
package app.bridge

import activityresult.LaunchResult
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import fragments.Fragment
import fragments.FragmentHostImpl
import fragments.PendingLaunch
import locationapi.LocationClient
import locationapi.LocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import prompts.ResolutionPrompt
import remote.CallToken
import runtime.Modules
import services.ServiceEntry
import settings.SettingsSource
import tasks.TaskSource
import vision.ClientTypes
import vision.DetectorSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun activityResultReachesLastQueuedFragment() {
        val delivered = ArrayList<List<Any?>>()
        val host = FragmentHostImpl()
        host.registry.fragments["b"] = object : Fragment() {
            override fun deliverActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                delivered.add(listOf(requestCode, resultCode, data))
            }
        }
        val holder = TaggedHolder(host, 0)
        val data = Intent("done")
        // With the launch queue empty there is no delivery, only a warning.
        holder.onActivityResult(LaunchResult(Activity.RESULT_OK, data))
        host.launchQueue.add(PendingLaunch("unknown", 1))
        host.launchQueue.add(PendingLaunch("b", 2))
        // This result goes to the last queued launch, "b", with request code 2; the next finds
        // "unknown", which is unregistered, so it is only logged.
        holder.onActivityResult(LaunchResult(Activity.RESULT_OK, data))
        holder.onActivityResult(LaunchResult(Activity.RESULT_CANCELED, null))
        assertEquals(listOf(listOf(2, Activity.RESULT_OK, data)), delivered)
        val warnings = ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        assertTrue(warnings[0].startsWith("No Activities were started for result"))
        assertEquals("Activity result delivered for unknown Fragment unknown", warnings[1])
    }

    @Test
    fun resolutionStartsIntentSender() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = RecordingResult()
        val holder = TaggedHolder(ResolutionPrompt(activity, result), 15)
        val intent = PendingIntent.getActivity(context, 0, Intent("resolve"), PendingIntent.FLAG_IMMUTABLE)
        // The held prompt is expected to start the PendingIntent's IntentSender with request code
        // 11012.
        holder.onSuccess(intent)
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(11012, request.requestCode)
        assertEquals(intent.intentSender, request.intentSender)
        // A null intent is reported as an error with code ERROR whose details are a
        // NullPointerException.
        holder.onSuccess(null)
        assertEquals("ERROR", result.calls.single()[1])
        assertTrue(result.calls.single()[3] is NullPointerException)
    }

    @Test
    fun locationCallbackGetsResult() {
        val locationResult = LocationResult(listOf(Location("gps")))
        var received: LocationResult? = null
        TaggedHolder(locationResult, 0).notifyListener(object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                received = result
            }
        })
        // The callback receives the held LocationResult itself, not a copy.
        assertSame(locationResult, received)
    }

    @Test
    fun payloadIsSentOneWayToLocationService() {
        val transactions = ArrayList<List<Any?>>()
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // The binder checks the interface token, then reads a presence int and, only when
                // it is 1, the entry's name.
                data.enforceInterface(LocationService.DESCRIPTOR)
                val present = data.readInt()
                transactions.add(listOf(code, flags, present, if (present == 1) data.readString() else null))
                return true
            }
        }
        val client = LocationClient(LocationService(binder))
        val task = TaskSource()
        TaggedHolder(ServiceEntry("entry"), CallToken()).sendParcel(client, task)
        TaggedHolder(null, 4).sendParcel(client, TaskSource())
        // The entry travels one-way as code 1 with presence 1 and its name, while a null payload
        // sends presence 0 alone.
        assertEquals(listOf(listOf(1, IBinder.FLAG_ONEWAY, 1, "entry"), listOf(1, IBinder.FLAG_ONEWAY, 0, null)), transactions)
        // The task is expected to complete with null once the one-way call is sent.
        assertTrue(task.task.isDone)
        assertEquals(null, task.task.get())
    }

    @Test
    fun restoreClearsPreferencesOnlyWithNewMarker() {
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        preferences.edit().putString("token", "t").commit()
        // The first build is expected to clear these preferences and leave a marker file in the
        // no-backup directory; the second sees the marker and keeps them.
        TaggedHolder(context)
        assertTrue(preferences.all.isEmpty())
        assertTrue(File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").exists())
        preferences.edit().putString("token", "t").commit()
        TaggedHolder(context)
        assertEquals("t", preferences.getString("token", null))
    }

    @Test
    fun detectorRequestCarriesClientTypeAndSettings() {
        val settings = DetectorSettings()
        val holder = TaggedHolder(settings, 0)
        val thin = holder.createRequest()
        // Without the thick-client module the request is TYPE_THIN and carries the settings in its
        // ValueHolder.
        assertEquals(ClientTypes.TYPE_THIN, thin.clientType)
        assertSame(settings, thin.options!!.holder.value)
        // thickClient is shared global state, so finally resets it even when the assertion fails.
        Modules.thickClient = true
        try {
            assertEquals(ClientTypes.TYPE_THICK, holder.createRequest().clientType)
        } finally {
            Modules.thickClient = false
        }
    }

    @Test
    fun settingsSnapshotCopiesMapWithExtras() {
        val values = mapOf("a" to 1, "b" to null)
        val snapshot = TaggedHolder(SettingsSource(values), 0).buildConfig()
        // buildConfig is expected to copy every value, including nulls, and attach extras.
        assertEquals(values, snapshot.map)
        assertTrue(snapshot.extras != null)
    }
}
