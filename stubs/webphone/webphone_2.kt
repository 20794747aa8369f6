// Stand-in for the webphone SIP library: a small SIP user agent over UDP that plays WAV clips
// as RTP/PCMU.
package webphone

import java.io.*
import java.net.*
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.*
import javax.sound.sampled.*
import javax.sound.sampled.AudioFormat.Encoding.ULAW
import kotlin.concurrent.thread

class webphone_2 {
    private val params = HashMap<String, String>()
    private val events = LinkedBlockingQueue<String>()
    private lateinit var sip: DatagramSocket
    private lateinit var rtp: DatagramSocket
    private lateinit var server: InetSocketAddress
    private var contact = ""
    private val tag = id()
    private val callId = id()
    private var cseq = 1
    private var state = 0 // 0 registering, 1 challenged, 2 registered, -1 failed
    private var number = ""
    private var target = ""
    private var dialogTo = ""
    @Volatile private var remote: InetSocketAddress? = null // the callee, while a call is up
    @Volatile private var media: InetSocketAddress? = null
    @Volatile private var clips = 0
    @Volatile private var running = true
    private var packets = 0 // RTP sequence, continued from clip to clip
    private val recorded = ByteArrayOutputStream()

    private val user get() = params["username"]
    private val host get() = server.hostString

    fun API_SetParameter(name: String, value: String) { params[name] = value }

