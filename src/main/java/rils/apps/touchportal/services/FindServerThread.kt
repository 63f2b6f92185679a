/*
 * Scans every last-octet variant of the given address for a server on one port, starting one
 * ConnectionScanning probe per host and collecting the hosts that answer. Probe callbacks can run
 * concurrently, so the counters are atomic and additions to servers are synchronized. Progress is
 * reported after every send and every reply. The result list goes to the listener when all 255
 * probes have replied.
 */
package rils.apps.touchportal.services

import android.content.Context
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.connection.ConnectionScanning

class FindServerThread(
    private val context: Context,
    private val ipAddress: String?,
    private val port: Int,
    private val listenerMain: Listener
) : Thread() {

    private val counter = AtomicInteger(0)
    private val sendCounter = AtomicInteger(0)

    private val servers = ArrayList<String>()
    private val serversOld = ArrayList<String>()

    override fun run() {
        super.run()

        Logger.log("Scanning", "Started scan on port $port... ")
        ipAddress?.apply {
            val startDefaultIP = this
            val lastIndexOfDotInIP = startDefaultIP.lastIndexOf(".")
            val ipRangeBehindDot = startDefaultIP.substring(0, lastIndexOfDotInIP + 1)
            for (i in 1..255) {
                val testip = ipRangeBehindDot + i
                ConnectionScanning(
                    testip,
                    port,
                    context,
                    object : ConnectionScanning.Listener {
                        override fun onScanFailed(ip: String) {
                            counter.getAndIncrement()
                            tryFinishing()
                            updateProgress()
                        }

                        override fun onScanSuccess(ip: String) {
                            Logger.log("Scanning", "Found Touch Portal on $testip")
                            synchronized(servers) { servers.add(testip) }
                            counter.getAndIncrement()
                            tryFinishing()
                            updateProgress()
                        }
                    }
                ).start()
                sendCounter.getAndIncrement()
                updateProgress()
                // Spaces probe starts 20 ms apart, so launching all 255 takes at least about 5.1
                // s.
                sleep(20)
            }
        }
    }

    fun tryFinishing() {
        // Counts every reply, failed or successful; after 255 replies the count exceeds 254. Found
        // hosts are passed on if there are any, otherwise serversOld is passed.
        if (counter.get() > 254) {
            if (servers.size > 0) {
                listenerMain.onResult(servers)
            } else {
                listenerMain.onResult(serversOld)
            }
        }
    }

    fun updateProgress() {
        val countOverall = counter.get() + sendCounter.get()
        // Sends and replies each count once toward 510: 100 sent with 40 replied gives 140 / 510 ×
        // 100 ≈ 27.5%.
        val percentage = countOverall.toDouble() / (255 * 2) * 100.0
        listenerMain.onProgress(percentage)
    }

    interface Listener {
        fun onResult(ips: ArrayList<String>)
        fun onProgress(percentage: Double)
    }
}
