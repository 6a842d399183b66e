package com.pb.spectrum.platform.server.common.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and starts the command line of a child JVM: java executable, JVM options, classpath,
 * main class and its parameters, in that order.
 * The command line may carry secrets, so the builder never logs it; callers mask it themselves.
 */
public class JavaProcessBuilder {
    // Defaults to the java executable of the running JVM
    private File javaExe = new File(System.getProperty("java.home"), "bin" + File.separator + "java");
    /**
     * Each list keeps call order, and getCommandline places the lists in a fixed layout whatever
     * order the setters ran in.
     */
    private final List<String> jvmArgs = new ArrayList<>();
    private final List<String> classpath = new ArrayList<>();
    private final List<String> params = new ArrayList<>();
    private String javaClass;
    private File workingDir;
    private File redirectOutput;

    /**
     * @param name the name of the process, for the caller's own reference
     */
    public JavaProcessBuilder(String name) {
    }

    public JavaProcessBuilder workingDir(File dir) {
        workingDir = dir;
        return this;
    }

    public JavaProcessBuilder server() {
        return addArg("-server");
    }

    /**
     * Passes the file to the java launcher as an argument file, so the options it holds apply.
     */
    public JavaProcessBuilder argFile(String path) {
        // The path is not quoted or checked; the java launcher reads the file's options in place
        // of this argument.
        return addArg("@" + path);
    }

    public JavaProcessBuilder addArg(String arg) {
        jvmArgs.add(arg);
        return this;
    }

    public JavaProcessBuilder javaClass(String className) {
        javaClass = className;
        return this;
    }

    /**
     * Standard output and error of the child are appended to this file.
     */
    public JavaProcessBuilder redirectOutput(File file) {
        redirectOutput = file;
        return this;
    }

    /**
     * The entry is kept as given, so "dir/*" stays the java launcher's own wildcard.
     */
    public JavaProcessBuilder classpathEntry(String entry) {
        classpath.add(entry);
        return this;
    }

    public JavaProcessBuilder addParam(String param) {
        params.add(param);
        return this;
    }

    public JavaProcessBuilder javaExe(File exe) {
        javaExe = exe;
        return this;
    }

    /**
     * Lets a debugger attach on the port; with waitForConnect the JVM waits for it before running.
     */
    public JavaProcessBuilder debug(int port, boolean waitForConnect) {
        // This lands in the JVM options in call order, so it appears after any options added
        // before it.
        return addArg("-agentlib:jdwp=transport=dt_socket,server=y,suspend=" + (waitForConnect ? "y" : "n")
                + ",address=" + port);
    }

    public List<String> getCommandline() {
        List<String> command = new ArrayList<>();
        command.add(javaExe.getPath());
        command.addAll(jvmArgs);
        // Without entries no -cp is passed, and the launcher falls back to its default classpath.
        // The entries are joined with the platform separator, ":" on Unix and ";" on Windows.
        if (!classpath.isEmpty()) {
            command.add("-cp");
            command.add(String.join(File.pathSeparator, classpath));
        }
        // javaClass must be set before start, since ProcessBuilder.start throws
        // NullPointerException on a null command entry.
        command.add(javaClass);
        command.addAll(params);
        return command;
    }

    public Process start() throws IOException {
        // Standard error is merged into standard output and appended to the file, so earlier runs
        // stay in it. redirectOutput must be set before this runs. A null workingDir means the
        // child starts in this JVM's current directory.
        return new ProcessBuilder(getCommandline())
                .directory(workingDir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(redirectOutput))
                .start();
    }
}
