/*
 * Runs the updater against a local HTTP server started fresh for each test on a free port. The
 * server answers by request path from the release map, and for release/filelist.zip it sends the
 * text built up in lista, optionally held back until seguraLista is released. Helpers write local
 * files, publish remote files along with their list lines, and poll the Swing state for up to 15
 * seconds. The working directory must be target/app, whose contents are wiped before each test.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.JDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Roda na pasta de trabalho target/app (pom.xml): ela é a pasta da aplicação. */
public class AutoUpdaterTest {

    private HttpServer server;
    private String url;
    /**
     * Keys are request paths without the leading slash, e.g. "release/app.txt".
     */
    private final Map<String, byte[]> release = new HashMap<>();
    /**
     * Body of the remote file list, one line per published file, read when each list request
     * arrives.
     */
    private final StringBuilder lista = new StringBuilder();
    /**
     * Synchronized because the handler adds from server threads while the test thread reads.
     */
    private final List<String> pedidos = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch pedidoLista = new CountDownLatch(1);
    /**
     * Null except in the cancel test, where it makes the list response wait.
     */
    private CountDownLatch seguraLista;

    @Before
    public void setUp() throws IOException {
        // Guards against the next line deleting the contents of some other directory.
        assertTrue(new File("").getAbsolutePath().endsWith("target" + File.separator + "app"));
        apaga(new File("."));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Normalizing first means a request for /release/../outside.txt maps to the key
            // outside.txt, which the failure test stores.
            String nome = ex.getRequestURI().normalize().getPath().substring(1);
            pedidos.add(nome);
            byte[] dados = release.get(nome);
            if (nome.equals("release/filelist.zip")) {
                pedidoLista.countDown();
                try {
                    if (seguraLista != null) {
                        // Holds the handler thread; an interruption is ignored and the list is
                        // still served.
                        seguraLista.await();
                    }
                } catch (InterruptedException e) {
                }
                dados = lista.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (dados == null) {
                // -1 declares an empty body.
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, dados.length);
                ex.getResponseBody().write(dados);
            }
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/release/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Disposing every window keeps a dialog from one test from being found by janela in the
        // next.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    public void atualizaArquivosAlteradosENovos() throws Exception {
        escreve("app.txt", "velho");
        escreve("igual.txt", "igual");
        publica("app.txt", "novo");
        publica("igual.txt", "igual");
        publica("sub/novo.txt", "criado");

        AutoUpdater u = new AutoUpdater(null, url, "app.jar");
        u.UpdateGui();

        espera(u, "Update Completo.");
        assertTrue(janela("Updater").isShowing());
        assertEquals("novo", le("app.txt"));
        assertEquals("criado", le("sub/novo.txt"));
        // igual.txt has the same content on both sides, so the test expects it never to be
        // fetched.
        assertFalse(pedidos.contains("release/igual.txt"));
    }

    @Test
    public void falhasSaoContadasENadaSaiDaPasta() throws Exception {
        escreve("app.txt", "velho");
        // A stale server list left in downloads/ whose hash differs from the local app.txt.
        escreve("downloads/serverfilelist.lst", linha("app.txt", "antigo"));
        int porta;
        // Binding and closing at once yields a port with nothing listening, so the check cannot
        // connect.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        AutoUpdater fora = new AutoUpdater(null, "http://127.0.0.1:" + porta + "/", "app.jar");
        // Run on another thread because the test must close the dialog that checkUpdates shows,
        // then expects 0.
        FutureTask<Integer> check = new FutureTask<>(fora::checkUpdates);
        new Thread(check).start();
        janela("Verificar atualizações !!!").dispose();
        assertEquals(0, (int) check.get(15, TimeUnit.SECONDS));

        // Three expected failures: falta.txt gets a 404, ../outside.txt points outside the folder,
        // and app.txt below is served with content that does not match its listed hash.
        lista.append(linha("falta.txt", "x")).append(linha("../outside.txt", "fora"));
        release.put("outside.txt", "fora".getBytes(StandardCharsets.UTF_8));
        lista.append(linha("app.txt", "novo"));
        release.put("release/app.txt", "alterado".getBytes(StandardCharsets.UTF_8));
        AutoUpdater u = new AutoUpdater(null, url, "app.jar");
        u.UpdateGui();

        espera(u, "Falha no download de 3 arquivos.");
        assertEquals("velho", le("app.txt"));
        assertFalse(new File("../outside.txt").exists());
        assertFalse(new File("outside.txt").exists());
    }