    fun API_Start() {
        val address = params["serveraddress"] ?: ""
        server = InetSocketAddress(address.substringBefore(':'), address.substringAfter(':', "5060").toInt())
        sip = DatagramSocket()
        sip.connect(server) // picks the local address that reaches the server, and sees it unreachable
        sip.soTimeout = 4000 // how long the server may take to answer
        rtp = DatagramSocket(InetSocketAddress(sip.localAddress, 0))
        contact = "${sip.localAddress.hostAddress}:${sip.localPort}"
        register("")
        thread(isDaemon = true) {
            val buf = ByteArray(65535)
            while (running) try {
                val p = DatagramPacket(buf, buf.size)
                sip.receive(p)
                onMessage(String(buf, 0, p.length), p.socketAddress)
            } catch (e: Exception) {
                if (running && state < 2) fail("EVENT,ERROR,cannot connect to server")
            }
        }
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            while (running) try {
                val p = DatagramPacket(buf, buf.size)
                rtp.receive(p)
                recorded.write(buf, 12, p.length - 12) // after the RTP header
            } catch (e: Exception) {}
        }
    }

    fun API_Call(line: Int, number: String) {
        this.number = number
        val ip = contact.substringBefore(":")
        val sdp = "v=0\r\no=- 1 1 IN IP4 $ip\r\ns=-\r\nc=IN IP4 $ip\r\nt=0 0\r\nm=audio ${rtp.localPort} RTP/AVP 0\r\n"
        val uri = "sip:$number@$host"
        send(request("INVITE", uri, "<$uri>", ++cseq, "Content-Type: application/sdp\r\n", sdp), server)
    }

    fun API_PlaySound(line: Int, file: String, loop: Int, a: Boolean, b: Boolean, c: Boolean, d: Int) {
        val pcm = AudioSystem.getAudioInputStream(AudioFormat(8000f, 16, 1, true, false), AudioSystem.getAudioInputStream(File(file)))
        val ulaw = AudioSystem.getAudioInputStream(ULAW, pcm) // what PCMU carries
        val clip = ++clips // a newer clip stops this one
        thread(isDaemon = true) {
            val start = System.currentTimeMillis()
            var n = 0
            while (running && clips == clip) {
                val payload = ulaw.readNBytes(160)
                val to = media
                if (payload.isEmpty() || to == null) break
                packets++
                val packet = ByteBuffer.allocate(12 + payload.size).put(-128).put(0).putShort(packets.toShort())
                    .putInt(packets * 160).putInt(callId.hashCode()).put(payload).array()
                rtp.send(DatagramPacket(packet, packet.size, to))
                Thread.sleep(maxOf(0, start + ++n * 20L - System.currentTimeMillis())) // real-time pace
            }
            ulaw.close()
        }
    }

    fun API_Hangup() {
        send(request("BYE", target, dialogTo, ++cseq), remote ?: return)
    }

    fun API_Stop() {
        running = false
        sip.close()
        rtp.close()
    }

    fun API_Exit() = API_Stop()

    fun API_GetNotificationsSync(): String {
        val all = mutableListOf(events.poll(100, TimeUnit.MILLISECONDS) ?: return "")
        events.drainTo(all)
        return all.joinToString("\n")
    }

    private fun onMessage(m: String, from: SocketAddress) {
        val (n, method) = header(m, "CSeq").split(" ")
        if (!m.startsWith("SIP/2.0")) { // a request: the callee hanging up
            send("SIP/2.0 200 OK" + m.substring(m.indexOf("\r\n")), from) // its headers answer it
            if (method == "BYE") end()
            return
        }
        val code = m.substring(8, 11).toInt()
        when {
            method == "REGISTER" && (code == 401 || code == 407) && state == 0 -> {
                state = 1
                val ch = header(m, if (code == 401) "WWW-Authenticate" else "Proxy-Authenticate")
                val (realm, nonce) = listOf("realm", "nonce").map { Regex("$it=\"([^\"]*)\"").find(ch)?.groupValues?.get(1) }
                val uri = "sip:$host"
                val response = md5(md5("$user:$realm:${params["password"]}") + ":$nonce:" + md5("REGISTER:$uri"))
                register((if (code == 401) "" else "Proxy-") + "Authorization: Digest username=\"$user\", realm=\"$realm\", " +
                    "nonce=\"$nonce\", uri=\"$uri\", response=\"$response\", algorithm=MD5\r\n")
            }
            method == "REGISTER" && code == 200 -> {
                state = 2
                sip.disconnect() // the callee sends its BYE straight to our contact
                events.add("EVENT,EVENT,authenticated successfully")
            }
            method == "REGISTER" && code >= 300 -> fail("EVENT,ERROR,authentication failed ($code)")
            method == "INVITE" && code == 200 && remote == null -> {
                target = Regex("<([^>]*)>").find(header(m, "Contact"))!!.groupValues[1]
                val (calleeHost, calleePort) = Regex("@([^:;>]+):?(\\d*)").find(target)!!.destructured
                val callee = InetSocketAddress(calleeHost, calleePort.toIntOrNull() ?: 5060)
                dialogTo = header(m, "To")
                send(request("ACK", target, dialogTo, n.toInt()), callee)
                val rtpPort = Regex("m=audio (\\d+)").find(m)!!.groupValues[1].toInt()
                media = InetSocketAddress(Regex("c=IN IP4 (\\S+)").find(m)!!.groupValues[1], rtpPort)
                remote = callee
                events.add("STATUS,1,CallConnect,$number")
            }
            method == "INVITE" && code >= 300 -> {
                // The ACK of a failed INVITE goes where the INVITE went, in its transaction
                val via = header(m, "Via").substringAfter("branch=").substringBefore(";")
                send(request("ACK", "sip:$number@$host", header(m, "To"), n.toInt(), branch = via), server)
                events.add(if (code == 486) "EVENT,ERROR,486 call rejected by peer" else "STATUS,-1,Call Finished")
            }
            method == "BYE" && code == 200 -> {
                events.add("STATUS,1,Finished,$number")
                end()
            }
        }
    }

    private fun end() {
        remote ?: return
        remote = null
        media = null
        clips++
        if (params["voicerecording"] == "1") {
            val data = recorded.toByteArray()
            val ulaw = AudioInputStream(ByteArrayInputStream(data), AudioFormat(ULAW, 8000f, 8, 1, 1, 8000f, false), data.size.toLong())
            AudioSystem.write(ulaw, AudioFileFormat.Type.WAVE, File("record_${number}_${System.currentTimeMillis()}.wav"))
        }
        events.add("STATUS,-1,Call Finished")
    }

    private fun fail(event: String) {
        if (state != -1) events.add(event)
        state = -1
    }

    private fun register(auth: String) {
        val aor = "<sip:$user@$host>"
        send(request("REGISTER", "sip:$host", aor, ++cseq, auth + "Expires: 3600\r\n"), server)
    }

    private fun request(method: String, uri: String, to: String, n: Int, extra: String = "", body: String = "",
        branch: String = "z9hG4bK" + id()) =
        "$method $uri SIP/2.0\r\nVia: SIP/2.0/UDP $contact;rport;branch=$branch\r\nMax-Forwards: 70\r\n" +
            "From: <sip:$user@$host>;tag=$tag\r\nTo: $to\r\nCall-ID: $callId\r\nCSeq: $n $method\r\n" +
            "Contact: <sip:$user@$contact>\r\n${extra}Content-Length: ${body.length}\r\n\r\n$body"

    private fun send(text: String, to: SocketAddress) = sip.send(DatagramPacket(text.toByteArray(), text.length, to))

    private fun header(m: String, name: String) = Regex("(?m)^$name: *(.*?)\r?$").find(m)?.groupValues?.get(1) ?: ""

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun id() = UUID.randomUUID().toString().take(12)
}
