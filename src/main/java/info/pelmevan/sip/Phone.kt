/*
 * Places one outgoing SIP call through a webphone_2 instance, plays audio files into it once it is
 * answered, and reports the outcome as a string through sipEvents. call configures and starts the
 * phone, then hands it to a SipNotify thread whose event names drive the anonymous listener.
 * auth_ok dials, call_connected plays each clip and hangs up, and failure or end events stop the
 * phone and forward a result. call returns once polling starts, and results arrive later on that
 * thread.
 */
package info.pelmevan.sip

import java.io.File
import javax.sound.sampled.AudioSystem
import webphone.webphone_2

// Call number with audio playing

fun call(
    server: String,
    u: String,
    p: String,
    phone: String,
    fileName: String,
    record: String,
    sipEvents: SipEvents
) {

    // Only exceptions raised here, on the calling thread, reach the catch below. Failures inside
    // the handler happen on the SipNotify thread and arrive as its "error" event, which reports
    // the same "sip@0xb".
    try {
        val wp = webphone_2()
        wp.API_SetParameter("loglevel", "1")
        wp.API_SetParameter("logtoconsole", "false")
        wp.API_SetParameter("serveraddress", server)
        wp.API_SetParameter("username", u)
        wp.API_SetParameter("password", p)
        wp.API_SetParameter("polling", "3")
        wp.API_SetParameter("voicerecording", record)

        wp.API_SetParameter("autoignore", "1")
        wp.API_SetParameter("hasgui", "false")

        wp.API_Start()

        val thread = SipNotify(wp)
        // Called from inside the handler on the event thread, so the loop handles no notification
        // after it.
        fun stopWp () {
            thread.terminate()
            wp.API_Stop()
            wp.API_Exit()
        }

        // Set only by call_connected, so call_ended reports OK only for a call that was answered.
        var isConnected = false

        thread.on(object: SipEvents {
            override fun on(event: String) {
                when (event) {
                    "auth_ok" -> {
                        wp.API_Call(-1, phone)
                    }
                    "call_failed" -> {
                        stopWp()
                        sipEvents.on("sip@0x8")
                    }
                    "auth_failed" -> {
                        stopWp()
                        sipEvents.on("sip@0x7")
                    }
                    "server_error" -> {
                        stopWp()
                        sipEvents.on("sip@0xa")
                    }
                    "error" -> {
                        wp.API_Hangup()
                        stopWp()
                        sipEvents.on("sip@0xb")
                    }
                    "call_connected" -> {
                        isConnected = true
                        Thread.sleep(500)

                        // Very basic ways to play multiple sound clip
                        val fileNames = fileName.split(";")
                        for (fN in fileNames) {
                            // The path is made relative to the working directory when fN lies
                            // under it. Otherwise relativize returns fN's URI unchanged, and its
                            // absolute path is used.
                            val relativeFileName = File(System.getProperty("user.dir")).toURI().relativize(File(fN).toURI()).path
                            val file = File(relativeFileName)
                            val audioInputStream = AudioSystem.getAudioInputStream(file)
                            val format = audioInputStream.format
                            val frames = audioInputStream.frameLength
                            audioInputStream.close()
                            // For example, 88200 frames at 44100 Hz gives 2.0 s.
                            val durationInSeconds = frames.toDouble() / format.frameRate

                            wp.API_PlaySound(1, relativeFileName, 1, false, false, true, -1)
                            // Sleeping for the clip's length keeps the clips from overlapping.
                            // This runs on the polling thread, so no notification is handled until
                            // every clip has played.
                            Thread.sleep((durationInSeconds * 1000).toLong())
                        }

                        // And hang up
                        wp.API_Hangup()
                    }
                    "call_ended" -> {
                        stopWp()
                        if (isConnected) {
                            sipEvents.on("OK")
                        } else {
                            sipEvents.on("sip@0x9")
                        }
                    }
                }
            }

        })

        thread.awake()
    } catch (e: Exception) {
        println(e.toString())
        sipEvents.on("sip@0xb")
    }
}
