package com.pb.spectrum.platform.server.index.elasticsearch;

import com.pb.spectrum.platform.server.common.process.JDKInfo;
import com.pb.spectrum.platform.server.common.process.JDKRegistry;
import com.pb.spectrum.platform.server.common.process.JavaProcessBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchExternalBean {


    // Logger for the external bean
    private final static Logger logger = LoggerFactory.getLogger(ElasticsearchExternalBean.class);
    private static final String MAIN_CLASS = "org.elasticsearch.bootstrap.ElasticsearchAdapter";
    private static final String OPEN_JDK_KEY = "openjdk.java.exe.64";

    // Flag for whether Elasticsearch is enabled
    private boolean enabled = false;

    // Elasticsearch connection parameters
    private String username;       // the Elasticsearch username
    private String password;       // the Elasticsearch user's password
    private int waitStatusSeconds;  // timeout to connect to a running instance
    private String clusterName;
    private String nodeName;
    private String address;
    private String bindAddress;
    private int port;
    private int tcpPort;
    private String seeds;
    private boolean encryptionEnabled;
    private String encryptionAlgorithm;
    private String keystoreType;
    private String keystore;
    private String keystorePassword;
    private String truststoreType;
    private String truststore;
    private String truststorePassword;

    // Elasticsearch container parameters
    private File repositoryDir;
    private File propertyFile;
    private String backupDir;

    // Process we create for Elasticsearch, only if it is not already running
    private Process process;
    private long timeoutInMillis = 180000;
    private boolean debug;
    private boolean debugWaitForConnect;
    private int debugPort = 5009;
    private JDKRegistry jdkRegistry;

    /**
     * Set the user name. Will be used to connect to the index
     *
     * @param userName the user name to connect to the elasticsearch container
     */
    public void setUsername(String userName) {
        this.username = userName;
    }

    /**
     * Set the user password. Will be used to connect to the index
     *
     * @param password the user password to connect to the elasticsearch container
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set the time to wait for the cluster to be at least yellow.
     *
     * @param waitStatusSeconds the time to wait in seconds
     */
    public void setWaitStatusSeconds(int waitStatusSeconds) {
        this.waitStatusSeconds = waitStatusSeconds;
    }

    /**
     * Set the cluster name of the Elasticsearch service
     *
     * @param clusterName name used to build the folder on the repository
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Set the node name of the Elasticsearch service
     *
     * @param nodeName name used to build the folder on the repository
     */
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Set the address of the Elasticsearch service
     *
     * @param address hostname where Elasticsearch is deployed
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Set the bind address of the Elasticsearch service
     *
     * @param bindAddress the address to bind to
     */
    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    /**
     * Set the port of the Elasticsearch service
     *
     * @param port the port to listen to
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Set the tcp port of the Elasticsearch service
     *
     * @param tcpPort the tcp port to the Elasticsearch service
     */
    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    /**
     * Set the seed nodes
     *
     * @param seeds the seed nodes
     */
    public void setSeeds(String seeds) {
        this.seeds = seeds;
    }

    /**
     * Set the encryption flag
     *
     */
    public void setEncryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     * Set the encryption algorithm to use
     *
     * @param encryptionAlgorithm the encryption algorithm
     */
    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }
    /**
     * Set the keystore type
     *
     * @param keystoreType the type of keystore
     */
    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    /**
     * Set the keystore location
     *
     * @param keystore the location in the filesystem of the keystore
     */
    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    /**
     * Set the keystore password
     *
     * @param keystorePassword the password to load the keystore
     */
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    /**
     * Set the truststore type
     *
     * @param truststoreType the type of truststore
     */
    public void setTruststoreType(String truststoreType) {
        this.truststoreType = truststoreType;
    }

    /**
     * Set the truststore
     *
     * @param truststore the location in the filesystem of the truststore
     */
    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    /**
     * Set the truststore password
     *
     * @param truststorePassword the password to read the truststore
     */
    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    /**
     * Set the backup folder
     *
     * @param backupDir the backup directory
     */
    public void setBackupDir(String backupDir) {
        this.backupDir = backupDir;
    }

    /**
     * Set the enabled flag to enable or disable Elasticsearch.
     *
     * @param enabled true if enabling Elasticsearch
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set the index repository container directory. Ignored if not enabled.
     *
     * @param dir container directory containing ElasticSearch code
     */
    public void setRepositoryDir(File dir) {
        repositoryDir = dir;
    }

    /**
     * Set the file path to the Elasticsearch.yml file. Ignored if not enabled.
     *
     * @param propFile container file for elasticsearch
     */
    public void setPropertyFile(File propFile) {
        propertyFile = propFile;
    }

    public void setTimeoutInMillis(long value) {
        timeoutInMillis = value;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugWaitForConnect(boolean debugWaitForConnect) {
        this.debugWaitForConnect = debugWaitForConnect;
    }

    public void setDebugPort(int debugPort) {
        this.debugPort = debugPort;
    }

    public void setJdkRegistry(JDKRegistry jdkRegistry) {
        this.jdkRegistry = jdkRegistry;
    }

    /**
     * Reuses an instance that already answers on address and port; otherwise launches one only
     * when the repository folder exists and the bean is enabled.
     */
    public void start() throws Exception {
        logger.info("Connection to index: " + address + ":" + port);
        // This check comes first, so a reachable instance is used even when the bean is disabled
        // or has no repository folder.
        if( isRunning() ) {
            logger.info("Connecting to running Index instance");
            return;
        }
        // repositoryDir must be set before start; a null value throws here.
        if( ! repositoryDir.exists() ) {
            logger.info("No index folder found. Not auto-starting");
            return;
        }

        if ( !enabled ) {
            logger.info("Index is not enabled. Not starting");
            return;
        }

        try {
            // Output of the child process goes to this file under the repository, not to this
            // process's log.
            File redirectedOutput = new File(repositoryDir, "logs/spectrum-logs.log");
            JavaProcessBuilder builder = new JavaProcessBuilder("elasticsearch");
            builder.workingDir( new File(repositoryDir, "bin") )
                    .server()
                    .argFile( new File(repositoryDir, "spectrum.vmargs").getCanonicalPath() )
                    .addArg("-Dspectrum.index.cluster.name=" + clusterName)
                    .addArg("-Dspectrum.index.node.name=" + nodeName)
                    .addArg("-Dspectrum.index.bind.address=" + bindAddress)
                    .addArg("-Dspectrum.index.http.port=" + port)
                    .addArg("-Dspectrum.index.tcp.port=" + tcpPort)
                    .addArg("-Dspectrum.index.server.seeds=" + seeds)
                    .addArg("-Dspectrum.index.encryption.enabled=" + encryptionEnabled)
                    .addArg("-Dspectrum.index.encryption.algorithm=" + encryptionAlgorithm)
                    .addArg("-Dspectrum.index.encryption.keystoreType=" + keystoreType)
                    .addArg("-Dspectrum.index.encryption.keystore=" + keystore)
                    .addArg("-Dspectrum.index.encryption.keystorePassword=" + keystorePassword)
                    .addArg("-Dspectrum.index.encryption.truststoreType=" + truststoreType)
                    .addArg("-Dspectrum.index.encryption.truststore=" + truststore)
                    .addArg("-Dspectrum.index.encryption.truststorePassword=" + truststorePassword)
                    .addArg("-Dspectrum.backup.index.directory=" + backupDir)
                    .javaClass(MAIN_CLASS)
                    .redirectOutput(redirectedOutput)
                    .classpathEntry( new File(repositoryDir, "/bin/security").getCanonicalPath() )
                    .classpathEntry( new File( repositoryDir, "/lib").getCanonicalPath() + File.separator + "*" )
                    .addParam( repositoryDir.getPath() )
                    .addParam( propertyFile.getPath() )
            ;
            // Without a registry, or when the lookup yields no JDK or no executable, the builder
            // keeps its own default java executable.
            if (jdkRegistry != null) {
                Properties jdkProps = new Properties();
                jdkProps.setProperty("jdk.id", OPEN_JDK_KEY);
                JDKInfo jdkInfo = jdkRegistry.find(jdkProps);
                if (jdkInfo != null) {
                    File exeFile = jdkInfo.getJavaExecutable();
                    if (exeFile != null) {
                        builder.javaExe(exeFile);
                    }
                }
            }

            if (debug) {
                builder.debug(debugPort, debugWaitForConnect);
            }
            logger.info("Starting Index from " + repositoryDir.getCanonicalPath() );
            // The command line contains the store passwords, so it is masked before it reaches the
            // log.
            logger.debug( "Commandline: {}", maskSecrets(String.valueOf(builder.getCommandline())) );

            process = builder.start();
            waitUntilRunning();
        }
        catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }

    }

    // Hides the store passwords that are passed on the command line
    private String maskSecrets(String text) {
        // Each non-empty store password is replaced wherever it appears; for example
        // "-Dx.keystorePassword=abc" becomes "-Dx.keystorePassword=****". Empty passwords are
        // skipped so replace does not act on an empty target.
        String masked = text;
        for (String secret : new String[] {keystorePassword, truststorePassword}) {
            if (secret != null && !secret.isEmpty()) {
                masked = masked.replace(secret, "****");
            }
        }
        return masked;
    }

    private void waitUntilRunning() throws IOException {
        try {
            boolean started = false;
            // Polls about once per second until the deadline; with the default 180000 ms this is
            // roughly 180 attempts, each also bounded by the health call's own wait.
            long deadline = System.currentTimeMillis() + timeoutInMillis;
            while (System.currentTimeMillis() < deadline) {
                // Assignment inside the condition records the last result so the check after the
                // loop knows whether the instance came up.
                if (started = isRunning()) {
                    break;
                }
                Thread.sleep(1000);
            }

            if (!started) {
                throw new IOException("Unable to connect to Elasticsearch instance");
            }
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        catch (InterruptedException e) {
            // Restore the interrupt flag and fail, so that start() stops the launched process
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for Elasticsearch instance");
        }
    }


    /**
     * Only a process this bean created is destroyed; an instance that was already running is left
     * alone.
     */
    public void stop() {
        if( enabled && process != null) {
            try {
                logger.info("Stopping Index instance");
                process.destroy();
            } catch (Exception e) {
                logger.warn("Error shutting down index instance", e);
            }
        }
    }

    /**
     * Returns false only when the connection is refused; any other I/O error, such as a bad HTTP
     * status on reading, is rethrown unchecked.
     */
    private boolean isRunning() {
        try {
            // The health call blocks on the server side until the cluster is at least yellow or
            // waitStatusSeconds pass.
            URL url = new URL("http://" + address + ":" + port + "/_cluster/health?wait_for_status=yellow&timeout=" + waitStatusSeconds + "s");
            // Credentials are sent as HTTP Basic auth: "user:pass" encoded in UTF-8 then Base64.
            byte[] encodedAuth = Base64.getEncoder().encode((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setRequestProperty("Authorization", "Basic " + new String(encodedAuth));
            httpURLConnection.connect();
            try {
                // Reading the response sends the request and throws on a bad HTTP status
                logger.debug(getResult(httpURLConnection.getInputStream()));
            } finally {
                httpURLConnection.disconnect();
            }
            return true;
        } catch (ConnectException e) {
            return false;
        } catch (IOException e) {
            logger.debug("Error checking elasticsearch status: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Concatenates lines without separators; a read error yields a message string instead of
     * throwing.
     */
    private String getResult(InputStream input) {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
                StringBuffer buffer = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            }
        } catch (IOException e) {
            logger.debug("Error getting results", e);
            return "Error getting results: " + e.toString();
        }
    }
}
