/* Stand-in for the host platform: a plug-in's logger. */
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable error);
}
