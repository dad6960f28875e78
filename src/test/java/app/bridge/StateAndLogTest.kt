/*
 * Runs under Robolectric so that android.util.Log lines are captured by ShadowLog, then checks
 * TaggedHolder's log text, its formatting fallback, and which new store states updateState
 * accepts.
 */
package app.bridge

import errors.UnmatchedCaseError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stateflow.StateCell
import store.Closed
import store.Loaded
import store.ReadFailure
import store.Uninitialized

@RunWith(RobolectricTestRunner::class)
class StateAndLogTest {
    @Test
    fun logsPrefixedInfoLine() {
        TaggedHolder("msg").logInfo("%d items", 3)
        // single() also fails the test if logInfo wrote more or fewer than one line under this
        // tag.
        val line = ShadowLog.getLogsForTag("PlayCore").single()
        assertEquals(android.util.Log.INFO, line.type)
        // The text between the opening bracket and the prefix is not checked.
        assertTrue(line.msg, line.msg.startsWith("UID: [") && line.msg.endsWith("msg : 3 items"))
    }

    @Test
    fun badFormatFallsBackToArguments() {
        // %d cannot take the String "x", so the expected text is the raw template with all
        // arguments appended in list form.
        assertEquals("p : %d items [x, 2]", TaggedHolder.formatMessage("p", "%d items", "x", 2))
        // With no arguments, the template cannot be formatted either, yet nothing is expected to
        // be appended.
        assertEquals("p : %d", TaggedHolder.formatMessage("p", "%d"))
    }

    @Test
    fun storeStateFollowsMergeRules() {
        val holder = TaggedHolder(3)
        assertSame(Uninitialized.INSTANCE, holder.getState())
        val first = Loaded("a", 1)
        holder.updateState(first)
        assertSame(first, holder.getState())
        // The second argument is the same as first's, so first is expected to stay.
        holder.updateState(Loaded("b", 1))
        assertSame(first, holder.getState())
        val failure = ReadFailure(RuntimeException(), 2)
        // A failure with a higher second argument replaces the loaded state.
        holder.updateState(failure)
        assertSame(failure, holder.getState())
        val lower = Loaded("c", 0)
        // A Loaded state with a lower number still replaces a failure.
        holder.updateState(lower)
        assertSame(lower, holder.getState())
        val closed = Closed(null)
        holder.updateState(closed)
        // Once Closed, even a Loaded state with a higher number is ignored.
        holder.updateState(Loaded("d", 5))
        assertSame(closed, holder.getState())
    }

    @Test
    fun storedNullIsUnmatched() {
        val holder = TaggedHolder(3).apply { mObj = StateCell(null) }
        assertEquals(null, holder.getState())
        // A null in the cell reads back as null, not Uninitialized, and merging into it throws
        // UnmatchedCaseError.
        assertThrows(UnmatchedCaseError::class.java) { holder.updateState(Loaded("a", 1)) }
    }
}
