/*
 * Single callback that carries phone events and results as strings.
 */
package info.pelmevan.sip

interface  SipEvents {
    fun on(event: String)
}
