// Stand-in of the form platform (host), written for this project.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Throwable t);

    void error(String message);
}
