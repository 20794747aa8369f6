/*
 * Polls the webphone for notifications on its own thread and turns selected lines into short event
 * names for one listener. Set the listener with on() before awake(), since a notification matched
 * while no listener is set is dropped. run blocks on API_GetNotificationsSync, splits the result
 * into lines, trims each, and checks it against fixed texts or prefixes in order. Lines that match
 * nothing are ignored. terminate only sets a flag, so the loop ends at its next check.
 */
package info.pelmevan.sip

import webphone.webphone_2

// Events loop
class SipNotify(private val wp: webphone_2): Thread(){

    private var terminated = false
    private var sipEvents: SipEvents? = null

    /**
     * A second start() throws IllegalThreadStateException, which is caught here, so only the first
     * call returns true.
     */
    fun awake(): Boolean {
        try {
            this.start()
            return true
        }
        catch (e: Exception) {}
        return false
    }

    /**
     * Only sets the flag; the loop checks it before each poll and each notification.
     */
    fun terminate() {
        terminated = true
    }

    fun on(sipEvents: SipEvents) {
        this.sipEvents = sipEvents
    }

    override fun run() {
        try {
            while (!terminated) {
                val notify = wp.API_GetNotificationsSync()
                if (notify != null && notify.isNotEmpty()) {
                    val notifications = notify.split("\n")
                    if (notifications.isNotEmpty()) {
                        for (notification in notifications) {
                            var eventName = ""
                            val event = notification.trim()
                            // Blank lines, such as the one after a trailing newline, are skipped
                            // here.
                            if (event.isNotEmpty() && !terminated) {
                                // Each line maps to at most one name. Exact matches need the whole
                                // text, while prefix checks allow trailing details, such as
                                // whatever follows "Finished,".
                                if (event == "EVENT,EVENT,authenticated successfully") {
                                    eventName = "auth_ok"
                                } else if (event == "EVENT,ERROR,cannot connect to server"){
                                    eventName = "server_error"
                                } else if (event.startsWith( "EVENT,ERROR,authentication failed")){
                                    eventName = "auth_failed"
                                } else if(event == "STATUS,-1,Calling..."){
                                    eventName = "calling"
                                } else if(event == "STATUS,-1,Ringing..."){
                                    eventName = "ringing"
                                } else if(event == "STATUS,-1,Call Finished"){
                                    eventName = "call_ended"
                                } else if(event.startsWith( "STATUS,1,Finished,")){
                                    eventName = "call_finished"
                                } else if(event.startsWith( "EVENT,ERROR,486 call rejected by peer")){
                                    eventName = "call_failed"
                                } else if(event.startsWith( "STATUS,1,CallConnect,")){
                                    eventName = "call_connected"
                                } else if(event.startsWith( "STATUS,1,Speaking,")){
                                    eventName = "speaking"
                                }
                                if (eventName.isNotEmpty()) {
                                    sipEvents?.on(eventName)
                                }
                            }
                        }
                    } else {
                        sleep(1)
                    }
                } else {
                    // On a null or empty result, pause one millisecond before polling again.
                    sleep(1)
                }
            }
        }
        // A listener that throws ends the loop, so it is told and can stop the phone.
        catch (e: Exception) { sipEvents?.on("error") }
    }
}
