package info.pelmevan.sip

import kotlin.system.exitProcess

// Usage: server user password number "a.wav;b.wav" record
fun main(args: Array<String>) {
    call(args[0], args[1], args[2], args[3], args[4], args[5], object : SipEvents {
        override fun on(event: String) {
            println(event)
            exitProcess(0)
        }
    })
}
