/*
 * A stand-in for the app's chat server (chat.facebook.com:5222), which can't be reached here.
 * Built on Apache Vysper 0.7; it listens on 127.0.0.1 only, and is meant for tests and local runs.
 * Accounts and rosters come from the data file /chatserver/accounts.txt on the class path; STARTTLS uses the
 * self-signed certificate in /chatserver/standin-server.jks (CN and SAN = chat.facebook.com); logins use SASL PLAIN.
 * Clients reach it by resolving chat.facebook.com to 127.0.0.1 (e.g. -Djdk.net.hosts.file=<file>).
 */
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

public class StandInChatServer {
    public static final String DOMAIN = "chat.facebook.com";
    public static final int PORT = 5222;
    private static final String ACCOUNTS = "/chatserver/accounts.txt", KEYSTORE = "/chatserver/standin-server.jks";
    private static final String KEYSTORE_PASSWORD = "standin-pw";

    private final XMPPServer server;

    private StandInChatServer(XMPPServer server) { this.server = server; }

    /** Reads the accounts file and the keystore from the class path and starts the server on 127.0.0.1:5222. */
    public static StandInChatServer start() throws Exception {
        // Accounts and rosters live in memory only. Anything clients change is lost when this
        // server stops, and only the users listed in the accounts file exist, unlike the real chat
        // server.
        MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
        loadAccounts((AccountManagement) storage.retrieve(AccountManagement.class),
                (RosterManager) storage.retrieve(RosterManager.class));
        XMPPServer s = new XMPPServer(DOMAIN);                  // its default SASL mechanisms: PLAIN only
        s.setStorageProviderRegistry(storage);
        s.setTLSCertificateInfo(resource(KEYSTORE), KEYSTORE_PASSWORD);   // Vysper reads and closes it
        s.addEndpoint(new LoopbackEndpoint());
        s.start();
        return new StandInChatServer(s);
    }

    public void stop() { server.stop(); }

    public static void main(String[] args) throws Exception {
        final StandInChatServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in chat server for " + DOMAIN + " listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    private static void loadAccounts(AccountManagement accounts, RosterManager rosters) throws Exception {
        Map<String, String> names = new LinkedHashMap<>();
        List<String[]> rosterLines = new ArrayList<>();
        try (InputStream in = resource(ACCOUNTS)) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty() || w[0].startsWith("#")) continue;
                if (w[0].equals("account") && w.length >= 4) {
                    accounts.addUser(jid(w[1]), w[2]);
                    names.put(w[1], String.join(" ", Arrays.copyOfRange(w, 3, w.length)));
                } else if (w[0].equals("roster") && w.length >= 3) {
                    rosterLines.add(w);
                } else {
                    throw new IOException(ACCOUNTS + ": bad line: " + line);
                }
            }
        }
        for (String[] w : rosterLines)
            for (int i = 2; i < w.length; i++) {
                if (!names.containsKey(w[1]) || !names.containsKey(w[i]))
                    throw new IOException(ACCOUNTS + ": roster names an unknown user: " + String.join(" ", w));
                rosters.addContact(jid(w[1]), new RosterItem(jid(w[i]), names.get(w[i]),
                        SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
            }
    }

    private static EntityImpl jid(String user) throws Exception { return EntityImpl.parse(user + "@" + DOMAIN); }

    private static InputStream resource(String name) throws IOException {
        InputStream in = StandInChatServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException(name + " not on the class path");
        return in;
    }

    /** The context, with TLSv1.2 only: MINA 2.0.2 can miss the stream header that follows a TLSv1.3 handshake. */
    private static SSLContext tlsV12Only(final SSLContext d) {
        return new SSLContext(new SSLContextSpi() {
            protected void engineInit(KeyManager[] k, TrustManager[] t, SecureRandom r) { throw new UnsupportedOperationException(); }
            protected SSLSocketFactory engineGetSocketFactory() { return d.getSocketFactory(); }
            protected SSLServerSocketFactory engineGetServerSocketFactory() { return d.getServerSocketFactory(); }
            protected SSLEngine engineCreateSSLEngine() { return only(d.createSSLEngine()); }
            protected SSLEngine engineCreateSSLEngine(String host, int port) { return only(d.createSSLEngine(host, port)); }
            protected SSLSessionContext engineGetServerSessionContext() { return d.getServerSessionContext(); }
            protected SSLSessionContext engineGetClientSessionContext() { return d.getClientSessionContext(); }
            private SSLEngine only(SSLEngine e) { e.setEnabledProtocols(new String[] {"TLSv1.2"}); return e; }
        }, d.getProvider(), d.getProtocol()) { };
    }

    /** Vysper's TCPEndpoint binds 0.0.0.0; this one binds 127.0.0.1, and sets up the context before it listens. */
    private static class LoopbackEndpoint implements Endpoint {
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;
        private ExecutorService delivery;

        public void setServerRuntimeContext(ServerRuntimeContext c) { context = c; }

        public void start() throws IOException {
            DefaultServerRuntimeContext ctx = (DefaultServerRuntimeContext) context;
            final SSLContext tls = tlsV12Only(ctx.getSslContext());
            ctx.setTlsContextFactory(() -> tls);
            // Vysper 0.7 hands stanzas to thread pools, which reorders them: logins then stall now and then, and
            // messages overtake each other. So: each session's stanzas processed in order, and one delivery thread.
            set(ctx, DefaultServerRuntimeContext.class, "stanzaProcessor", new ProtocolWorker());
            Object relay = get(ctx.getStanzaRelay(), StanzaRelayBroker.class, "internalRelay");
            ((ExecutorService) get(relay, DeliveringInternalInboundStanzaRelay.class, "executor")).shutdown();
            delivery = Executors.newSingleThreadExecutor();
            set(relay, DeliveringInternalInboundStanzaRelay.class, "executor", delivery);

            NioSocketAcceptor a = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            a.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            a.setHandler(handler);
            a.setReuseAddress(true);
            a.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT));
            acceptor = a;
        }

        public void stop() {
            if (acceptor != null) { acceptor.unbind(); acceptor.dispose(); acceptor = null; }
            if (delivery != null) { delivery.shutdown(); delivery = null; }   // Vysper never stops its own pool
        }

        private static Object get(Object o, Class<?> c, String field) {
            try { Field f = c.getDeclaredField(field); f.setAccessible(true); return f.get(o); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }

        private static void set(Object o, Class<?> c, String field, Object value) {
            try { Field f = c.getDeclaredField(field); f.setAccessible(true); f.set(o, value); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }
}
