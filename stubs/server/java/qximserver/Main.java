package qximserver;

/**
 * Runs the stand-in IM backend (ImServer) until the process ends. Argument: [httpPort], 0 or none
 * for a free port; the WebSocket server takes httpPort + 1 (a free port when 0).
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        ImServer server = ImServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("HTTP " + server.apiBase());
        System.out.println("WS   " + server.wsBase());
    }
}
