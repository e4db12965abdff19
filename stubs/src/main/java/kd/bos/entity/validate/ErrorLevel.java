// Stand-in of the form platform (host), written for this project.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
