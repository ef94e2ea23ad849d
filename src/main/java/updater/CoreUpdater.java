/*
 * Compares a locally built list of files, MD5 hashes and sizes against a list fetched from a
 * server. Files whose hash differs are downloaded into a staging directory, verified, and copied
 * over the working-directory copy. checkUpdates writes "cliente"+listName by walking the current
 * directory, fetches the server list into downDir as "server"+listName, and fills downList,
 * downHash and downTotal. Update then downloads and installs those entries and marks the staging
 * files for deletion at JVM exit. The progress bars and label are assigned by a subclass and must
 * exist before any of this runs.
 */
package updater;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

class CoreUpdater {

    private String ServerURL;
    private String downDir;
    private String listName;
    protected JProgressBar barraAtual;
    protected JProgressBar barraGeral;
    protected JLabel txtAct;

    /**
     * Sum of the sizes the server list gives for the queued files. It is the denominator of the
     * overall progress, while downSize counts the bytes received so far.
     */
    private long downTotal;
    private int downSize;
    /**
     * downCont is the number of queued files, shown in the "i/n" label. downFail counts files that
     * failed to download, verify or install.
     */
    private int downCont;
    private int downFail;
    /**
     * downList holds the relative paths to fetch, and downHash maps each of them to its expected
     * hex MD5. downDeny lists exact file names, and downEx lists extensions, that are skipped when
     * the client list is built.
     */
    private List<String> downList;
    private List<String> downDeny;
    private List<String> downEx;
    private Map<String, String> downHash;
    /**
     * checkUpdates sets this. Until it is true, Update runs the check first instead of
     * downloading.
     */
    private boolean check;
    private String jar;

    public CoreUpdater(String serverURL, String JAR) {

        ServerURL = serverURL;
        downDir = "downloads/";
        downList = new ArrayList<>();
        downDeny = new ArrayList<>();
        downEx = new ArrayList<>();
        downHash = new HashMap<>();
        listName = "filelist.lst";
        downTotal = 0;
        downSize = 0;
        check = false;
        downCont = 0;
        downFail = 0;
        jar = JAR;

    }

    /**
     * Starts "java -jar" with the configured jar as a separate process. The JVM exits whether or
     * not exec succeeded; an exec failure is only printed.
     */
    private void launch() {
        String run[] = {"java", "-jar", jar};
        try {
            Runtime.getRuntime().exec(run);
        } catch (Exception ex) {
            System.err.println(ex.getMessage());

        }
        System.exit(0);
    }

    public void restart() {
        launch();
    }

    public void addDeny(String arquivo) {
        downDeny.add(arquivo);
    }

    public void addEx(String ext) {
        downEx.add(ext);
    }

    public void setListName(String listName) {
        this.listName = listName;

    }

    public void setDownDir(String downDir) {
        this.downDir = downDir;
    }

