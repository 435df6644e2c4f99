package com.selrevio.imagetransmission.contract.parser

/**
 * Called when the camera asks for the date and time (command 0x91 with a first byte of 1).
 */
open interface ParserCallback {
    fun onDateTimeRequest()

}