    @Test
    public void fecharDuranteAVerificacaoCancela() throws Exception {
        escreve("app.txt", "velho");
        publica("app.txt", "novo");
        seguraLista = new CountDownLatch(1);

        AutoUpdater u = new AutoUpdater(null, url, "app.jar");
        // Looked up before UpdateGui, so the test expects the constructor to show the dialog
        // already.
        JDialog janela = janela("Updater");
        u.UpdateGui();
        // Ensures the list request is under way and blocked before the window is closed.
        assertTrue(pedidoLista.await(15, TimeUnit.SECONDS));
        janela.dispatchEvent(new WindowEvent(janela, WindowEvent.WINDOW_CLOSING));
        assertEquals("Aguardando verificação ....", u.txtAct.getText());
        seguraLista.countDown();

        espera(() -> !janela.isDisplayable());
        assertEquals("Atualização cancelada", u.txtAct.getText());
        assertEquals("velho", le("app.txt"));
        // Only the list was requested; no file was downloaded after the cancel.
        assertEquals(Arrays.asList("release/filelist.zip"), pedidos);
    }

    @Test
    public void configuraListaPastaEExclusoes() throws Exception {
        escreve("app.txt", "velho");
        escreve("senha.cfg", "s");
        escreve("debug.log", "l");
        escreve("LEIAME", "sem extensão");
        publica("app.txt", "novo");

        AutoUpdater u = new AutoUpdater(null, url, "app.jar");
        u.setListName("lista.txt");
        u.setDownDir("tmpdl/");
        u.addDeny("senha.cfg");
        u.addEx("log");
        u.UpdateGui();

        espera(u, "Update Completo.");
        String local = le("clientelista.txt");
        assertFalse(local.contains("senha.cfg"));
        assertFalse(local.contains(".log="));
        // A file with no extension is still listed even though "log" is excluded.
        assertTrue(local.contains("./LEIAME="));
        assertTrue(new File("tmpdl/serverlista.txt").isFile());
        assertEquals("novo", le("tmpdl/app.txt"));
        assertEquals("novo", le("app.txt"));
    }

    private void publica(String caminho, String texto) throws Exception {
        release.put("release/" + caminho, texto.getBytes(StandardCharsets.UTF_8));
        lista.append(linha(caminho, texto));
    }

    /**
     * Builds "./path=md5=length\n" with the MD5 as 32 zero-padded lowercase hex digits and the
     * length in UTF-8 bytes, so "novo" ends in "=4".
     */
    private static String linha(String caminho, String texto) throws Exception {
        byte[] dados = texto.getBytes(StandardCharsets.UTF_8);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(dados);
        return "./" + caminho + "=" + String.format("%032x", new BigInteger(1, md5)) + "=" + dados.length + "\n";
    }

    private static void escreve(String caminho, String texto) throws IOException {
        // Made absolute so getParentFile is not null for a bare name like "app.txt".
        File f = new File(caminho).getAbsoluteFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    private static String le(String caminho) throws IOException {
        return new String(Files.readAllBytes(new File(caminho).toPath()), StandardCharsets.UTF_8);
    }

    private static void apaga(File pasta) {
        // listFiles returns null for a plain file, which ends the recursion.
        File[] filhos = pasta.listFiles();
        if (filhos != null) {
            for (File f : filhos) {
                apaga(f);
                // Deleting after the recursive call means each directory is already empty.
                f.delete();
            }
        }
    }

    private static void espera(BooleanSupplier condicao) throws InterruptedException {
        // At most 300 × 50 ms = 15 s; on timeout it returns quietly and callers assert.
        for (int i = 0; i < 300 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private static void espera(AutoUpdater u, String texto) throws InterruptedException {
        espera(() -> texto.equals(u.txtAct.getText()));
        assertEquals(texto, u.txtAct.getText());
    }

    private static JDialog janela(String titulo) throws InterruptedException {
        // One-element array because the lambda can only capture an effectively final variable.
        JDialog[] achada = new JDialog[1];
        espera(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && titulo.equals(((JDialog) w).getTitle()) && w.isShowing()) {
                    achada[0] = (JDialog) w;
                }
            }
            return achada[0] != null;
        });
        // Null if no showing dialog with that title appeared within 15 s.
        return achada[0];
    }
}
