/*
 * Test helper that runs hb either in this JVM through hbMain with stdout captured, or as a new JVM
 * process. The new process gets the same class path and the shared temporary home. The home
 * becomes user.home when Hb is first used, so every run finds its properties file there, and the
 * home is deleted at JVM exit. server starts the server command on a thread and returns a Server
 * handle. The handle sends requests with java.net.http and stops the server by a POST to
 * /shutdown.
 */
package org.elvevel.hb

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import org.elvevel.krch.KContext
import org.elvevel.krch.KEnvironmentJVM

// Runs hb as Main does, in this JVM or in a new one, with a home and databases of its own.
object Hb {
  val home: File = createTempDirectory("hb-home").toFile().also {
    System.setProperty("user.home", it.path)
    File(it, ".hb").mkdirs()
    Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() })
  }

  /**
   * Takes a unique name in home and deletes the file, so hb starts with no database at that path.
   */
  fun db(name: String) = File.createTempFile("hb-$name", ".db", home).also { it.delete() }.path

  /**
   * The admin password is pw- followed by the node id, which Server.password repeats.
   */
  fun node(id: String, db: String) = arrayOf("--node-id", id, "--admin-password", "pw-$id", "--db", db)

  fun main(vararg args: String) = hbMain(arrayOf(*args), HBAppJVM(), KEnvironmentJVM(DEFAULT_ENV_SETTINGS))

  /**
   * Synchronized because System.out is shared by the whole process, and runs at the same time
   * would mix their output.
   */
  @Synchronized
  fun run(vararg args: String): Pair<KContext, String> {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
      return main(*args) to out.toString()
    } finally {
      System.setOut(stdout)
    }
  }

  operator fun invoke(vararg args: String) = run(*args).second

  fun process(vararg args: String): Process = ProcessBuilder(
    listOf(
      ProcessHandle.current().info().command().get(), "-Duser.home=${home.path}", "--enable-native-access=ALL-UNNAMED",
      "-cp", System.getProperty("java.class.path"), Main::class.java.name
    ) + args
  ).redirectErrorStream(true).start()

  // Exit code and output of a run in its own JVM
  fun exit(vararg args: String) = process(*args).let { it.waitFor() to it.inputStream.bufferedReader().readText() }

  fun freePort() = ServerSocket(0).use { it.localPort }

  // Starts `hb server` on a free port and waits until it answers
  fun server(node: String, db: String): Server {
    val port = freePort()
    val thread = thread { main(*node(node, db), "server", "--port", "$port") }
    val server = Server(port, "pw-$node", thread)
    // Polls /test up to 100 times, 100 ms apart, about 10 seconds, before giving up.
    repeat(100) { if (runCatching { server.get("/test") }.isSuccess) return server; Thread.sleep(100) }
    error("server did not start")
  }

  class Server(val port: Int, val password: String, val thread: Thread) {
    val url = "http://localhost:$port"

    fun request(method: String, path: String, token: String? = null, body: String = ""): HttpResponse<String> =
      HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("$url$path")).apply {
        token?.let { header("Authorization", "Bearer $it") }
        header("Content-Type", "application/json")
        method(method, HttpRequest.BodyPublishers.ofString(body))
      }.build(), HttpResponse.BodyHandlers.ofString())

    fun get(path: String) = request("GET", path).body()

    fun stop() {
      // Skips the request when the thread has already ended, for example after a test shut the
      // server down itself.
      if (thread.isAlive) request("POST", "/shutdown", password)
      // Waits at most 10 seconds for the server thread.
      thread.join(10_000)
    }
  }
}
