/*
 * The tests run call() with a listener that queues each event, and take the first event within the
 * wait as the call's outcome. One test writes two generated WAV clips and expects "OK". It then
 * checks that the call lasted at least as long as both clips together and left exactly one
 * recording file. The other test checks the code given for each failure.
 */
package info.pelmevan.sip

import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

// Runs against stubs/pbx on 127.0.0.1, where 200 answers.
class PhoneTest {
    private fun result(server: String, password: String, number: String, clips: String = "", record: String = "0"): String {
        val results = LinkedBlockingQueue<String>()
        call(server, "100", password, number, clips, record, object : SipEvents {
            override fun on(event: String) { results.add(event) }
        })
        // A call that never reports gives "no result" after 30 seconds, so the assertion fails
        // instead of the test hanging.
        return results.poll(30, TimeUnit.SECONDS) ?: "no result"
    }

    private fun clip(name: String, seconds: Int): String {
        // There are 16000 bytes per second because each of the 8000 frames is two bytes.
        val data = ByteArray(16000 * seconds) { (it % 36 * 7).toByte() }
        val stream = AudioInputStream(ByteArrayInputStream(data), AudioFormat(8000f, 16, 1, true, false), 8000L * seconds)
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, File("target", name))
        return "target/$name"
    }

    @Test
    fun answeredCallPlaysClipsInTurnAndRecords() {
        val clips = clip("a.wav", 1) + ";" + clip("b.wav", 2)
        val start = System.currentTimeMillis()
        assertEquals("OK", result("127.0.0.1", "secret", "200", clips, "1"))
        // The 1 s and 2 s clips play in turn at real-time pace, so the call takes at least 3000
        // ms.
        assertTrue(System.currentTimeMillis() - start >= 3000)
        val records = File(".").listFiles { f -> f.name.startsWith("record_200_") }!!
        // The files are deleted before the count is asserted, so a failing count still leaves
        // nothing for the next run.
        records.forEach { it.delete() }
        assertEquals(1, records.size)
    }

    @Test
    fun failuresGiveTheirCodes() {
        assertEquals("sip@0x7", result("127.0.0.1", "wrong", "200"))
        assertEquals("sip@0x8", result("127.0.0.1", "secret", "300"))
        assertEquals("sip@0x9", result("127.0.0.1", "secret", "404"))
        assertEquals("sip@0xa", result("127.0.0.1:5999", "secret", "200"))
        assertEquals("sip@0xb", result("127.0.0.1:x", "secret", "200"))
        assertEquals("sip@0xb", result("127.0.0.1", "secret", "200", "target/none.wav"))
    }
}
