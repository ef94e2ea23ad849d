import updater.AutoUpdater;

/* Exemplo de aplicação hospedeira: roda da pasta da aplicação.
   java -cp updater-1.0.jar UpdateExample.java <serverURL> <jar da aplicação> */
public class UpdateExample {

    /**
     * Fails with ArrayIndexOutOfBoundsException unless both arguments are given.
     */
    public static void main(String[] args) {
        AutoUpdater updater = new AutoUpdater(null, args[0], args[1]);
        updater.UpdateGui();
    }
}