    /**
     * Fetches a single URL into downDir+loc and shows progress on barraGeral. On an I/O error it
     * shows a dialog and rethrows, so checkUpdates stops before createDownList.
     */
    private void downloadFile(String link, String loc) throws IOException {
        InputStream is = null;
        BufferedOutputStream fOut = null;
        try {
            txtAct.setText("Downloading: " + loc);
            //Mostra o arquivo que está sendo baixado

            URL url = new URL(link);
            URLConnection conn = url.openConnection();
            is = conn.getInputStream();
            long max = conn.getContentLength();

            File novoArq = new File(downDir + loc);
            File novoArq2 = new File(novoArq.getParent());
            File novoArk = new File(novoArq2.getAbsolutePath() + "/" + novoArq.getName());

            if (!novoArq2.isDirectory()) {
                novoArq2.mkdirs();
                novoArk.createNewFile();
            } else {
                novoArk.createNewFile();
            }
            fOut = new BufferedOutputStream(new FileOutputStream(novoArq));
            byte[] buffer = new byte[32 * 1024];
            int bytesRead = 0;
            int in = 0;

            while ((bytesRead = is.read(buffer)) != -1) {
                fOut.write(buffer, 0, bytesRead);
                in += bytesRead;
                // For example, 16384 of 65536 bytes read gives 25.
                int pt = getPct(max, in);
                barraGeral.setValue(pt);
                barraAtual.setString(pt + " %");

            }

            fOut.flush();
            fOut.close();
            is.close();

        } catch (IOException ex) {
            Logger.getLogger(CoreUpdater.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            JOptionPane.showMessageDialog(null, "Falha ao conectar ao servidor", "Verificar atualizações !!!", JOptionPane.ERROR_MESSAGE);
            throw ex;
        } finally {
            close(fOut);
            close(is);
        }

    }

    /**
     * For each queued path, the file is downloaded to staging, checked against downHash and copied
     * to the same relative path under the working directory. A failure on one file raises downFail
     * and the loop moves on to the next file.
     */
    private void downloadFiles() {

        for (int i = 0; i < downList.size(); i++) {
            InputStream is = null;
            BufferedOutputStream fOut = null;
            try {

                String arquivo = downList.get(i);
                // The entry is used both as the staging path under downDir and as the install path
                // relative to ".", so it must resolve inside each. Otherwise it is counted as a
                // failure.
                if (!isInside(new File(downDir), new File(downDir + arquivo))
                        || !isInside(new File("."), new File(arquivo))) {
                    throw new IOException("Caminho inválido: " + arquivo);
                }

                txtAct.setText("Downloading: " + arquivo);
                //Mostra o arquivo que está sendo baixado
                URL url = new URL(ServerURL + arquivo.replace(" ", "%20"));
                URLConnection conn = url.openConnection();
                is = conn.getInputStream();
                long max = conn.getContentLength();

                File novoArq = new File(downDir + arquivo);
                File novoArq2 = new File(novoArq.getParent());
                File novoArk = new File(novoArq2.getAbsolutePath() + "/" + novoArq.getName());

                if (!novoArq2.isDirectory()) {
                    novoArq2.mkdirs();
                    novoArk.createNewFile();
                } else {
                    novoArk.createNewFile();
                }

                fOut = new BufferedOutputStream(new FileOutputStream(novoArq));
                byte[] buffer = new byte[32 * 1024];
                int bytesRead = 0;
                int in = 0;

                while ((bytesRead = is.read(buffer)) != -1) {
                    fOut.write(buffer, 0, bytesRead);
                    // A lista do servidor não conta no progresso
                    if (!novoArk.getName().equalsIgnoreCase("server" + listName)) {

                        in += bytesRead;
                        downSize += bytesRead;
                        int pt = getPct(max, in);
                        // For example, downTotal 200000 and downSize 50000 give 25, and the label
                        // reads "25% 48 KB/195 KB" because the division by 1024 is integer
                        // division.
                        int ptt = getPct(downTotal, downSize);
                        barraAtual.setValue(pt);
                        // Java evaluates + from left to right, so i + 1 is added as numbers before
                        // the concatenation, giving labels such as "2/5 40 %".
                        barraAtual.setString(i + 1 + "/" + downCont + " " + pt + " %");
                        barraGeral.setString(ptt + "% " + downSize / 1024 + " KB/" + downTotal / 1024 + " KB");
                        barraGeral.setValue(ptt);
                    }
                }

                fOut.flush();
                fOut.close();
                is.close();
                // Compares the staged file's lowercase hex digest with the server hash, ignoring
                // case. A path with no entry in downHash yields null, which compares as unequal
                // and counts as a failure.
                if (!readByte(Checksum(novoArk.getPath())).equalsIgnoreCase(downHash.get(arquivo))) {
                    throw new IOException("MD5 inválido: " + arquivo);
                }

                File f = new File(arquivo);
                File fp = new File(f.getParent());
                txtAct.setText("[Atualizando] " + arquivo);

                // Missing parent directories of the install path are created before the copy.
                if (!fp.isDirectory()) {
                    fp.mkdirs();

                }
                copy(novoArk.getAbsoluteFile(), f.getAbsoluteFile());

            } catch (IOException | NoSuchAlgorithmException ex) {
                System.out.println("FAIL=" + downList.get(i));
                downFail++;

            } finally {
                close(fOut);
                close(is);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. Appending a
     * separator to the base keeps "downloads2" from matching the base "downloads"; a target equal
     * to the base counts as inside.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String b = base.getAbsoluteFile().getCanonicalPath();
        String t = target.getAbsoluteFile().getCanonicalPath();
        String prefix = b.endsWith(File.separator) ? b : b + File.separator;
        return t.equals(b) || t.startsWith(prefix);
    }

    /**
     * Prints close failures instead of throwing them, so a finally block does not replace the
     * exception already in flight.
     */
    private void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
            }
        }
    }

