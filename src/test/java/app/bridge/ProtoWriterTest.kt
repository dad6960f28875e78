/*
 * Robolectric tests for TaggedHolder as a protobuf-style writer over a byte array. They check
 * varint and field encoding, size helpers that must match the bytes written, out-of-space errors,
 * and a UTF-8 encoder that agrees with String.toByteArray and rejects unpaired surrogates. The
 * buffer position in mObj shows how much was written.
 */
package app.bridge

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proto.OutOfSpaceException
import proto.ProtoMessage
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ProtoWriterTest {
    /**
     * A fixed two-byte message writing 8 then 1, used to check nested framing and size caching.
     */
    private val message = object : ProtoMessage() {
        override fun computeSize() = 2

        override fun writeTo(output: TaggedHolder) {
            output.writeRawVarint32(8)
            output.writeRawVarint32(1)
        }
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun written(holder: TaggedHolder, bytes: ByteArray) = bytes.copyOf((holder.mObj as ByteBuffer).position())

    @Test
    fun writesFieldsInWireFormat() {
        val bytes = ByteArray(64)
        // The first argument bounds how many bytes may be written into the array, here all 64.
        val holder = TaggedHolder(bytes.size, bytes)
        holder.writeRawVarint32(300)
        holder.writeRawVarint64(-1L)
        holder.writeString(2, "héllo")
        holder.writeMessage(1, message)
        // 300 is 0xAC 0x02 as a varint; "héllo" gets tag 0x12 (field 2, length-delimited) and
        // length 6, since é takes two bytes; the message gets tag 0x0A, length 2, then 0x08 0x01.
        val expected = bytes(0xAC, 0x02, 0x10, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01,
            0x12, 0x06, 0x68, 0xC3, 0xA9, 0x6C, 0x6C, 0x6F, 0x0A, 0x02, 0x08, 0x01)
        assertArrayEquals(expected, written(holder, bytes))
        assertEquals(2, message.cachedSize)
    }

    @Test
    fun sizesMatchWhatIsWritten() {
        // 127 and 128, 16383 and 16384, and so on sit at the points where a varint grows by one
        // byte.
        for (value in intArrayOf(0, 127, 128, 16383, 16384, 2097152, 268435456, -1)) {
            val bytes = ByteArray(16)
            TaggedHolder(16, bytes).apply { writeRawVarint32(value) }.let {
                assertEquals(TaggedHolder.varintSize32(value), written(it, bytes).size)
            }
        }
        for (value in longArrayOf(0L, 1L shl 35, 1L shl 56, Long.MAX_VALUE, -1L)) {
            val bytes = ByteArray(16)
            TaggedHolder(16, bytes).apply { writeRawVarint64(value) }.let {
                assertEquals(1 + TaggedHolder.varintSize64(value), written(it, bytes).size)
            }
        }
        // A short string reserves its length prefix; a long one has it measured first.
        for (text in listOf("héllo", "a€😀".repeat(20))) {
            val bytes = ByteArray(200)
            TaggedHolder(200, bytes).apply { writeString(3, text) }.let {
                val out = written(it, bytes)
                assertEquals(TaggedHolder.computeStringSize(3, text), out.size)
                assertArrayEquals(text.toByteArray(), out.copyOfRange(out.size - text.toByteArray().size, out.size))
            }
        }
        message.cachedSize = -1
        // Field 1 costs one tag byte, one length byte and two content bytes, 4 in all, and
        // computing it refills cachedSize.
        assertEquals(4, TaggedHolder.computeMessageSize(1, message))
        assertEquals(2, message.cachedSize)
    }

    @Test
    fun fullArrayThrowsOutOfSpaceAndKeepsPosition() {
        val holder = TaggedHolder(1, ByteArray(4))
        // 300 needs two bytes but only one fits, and the position is left at 1 rather than rolled
        // back.
        assertThrows(OutOfSpaceException::class.java) { holder.writeRawVarint32(300) }
        assertEquals(1, (holder.mObj as ByteBuffer).position())
        assertThrows(OutOfSpaceException::class.java) { TaggedHolder(4, ByteArray(4)).writeString(1, "hello") }
        // Even an empty string needs a tag byte and a zero length, two bytes against a limit of 1.
        assertThrows(OutOfSpaceException::class.java) { TaggedHolder(1, ByteArray(4)).writeString(1, "") }
    }

    @Test
    fun utf8EncodingAgreesWithItsLength() {
        val text = "aé€😀"
        val expected = text.toByteArray()
        assertEquals(expected.size, TaggedHolder.utf8Length(text))
        val array = ByteArray(12)
        // "aé€😀" encodes to 1+2+3+4 = 10 bytes, so writing from offset 2 returns end position 12.
        assertEquals(2 + expected.size, TaggedHolder.encodeUtf8(text, array, 2, 10))
        assertArrayEquals(expected, array.copyOfRange(2, 2 + expected.size))
        for (buffer in listOf(ByteBuffer.allocate(10), ByteBuffer.allocateDirect(10))) {
            TaggedHolder.encodeUtf8ToBuffer(text, buffer)
            buffer.flip()
            assertEquals(ByteBuffer.wrap(expected), buffer)
        }
    }

    @Test
    fun utf8RejectsUnpairedSurrogatesAndMissingRoom() {
        val unpaired = "a\uD800b"
        assertThrows(IllegalArgumentException::class.java) { TaggedHolder.utf8Length(unpaired) }
        assertThrows(IllegalArgumentException::class.java) { TaggedHolder.encodeUtf8(unpaired, ByteArray(8), 0, 8) }
        assertThrows(IllegalArgumentException::class.java) {
            TaggedHolder.encodeUtf8ToBuffer(unpaired, ByteBuffer.allocateDirect(8))
        }
        // "h€" needs 1+3 = 4 bytes but the array holds only 3.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { TaggedHolder.encodeUtf8("h€", ByteArray(3), 0, 3) }
    }
}
