import ru.branora.crypto.CertificateHolder;

/**
 * Opens the key store file given as the argument through CertificateHolder,
 * and prints the holder that comes back or the error that stops it.
 */
public class CertificateExample {

    public static void main(String[] args) {
        CertificateHolder.setStoreFile(args[0]);
        try {
            System.out.println("Holder: " + CertificateHolder.getInstance());
        } catch (Throwable e) {
            System.out.println("getInstance stopped by: " + e);
        }
        try {
            CertificateHolder.shutdown();
            System.out.println("Shut down");
        } catch (Throwable e) {
            System.out.println("shutdown stopped by: " + e);
        }
    }
}
