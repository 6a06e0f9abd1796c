/*
 * Key store registered by the installer that plugs a container store built on RutokenReader and a
 * trust store into JCPKeyStore under the name "RutokenStore".
 */
package nornedor.JCP;

import ru.CryptoPro.JCP.KeyStore.ContainerStore;
import ru.CryptoPro.JCP.KeyStore.JCPKeyStore;
import ru.CryptoPro.JCP.KeyStore.TrustStore;

public final class RutokenStore extends JCPKeyStore {

    private static String CLASS_STORE_NAME = "RutokenStore";

    public RutokenStore() {
        super(new ContainerStore(new RutokenReader()), new TrustStore(), CLASS_STORE_NAME);
    }

}
