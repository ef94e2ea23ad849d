/*
 * Shows a modal progress dialog and runs the inherited update check and download on background
 * threads. The constructor builds the widgets that CoreUpdater writes progress into. It then shows
 * the dialog from a separate thread, because setVisible on a modal dialog blocks until the dialog
 * closes. UpdateGui starts a second thread that checks, updates and then reveals the restart
 * button. Closing the window interrupts whichever thread the worker field holds, and the dialog
 * only disposes once the close flag is set.
 */
package updater;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class AutoUpdater extends CoreUpdater {

    private JDialog janela;
    private JButton btnReiniciar;
    private JPanel container;
    /**
     * Both makeVisible and UpdateGui overwrite this field, so the window listener can only
     * interrupt the most recently started thread.
     */
    private Thread worker;
    /**
     * Start sets this to false when it begins and to true when checking and updating are over.
     */
    private boolean close;

    public AutoUpdater(JFrame owner, String serverURL, String JAR) {
        super(serverURL, JAR);
        // createGui must run before any CoreUpdater method, because it assigns the protected
        // barraAtual, barraGeral and txtAct that the base class writes to.
        createGui(owner);
        makeVisible();

    }

    private void makeVisible() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                janela.setSize(400, 160);
                janela.setLocationRelativeTo(null);
                janela.setResizable(false);
                janela.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                janela.setVisible(true);
            }
        });
        worker.start();
    }

    /**
     * Runs Start on a new thread so that the Swing event thread stays free to repaint the bars
     * during the download.
     */
    public void UpdateGui() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Start();
            }
        });
        worker.start();
    }

    private void Start() {
        close = false;
        if (checkUpdates() > 0) {
            // worker is the thread running Start at this point. Its interrupt flag is read only
            // once, after checkUpdates returns, so closing the window during the check skips
            // Update but does not stop the check itself.
            if (!worker.isInterrupted()) {

                Update();
            } else {
                txtAct.setText("Atualização cancelada");
                janela.dispose();
            }
        }
        // Reached after zero updates, a cancellation or a finished update, so the restart button
        // appears in each of these cases.
        close = true;
        btnReiniciar.setVisible(true);
    }

    private void createGui(JFrame owner) {

        Dimension size = new Dimension(380, 30);
        janela = new JDialog(owner, "Updater", true);
        janela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                worker.interrupt();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                worker.interrupt();
                // The dialog uses DO_NOTHING_ON_CLOSE, so until close is true the window stays
                // open and shows a waiting message instead.
                if (close) {
                    janela.dispose();
                } else {
                    txtAct.setText("Aguardando verificação ....");
                }

            }

        });
        container = new JPanel();

        container.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
        barraAtual = new JProgressBar();
        barraAtual.setStringPainted(true);
        barraAtual.setPreferredSize(size);
        barraGeral = new JProgressBar();
        barraGeral.setStringPainted(true);
        barraGeral.setPreferredSize(size);
        txtAct = new JLabel();
        txtAct.setText("");
        txtAct.setPreferredSize(new Dimension(262, 30));
        btnReiniciar = new JButton();
        btnReiniciar.setText("Reiniciar");
        btnReiniciar.setIcon(new ImageIcon(getClass().getResource("/icon/system-software-update.png")));
        btnReiniciar.setPreferredSize(new Dimension(110, 32));
        // Stays hidden until Start finishes. Clicking it calls restart, which launches the jar and
        // exits the JVM.
        btnReiniciar.setVisible(false);
        btnReiniciar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                restart();
            }
        });
        container.add(barraAtual);
        container.add(barraGeral);
        container.add(txtAct);
        container.add(btnReiniciar);
        janela.add(container);
    }

}
