package sender

import android.content.Context
import command.CommandBuilder
import device.CommandTarget
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Sends commands to a TV's command port as one UDP datagram of JSON. */
class CommandSender private constructor() {

    /** Throws when the host does not resolve or the datagram cannot be sent. */
    fun send(context: Context, target: CommandTarget, command: CommandBuilder) {
        val data = command.toJson().toString().toByteArray(Charsets.UTF_8)
        DatagramSocket().use { socket ->
            socket.send(DatagramPacket(data, data.size, InetAddress.getByName(target.host), target.port))
        }
    }

    companion object {
        private val INSTANCE = CommandSender()

        @JvmStatic
        fun instance(): CommandSender = INSTANCE
    }
}