    /**
     * Multiplying by 100L makes the product a long, so it does not overflow int for large byte
     * counts. The result is truncated, for example 1999 of 10000 gives 19.
     */
    private int getPct(long total, int atual) {
        return (int) (atual * 100L / total);
    }

    /**
     * Only registers deleteOnExit, so nothing is removed before the JVM exits, and f itself is not
     * registered. Deletion runs in reverse order of registration, so each directory is deleted
     * after the contents registered after it.
     */
    private void remove(File f) {
        File[] files = f.listFiles();
        for (File ff : files) {
            if (ff.isDirectory()) {
                ff.deleteOnExit();
                remove(ff);
            } else {
                ff.deleteOnExit();
            }
        }
    }

    /**
     * Overwrites dtFile. try-with-resources closes both streams even when a read or write fails.
     */
    public void copy(File srFile, File dtFile) throws FileNotFoundException, IOException {
        try (InputStream in = new FileInputStream(srFile); OutputStream out = new FileOutputStream(dtFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {

                out.write(buf, 0, len);

            }
        }
    }

    /**
     * Reads the file in 1 KB chunks and returns the 16-byte MD5 digest.
     */
    private byte[] Checksum(String file) throws NoSuchAlgorithmException, FileNotFoundException, IOException {
        byte[] buffer = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream is = new FileInputStream(file);
        int nread;
        while ((nread = is.read(buffer)) != -1) {
            md.update(buffer, 0, nread);
        }
        is.close();

        return md.digest();

    }

    /**
     * Writes two lowercase hex characters per byte and pads with a leading zero, so 0x0A becomes
     * "0a" and -1 becomes "ff".
     */
    private String readByte(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            if ((0xff & hash[i]) < 0x10) {
                hexString.append("0").append(Integer.toHexString((0xFF & hash[i])));
            } else {
                hexString.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return (hexString.toString());
    }

    /**
     * createFileList appends to the client list, so the previous list is deleted first to keep
     * entries from piling up.
     */
    private void createFilelist() throws IOException, NoSuchAlgorithmException {

        File f = new File(".");
        File f1 = new File("cliente" + listName);
        f1.delete();
        createFileList(f);

    }

    /**
     * If check is already set, this downloads, reports and cleans. Otherwise it runs checkUpdates
     * and, when that finds updates, recurses once; checkUpdates has set check by then, so the
     * recursive call takes the first branch.
     */
    public void Update() {
        if (check) {

            downloadFiles();
            if (downFail > 0) {
                txtAct.setText("Falha no download de " + downFail + " arquivos.");
            } else {
                txtAct.setText("Update Completo.");
            }
            Clean();
        } else {
            int c = checkUpdates();
            if (c > 0) {
                Update();

            }
        }
    }

    /**
     * Returns the number of files queued. Any I/O or digest error is logged and yields 0, yet
     * check is still set to true.
     */
    public int checkUpdates() {
        int c = 0;
        try {
            barraAtual.setIndeterminate(true);
            createFilelist();
            barraAtual.setIndeterminate(false);
            barraAtual.setString("Verificação do cliente completa");
            barraGeral.setString("Verificando servidor");
            // The server list is saved as downDir+"server"+listName, which is the path
            // createDownList reads.
            downloadFile(ServerURL + "filelist.zip", "server" + listName);
            c = createDownList();
            barraGeral.setString("Verificação do servidor completa");
            txtAct.setText(c + " Atualizações a aplicar.");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CoreUpdater.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CoreUpdater.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CoreUpdater.class.getName()).log(Level.SEVERE, null, ex);
        }

        downCont = c;
        check = true;
        return c;

    }

    private void Clean() {
        File d = new File(downDir);
        if (d.exists()) {
            remove(d.getAbsoluteFile());

        }
    }

    /**
     * Parses lines of the form "./lib/a.jar=abc123=2048" into path → {hash, size}. If the first
     * line does not start with "./", the whole file counts as empty. Lines with fewer than three
     * parts are printed and skipped.
     */
    private HashMap<String, Object[]> loadmap(String file) throws FileNotFoundException, IOException {
        HashMap<String, Object[]> map = new HashMap<>();
        FileReader arq = new FileReader(file);
        BufferedReader lerArq = new BufferedReader(arq);
        String linha = lerArq.readLine();

        if (linha != null && !linha.startsWith("./")) {
            linha = null;
        }
        while (linha != null) {
            String[] s = linha.split("\\=");
            if (s.length < 3) {
                System.out.println(s[0]);
            } else {
                map.put(s[0], new Object[]{s[1], s[2]});

            }
            linha = lerArq.readLine();
        }

        arq.close();
        return map;
    }

    /**
     * Queues every server entry whose hash differs, ignoring case, from the client's hash, or that
     * the client list lacks. Each queued entry adds its server size to downTotal. Entries that
     * only the client list has are ignored.
     */
    private int createDownList() throws FileNotFoundException, IOException {

        HashMap<String, Object[]> mapcliente = loadmap("cliente" + listName);
        HashMap<String, Object[]> mapserver = loadmap(downDir + "server" + listName);

        Iterator<Map.Entry<String, Object[]>> it = mapserver.entrySet().iterator();
        int cont = 0;
        while (it.hasNext()) {
            Map.Entry<String, Object[]> pairs = it.next();
            String c = "";
            Object[] aux = pairs.getValue();
            String s = (String) aux[0];

            Object[] aux2 = mapcliente.get(pairs.getKey());
            if (aux2 == null) {
                c = "";
            } else {
                c = (String) aux2[0];
            }
            if (!s.equalsIgnoreCase(c)) {
                downTotal += Integer.parseInt(aux[1] + "");
                downList.add(pairs.getKey());
                downHash.put(pairs.getKey(), s);
                cont++;

            }
            it.remove();
        }

        return cont;
    }

    private boolean checkDeny(String arquivo) {
        boolean deny = false;
        for (int i = 0; i < downDeny.size(); i++) {
            if (arquivo.equalsIgnoreCase(downDeny.get(i))) {
                deny = true;
                break;
            }

        }

        return deny;
    }

    /**
     * Returns the text after the last dot. For example, "app.tar.gz" gives "gz", ".bashrc" gives
     * "bashrc", and "README" and "a." give null because split drops trailing empty strings.
     */
    public String getExt(String arq) {
        String aux = null;
        String[] ext = arq.split("\\.");
        int i = ext.length;
        if (i > 1) {
            aux = ext[i - 1];
        }

        return aux;
    }

    /**
     * A null extension matches nothing, because equalsIgnoreCase(null) is false.
     */
    private boolean checkEx(String ext) {
        boolean deny = false;
        for (int i = 0; i < downEx.size(); i++) {
            if (downEx.get(i).equalsIgnoreCase(ext)) {
                deny = true;
                break;
            }

        }

        return deny;
    }

    /**
     * Walks the tree from the given file. Each regular file that is not one of the two list files,
     * not inside downDir, and not excluded by name or extension gets the line
     * "parent/name=md5=size". Backslashes are turned into forward slashes so that paths take the
     * same form as the "./" entries loadmap expects.
     */
    private void createFileList(File aFile) throws IOException, NoSuchAlgorithmException {

        if (aFile.isFile()) {
            if (!aFile.getName().equalsIgnoreCase("server" + listName) && !aFile.getName().equalsIgnoreCase("cliente" + listName)
                    && !isInside(new File(downDir), aFile) && !checkDeny(aFile.getName())
                    && !checkEx(getExt(aFile.getName()))) {
                String txt = "Verificando [FILE] " + aFile.getPath();
                barraGeral.setString(txt);
                String arq = aFile.getParent().replace("\\", "/");

                arq = arq + "/" + aFile.getName();

                long t = aFile.length();

                byte[] hash = Checksum(aFile.getPath());
                // The list is opened in append mode and closed again for every file.
                FileWriter fstream = new FileWriter("cliente" + listName, true);
                BufferedWriter fbw = new BufferedWriter(fstream);
                fbw.write(arq + "=" + readByte(hash) + "=" + t);
                fbw.newLine();
                fbw.close();
            }
        } else if (aFile.isDirectory()) {
            File[] listOfFiles = aFile.listFiles();
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    createFileList(listOfFiles[i]);
                }
            }
        }

    }

}
