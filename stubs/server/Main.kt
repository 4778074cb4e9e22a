// Standalone start of the stand-in backend (StubServer): a replacement for the app's server, for tests
// and local runs, not the real server. Args: [port] (default 0 = a free port). Run from the project root.
package stubs.server

fun main(args: Array<String>) {
    val server = StubServer(port = args.firstOrNull()?.toInt() ?: 0).start()
    println("Stub server listening: ${server.url} (WebSocket ${server.wsUrl}); Ctrl-C stops it")
    Thread.currentThread().join()
}
