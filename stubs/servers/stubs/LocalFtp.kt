/*
 * Stands in for ftp.marine.ie: MockFtpServer's FakeFtpServer on 127.0.0.1:21 (stubs/hosts maps the
 * name here; port 21 needs root) serving the files of a folder from OSS/modelling/GRIB_Files, with
 * the user and password the app logs in with.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.mockftpserver.core.session.DefaultSession
import org.mockftpserver.core.session.Session
import org.mockftpserver.core.socket.ServerSocketFactory
import org.mockftpserver.fake.FakeFtpServer
import org.mockftpserver.fake.UserAccount
import org.mockftpserver.fake.filesystem.DirectoryEntry
import org.mockftpserver.fake.filesystem.FileEntry
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem

object LocalFtp {
    const val DIRECTORY = "/OSS/modelling/GRIB_Files"
    private var server: FakeFtpServer? = null
    private val loopback = ServerSocketFactory { port -> ServerSocket(port, 50, InetAddress.getLoopbackAddress()) }

    /** Serves the files now in [folder] (again, if already started). */
    @Synchronized
    fun serve(folder: File) {
        val fs = UnixFakeFileSystem()
        fs.add(DirectoryEntry(DIRECTORY))
        folder.listFiles()?.filter { it.isFile }?.forEach { file ->
            fs.add(FileEntry("$DIRECTORY/${file.name}").apply { setContents(file.readBytes()) })
        }
        server?.let { it.fileSystem = fs; return }
        val s = object : FakeFtpServer() {
            init { serverSocketFactory = loopback }

            // passive data sockets on loopback too
            override fun createSession(socket: Socket): Session = super.createSession(socket).also { session ->
                DefaultSession::class.java.getDeclaredField("serverSocketFactory").apply { isAccessible = true }.set(session, loopback)
            }
        }
        s.serverControlPort = 21
        s.addUserAccount(UserAccount("YOUR_FTP_USER", "YOUR_FTP_PASSWORD", "/"))
        s.fileSystem = fs
        s.start()
        val deadline = System.currentTimeMillis() + 5000
        while (!s.isStarted && System.currentTimeMillis() < deadline) Thread.sleep(10)
        check(s.isStarted) { "FTP server did not start on port 21 (busy, or not root?)" }
        server = s
    }
}
