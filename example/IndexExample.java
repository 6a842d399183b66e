import com.pb.spectrum.platform.server.common.process.JDKRegistry;
import com.pb.spectrum.platform.server.index.elasticsearch.ElasticsearchExternalBean;

import java.io.File;
import java.util.Properties;

/**
 * Does the hosting server's part: configures the bean, starts the index, and stops it on Enter.
 * Arguments: the repository folder and the HTTP port.
 */
public class IndexExample {

    public static void main(String[] args) throws Exception {
        // Absolute paths, since the child process runs in the repository's bin folder
        File repositoryDir = new File(args[0]).getAbsoluteFile();
        // Both arguments are required: a missing one throws ArrayIndexOutOfBoundsException and a
        // non-numeric port throws NumberFormatException.
        int port = Integer.parseInt(args[1]);

        ElasticsearchExternalBean bean = new ElasticsearchExternalBean();
        bean.setRepositoryDir(repositoryDir);
        bean.setPropertyFile(new File(repositoryDir, "config/elasticsearch.yml"));
        bean.setAddress("localhost");
        bean.setBindAddress("127.0.0.1");
        bean.setPort(port);
        // The TCP port is derived from the HTTP port, so port 9200 gives TCP port 9300.
        bean.setTcpPort(port + 100);
        bean.setClusterName("spectrum");
        bean.setNodeName("node-1");
        bean.setUsername("admin");
        bean.setPassword("admin");
        bean.setKeystorePassword("keystore-secret");
        bean.setWaitStatusSeconds(30);
        bean.setEnabled(true);
        Properties jdks = new Properties();
        // Maps that id to the java executable of the JVM running this example.
        jdks.setProperty("openjdk.java.exe.64", new File(System.getProperty("java.home"), "bin/java").getPath());
        bean.setJdkRegistry(new JDKRegistry(jdks));

        bean.start();
        System.out.println("Index is up on localhost:" + port + ". Press Enter to stop it.");
        // Blocks until one byte is read or input ends, then stops the index.
        System.in.read();
        bean.stop();
    }
}
