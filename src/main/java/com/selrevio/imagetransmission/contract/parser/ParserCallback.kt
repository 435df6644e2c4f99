package com.selrevio.imagetransmission.contract.parser

/**
 * Takes no arguments, so implementers learn only that parsing failed, not why.
 */
open interface ParserCallback {
    fun onParseError()

}
