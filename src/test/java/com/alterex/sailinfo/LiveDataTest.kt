/*
 * Exercises LiveDataRepository through internal GPS fixes, an NMEA client over TCP, an NMEA
 * listener over UDP and its private sentence parser. Each test takes a fresh repository from
 * TestUi.freshLiveData and stops location updates afterwards. Values are read from liveData once
 * the looper or a wait has let updates land.
 */
package com.alterex.sailinfo

import androidx.test.core.app.ApplicationProvider
import com.alterex.sailinfo.data.LiveDataRepository
import com.alterex.sailinfo.model.NmeaSettings
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    private val repo = TestUi.freshLiveData()
    private val live get() = repo.liveData.value

    @After
    fun stop() = repo.stopLocationUpdates()

    private fun parse(vararg lines: String) {
        // parseNmeaSentence is private, so reflection feeds it sentences without a socket. The
        // lines go one call at a time and in order, so later sentences see the state left by
        // earlier ones.
        val parser = LiveDataRepository::class.java.getDeclaredMethod("parseNmeaSentence", String::class.java).apply { isAccessible = true }
        lines.forEach { parser.invoke(repo, it) }
    }

    @Test
    fun internalGpsFixReachesLiveData() {
        // started again, e.g. on each screen resume
        repo.startLocationUpdates(false)
        repo.startLocationUpdates(false)
        // 5.14444 m/s × 1.94384 ≈ 10.0 knots for SOG; the bearing becomes COG and the accuracy is
        // passed through.
        TestUi.simulateFix(53.27, -9.05) { speed = 5.14444f; bearing = 270f; accuracy = 3f }
        TestUi.idle()
        assertEquals(53.27, live.lat!!, 1e-9)
        assertEquals(-9.05, live.long!!, 1e-9)
        assertEquals(10.0, live.sog!!, 1e-3)
        assertEquals(270.0, live.cog!!, 1e-9)
        assertEquals(3f, live.accuracy)
        assertEquals("Internal GPS", live.source)
        assertTrue(System.currentTimeMillis() - live.lastGpsTime!! < 5000)
        repo.stopLocationUpdates()
        // The looper runs past one update interval after stopping, and the later fix at 54.0 must
        // still leave the position at 53.27.
        TestUi.idle(1500)   // past the 1 s update interval
        TestUi.simulateFix(54.0, -8.0)
        TestUi.idle()
        assertEquals(53.27, live.lat!!, 1e-9)
    }

    @Test
    fun tcpClientReadsSentencesRecordsThemAndKeepsTheLast50() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            repo.updateSettings(NmeaSettings(useExternalNmea = true, ipAddress = "127.0.0.1", port = server.localPort, protocol = "TCP", recordNmeaLog = true))
            repo.startLocationUpdates(true)
            server.accept().use { boat ->
                val out = boat.getOutputStream().bufferedWriter()
                // The RMC position is in ddmm.mmm form: 48 + 7.038/60 = 48.1173 and 11 + 31/60 ≈
                // 11.516667, as asserted below.
                out.write("\$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n")
                // These are headings 100.0 to 154.0, so seeing 154.0 means all 56 sentences were
                // read.
                repeat(55) { out.write("\$IIHDT,${100 + it}.0,T*00\r\n") }
                out.flush()
                TestUi.waitUntil("55 headings") { live.heading == 154.0 }
                // stopping closes the socket under the blocked read: the instrument sees the close,
                // and the cancelled job posts no error over the connected status
                val job = LiveDataRepository::class.java.getDeclaredField("nmeaJob").apply { isAccessible = true }.get(repo) as Job
                repo.stopLocationUpdates()
                runBlocking { job.join() }
                boat.soTimeout = 5000
                assertEquals(-1, boat.getInputStream().read())
            }
        }
        assertEquals("Connected TCP", live.nmeaStatus)
        assertEquals(48.1173, live.lat!!, 1e-4)
        assertEquals(11.516667, live.long!!, 1e-6)
        assertEquals("NMEA", live.source)
        // Memory keeps only the last 50 of the 56 sentences, ending with the final heading. The
        // file written because recordNmeaLog is on holds all 56.
        assertEquals(50, live.nmeaRawLog.size)
        assertEquals("\$IIHDT,154.0,T*00", live.nmeaRawLog.last())
        val log = File(ApplicationProvider.getApplicationContext<android.content.Context>().getExternalFilesDir(null), repo.getLogFileName())
        assertTrue(log.name.matches(Regex("""SailInfo_Log_\d{8}_\d{6}\.txt""")))
        assertEquals(56, log.readLines().size)
    }

    @Test
    fun udpListenerParsesEverySentenceOfADatagram() {
        val port = DatagramSocket(0).use { it.localPort }
        repo.updateSettings(NmeaSettings(useExternalNmea = true, ipAddress = "127.0.0.1", port = port, protocol = "UDP"))
        repo.startLocationUpdates(false)
        // A datagram sent before the listener binds would be lost, so the test waits for the
        // Listening status first.
        TestUi.waitUntil("UDP listening") { live.nmeaStatus.startsWith("Listening UDP") }
        // One datagram carries two sentences, split by CRLF and by a bare LF. MWV with reference R
        // gives apparent wind, with 10 m/s ≈ 19.4384 kn, and MWD gives a true speed of 12.5 knots.
        val datagram = "\$WIMWV,045.0,R,10.0,M,A*00\r\n\$WIMWD,200.0,T,190.0,M,12.5,N,6.4,M*00\n".toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(datagram, datagram.size, InetAddress.getLoopbackAddress(), port)) }
        TestUi.waitUntil("wind over UDP") { live.twd != null }
        assertEquals(45.0, live.awa!!, 1e-9)
        assertEquals(19.4384, live.aws!!, 1e-9)
        assertEquals(12.5, live.tws!!, 1e-9)
    }

    @Test
    fun parserRules() {
        // positions only in NMEA mode; invalid RMC (V) and GGA (fix 0) ignored; checksum and talker cut
        parse("\$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A")
        // Before startLocationUpdates(true), an RMC position is ignored.
        assertNull(live.lat)
        repo.startLocationUpdates(true)
        parse("\$GNRMC,123519,V,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", "\$GPGGA,123519,4807.038,S,01131.000,W,0,08,0.9,545.4,M,46.9,M,,*47")
        assertNull(live.lat)
        // Text before the $ is skipped. 4916.45 S gives -(49 + 16.45/60) = -49.274167, 12311.12 W
        // gives -123.185333, and the HDOP field 0.9 becomes the accuracy.
        parse("junk\$GPGGA,123519,4916.45,S,12311.12,W,1,08,0.9,545.4,M,46.9,M,,*47")
        assertEquals(-49.274167, live.lat!!, 1e-6)
        assertEquals(-123.185333, live.long!!, 1e-6)
        assertEquals(0.9f, live.accuracy)
        // wind: units to knots, R/T references, L/R sides
        parse("\$WIMWV,030.0,T,10.0,K,A*00")
        assertEquals(30.0, live.twa!!, 1e-9)
        // 10 km/h ÷ 1.852 ≈ 5.39957 kn, and reference T fills the true wind angle and speed.
        assertEquals(5.39957, live.tws!!, 1e-9)
        // An unknown reference X changes nothing, so TWS keeps 5.39957.
        parse("\$WIMWV,030.0,X,10.0,N,A*00")
        assertEquals(5.39957, live.tws!!, 1e-9)
        parse("\$IIVWR,30.0,L,8.0,N,4.1,M,14.8,K*00")
        // Side L turns 30° into 360 − 30 = 330°.
        assertEquals(330.0, live.awa!!, 1e-9)
        assertEquals(8.0, live.aws!!, 1e-9)
        parse("\$IIVWT,40.0,R,7.0,N,3.6,M,13.0,K*00")
        assertEquals(40.0, live.twa!!, 1e-9)
        // TWA from TWD and heading, wrapped into 0..360
        parse("\$IIMWD,10.0,T,5.0,M,11.0,N,5.7,M*00", "\$IIHDG,350.0,,,,*00")
        // TWD 10 minus heading 350 is −340, and adding 360 gives 20.
        assertEquals(20.0, live.twa!!, 1e-9)
        parse("\$IIVHW,,T,,M,6.0,N,11.1,K*00")
        assertNull(live.stw)
        parse("\$IIVHW,100.0,T,,M,6.0,N,11.1,K*00")
        assertEquals(6.0, live.stw!!, 1e-9)
        // Heading 100 from VHW gives TWA 10 − 100 = −90, wrapped to 270.
        assertEquals(270.0, live.twa!!, 1e-9)
    }
}
