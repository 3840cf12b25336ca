// Stands in for the device's root shell ("su"): the app gets no root on the host, so every su
// call is refused and the code's denial path runs. install() writes the refusing "su" into the
// folder named by -Dphantom.host.bin (default target/host-bin), which must come first on the
// test JVM's PATH; it fails when a real su still answers, so no test runs root commands on the host.
package stubhost;

import java.nio.file.Files;
import java.nio.file.Path;

public final class NoRoot {
    private NoRoot() {}

    public static synchronized void install() throws Exception {
        Path su = Path.of(System.getProperty("phantom.host.bin", "target/host-bin"), "su");
        Files.createDirectories(su.getParent());
        Files.writeString(su, "#!/bin/sh\necho 'su: permission denied' >&2\nexit 1\n");
        su.toFile().setExecutable(true);
        Process p = new ProcessBuilder("su", "-c", "id -u").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        if (p.waitFor() == 0) throw new IllegalStateException("a real su answered (" + out + "): put " + su.getParent() + " first on PATH");
    }
}
