/*
 * Immutable pairing of a seat number with a player name.
 */
package vn.norbenor.vgame

data class PlayerSeat(val seatNumber: Int, val name: String)
