// Stand-in of the form platform (host), written for this project.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
