// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
