/*
 * Holds one ring's file name and raw resource id, both fixed by the constructor and only read
 * afterwards.
 */
package modle;

/**
 * One ring: its file name (such as "bach.ogg") and the raw resource that holds its sound.
 */
public class MyRing {
    private final String name;
    private final int id;

    public MyRing(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
